/*
 * Shows one diary photo, found by the id stored in its arguments, decoded at a size scaled down to
 * about the screen, with the photo's date as a header. newInstance puts the id into the arguments
 * and onCreate reads it back. onCreateView then looks the photo up, decodes it and sets the label,
 * and onDetach releases the bitmap.
 */
package de.ixririo.gesundernaehrt.ui.gallery;

import android.app.Fragment;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.model.diary.PhotoItem;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;

public class GalleryImageFragment extends Fragment {

    /**
     * Key under which newInstance stores the photo id and onCreate reads it.
     */
    static String argKeyPhotoItemId = "photoItemId";

    String mPhotoItemId;

    ImageView mImageView;
    Bitmap mBitmap;

    /**
     * Empty constructor, which the framework uses to rebuild fragments; newInstance is the way to
     * pass the id.
     */
    public GalleryImageFragment() {
    }

    public static GalleryImageFragment newInstance(String photoItemId) {
        GalleryImageFragment fragment = new GalleryImageFragment();
        Bundle args = new Bundle();
        args.putString(argKeyPhotoItemId, photoItemId);
        // The framework keeps arguments across recreation, so the id survives where a plain field
        // would not.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPhotoItemId = getArguments().getString(argKeyPhotoItemId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_image, container, false);

        mImageView = (ImageView) view.findViewById(R.id.gallery_imageView);

        PhotoItem photo = DiaryItemProvider.getItemById(PhotoItem.class, mPhotoItemId);
        // A missing photo or path leaves the image view empty; the label below still gets its
        // typeface but no date.
        if (photo != null && photo.imgPath != null) {

            Resources res = getResources();
            Configuration config = res.getConfiguration();
            DisplayMetrics displayMetrics = res.getDisplayMetrics();

            double screenWidthInPixels = (double) config.screenWidthDp * displayMetrics.density;
            double screenHeightInPixels = (screenWidthInPixels * displayMetrics.heightPixels / displayMetrics.widthPixels);

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true; // Es wird nur die Groesse analysiert
            BitmapFactory.decodeFile(photo.imgPath, bounds);

            double widthScaleRatio = bounds.outWidth / screenWidthInPixels;
            double heightScaleRatio = bounds.outHeight / screenHeightInPixels;
            // Same rule as the flipbook: the larger ratio of image size to screen size, rounded,
            // so 3.70 becomes 4 and a quarter of each dimension is read; a result of 0 for small
            // images is raised to 1.
            int inSampleSize = (int) Math.round(widthScaleRatio < heightScaleRatio ? heightScaleRatio : widthScaleRatio);

            if (inSampleSize < 1) {
                inSampleSize = 1;
            }

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = inSampleSize; // Nur jedes x-te Pixel des Originals einlesen
            Log.d("GALLERY", "sample size: " + inSampleSize);
            mBitmap = BitmapFactory.decodeFile(photo.imgPath, opts);
            mImageView.setImageBitmap(mBitmap);
        }

        TextView label = (TextView) view.findViewById(R.id.gallery_header_label);
        if (photo != null)
            label.setText(CommonHelper.getDateTimeFormatter().format(photo.date));
        label.setTypeface(UIHelper.getSemiBoldTypeface());

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The view lets go of the bitmap before it is recycled, so it does not draw recycled
        // pixels.
        if (mImageView != null)
            mImageView.setImageBitmap(null);
        if (mBitmap != null && !mBitmap.isRecycled())
            mBitmap.recycle();
    }
}
