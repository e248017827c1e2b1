/*
 * Shows the diary photos marked for the flipbook one at a time and lets the user scrub through
 * them by dragging a finger across the image, where the horizontal position picks the photo.
 * onCreate filters the photos, works out the screen size in pixels, sets up the touch handler and
 * shows the first photo. A hand image then sweeps back and forth as a hint until the first touch
 * cancels it. The touch handler and updateImage share currentImgIndex, photos and mBitmap.
 */
package de.ixririo.gesundernaehrt.ui.gallery;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.model.diary.PhotoItem;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;

import java.util.ArrayList;
import java.util.List;

public class FlipbookActivity extends BaseActivity {

    ImageView mImageView;
    TextView mHeaderLabel;
    double mScreenWidthInPixels;
    double mScreenHeightInPixels;
    Bitmap mBitmap;
    /**
     * Hint animation for the hand, created only once the hand has been laid out; the touch handler
     * cancels it on ACTION_DOWN.
     */
    TranslateAnimation animate;
    ImageView mHandImage;
    List<PhotoItem> photos;

    /**
     * Index into photos of the shown photo, which the touch handler keeps in 0..size-1; for an
     * empty list it stays 0, which updateImage treats as nothing to show.
     */
    int currentImgIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flipbook);

        List<PhotoItem> allPhotos = DiaryItemProvider.getAllItems(PhotoItem.class);

        photos = new ArrayList<>();
        for (PhotoItem photo : allPhotos) {
            if (photo.partOfFlipBook)
                photos.add(photo);
        }

        Resources res = getResources();
        Configuration config = res.getConfiguration();
        DisplayMetrics displayMetrics = res.getDisplayMetrics();

        // The width is screenWidthDp times density, e.g. 360 dp at density 3 gives 1080 px; the
        // height keeps the display's aspect ratio, so 1080 x 1920 metrics give 1920.
        mScreenWidthInPixels = (double) config.screenWidthDp * displayMetrics.density;
        mScreenHeightInPixels = (mScreenWidthInPixels * displayMetrics.heightPixels / displayMetrics.widthPixels);

        mHeaderLabel = (TextView) findViewById(R.id.flipbook_header_label);

        mImageView = (ImageView) findViewById(R.id.flipbook_imageview);
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean isConsumed = false;
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    animate.cancel();
                    isConsumed = true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    float currentX = motionEvent.getX();

                    float relativePositionInPercent = (currentX / (float) mScreenWidthInPixels);

                    // The finger's share of the width picks the photo: with 5 photos, x = 540 on
                    // 1080 px gives round(2.5) = 3, while x at or past the right edge gives 5 and
                    // is clamped to 4.
                    int nextImg = Math.round(photos.size() * relativePositionInPercent);
                    if (nextImg >= photos.size())
                        nextImg = photos.size() - 1;
                    if (nextImg < 0)
                        nextImg = 0;

                    // Move events that map to the photo already shown decode nothing.
                    if (nextImg != currentImgIndex) {
                        currentImgIndex = nextImg;
                        updateImage();
                    }
                    isConsumed = true;
                }
                return isConsumed;
            }
        });

        updateImage();

        mHandImage = (ImageView) findViewById(R.id.hand);
        mHandImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once, so the animation is built only on the first layout pass, when
                // the hand's width is known.
                mHandImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Slides the hand from its place to the screen width less half its own width, 800
                // ms per pass.
                animate = new TranslateAnimation(0, (float) mScreenWidthInPixels - (mHandImage.getWidth() / 2), 0, 0);
                animate.setDuration(800);
                mHandImage.startAnimation(animate);
                animate.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mHandImage.setAlpha(0);
                        mHandImage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // Reverse mode with a repeat count of -1 sweeps back and forth with no end, so the
                // hand keeps moving until the touch handler cancels it, and the end listener then
                // hides it.
                animate.setRepeatMode(Animation.REVERSE);
                animate.setRepeatCount(-1);
            }
        });

        StatsWriter.writeStats(this, "view_flipbook", "count " + photos.size());
    }

    private void updateImage() {
        // An index past the end, which after the clamping above happens only for an empty list,
        // clears the image and frees the old bitmap.
        if (currentImgIndex >= photos.size()) {
            if (mBitmap != null && !mBitmap.isRecycled())
                mBitmap.recycle();
            mBitmap = null;
            mImageView.setImageBitmap(null);
        } else {
            PhotoItem photo = photos.get(currentImgIndex);
            mHeaderLabel.setText(CommonHelper.getDateTimeFormatter().format(photo.date) + " ("+(currentImgIndex+1)+" / "+photos.size()+")");
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photo.imgPath, bounds);
            double widthScaleRatio = bounds.outWidth / mScreenWidthInPixels;
            double heightScaleRatio = bounds.outHeight / mScreenHeightInPixels;
            // The larger ratio, rounded, becomes the sample size: a 4000 x 3000 photo on 1080 x
            // 1920 gives 3.70 and 1.56, so every 4th pixel is read; smaller images round to 0 and
            // are raised to 1.
            int inSampleSize = (int) Math.round(widthScaleRatio < heightScaleRatio ? heightScaleRatio : widthScaleRatio);
            if (inSampleSize < 1)
                inSampleSize = 1;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = inSampleSize;
            mBitmap = BitmapFactory.decodeFile(photo.imgPath, opts);
            mImageView.setImageBitmap(mBitmap);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing extra is stored, so after recreation the flipbook starts again at the first
        // photo.
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gallery, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }
}
