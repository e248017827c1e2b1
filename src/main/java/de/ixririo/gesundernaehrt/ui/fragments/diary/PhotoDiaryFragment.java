/*
 * Shows the stored photo diary items in a grid and lets the user add photos by camera capture or
 * by picking an image, delete them, send them by mail and build a flipbook from them. A new photo
 * gets a fresh PhotoItem whose id names both its image file and a "tn_"-prefixed thumbnail file,
 * and the item is then stored through DiaryItemProvider. Camera capture spans two calls: takeImage
 * sets currentPhotoItem and fileUri, and onActivityResult reads them back when the camera returns.
 * Selection lives in each item's selected flag, mirrored by the selectedImages counter, and both
 * are rebuilt whenever updateAdapter reloads the list. Delete, send and flipbook toggling check or
 * scan those flags on the adapter's items.
 */
package de.ixririo.gesundernaehrt.ui.fragments.diary;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.model.diary.PhotoItem;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;
import de.ixririo.gesundernaehrt.ui.gallery.FlipbookActivity;
import de.ixririo.gesundernaehrt.ui.gallery.GalleryActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class PhotoDiaryFragment extends BaseFragment {
    ViewGroup fragmentView;
    static int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Request code for the image picker; it differs from TAKE_PHOTO (999), so onActivityResult can
     * tell the two results apart.
     */
    private final int SELECT_PHOTO = 1;

    /**
     * Number of items whose checkmark is on. Checkmark clicks raise and lower it, and
     * updateAdapter resets it to 0. deletePhotos and sendPhotos use it only as a gate and as a
     * count for wording; the actual work scans the items' selected flags.
     */
    private int selectedImages = 0;
    /**
     * Target Uri of the image file for the photo being added, set in takeImage or in the picker
     * branch of onActivityResult and read later by createThumbnail.
     */
    Uri fileUri;
    private static final int TAKE_PHOTO = 999;

    // current photo item (because of camera callback)
    PhotoItem currentPhotoItem;
    GridView mGridView;
    ImageView iv;
    /**
     * Thumbnail edge length in pixels. 0 means not yet computed; the first cell drawn fills it
     * from 80 dp.
     */
    float mImgThumbnailSize = 0;

    public PhotoDiaryFragment() {
    }

    /**
     * No arguments are attached, so the getArguments check in onCreate finds nothing to read.
     */
    public static PhotoDiaryFragment newInstance() {
        PhotoDiaryFragment fragment = new PhotoDiaryFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_diary_photos, container, false);

        Typeface typeface = UIHelper.getRegularTypeface();
        styleAllTextChildren(fragmentView, typeface, true);


        mGridView = (GridView) fragmentView.findViewById(R.id.gridView);

        ImageView btnTakeImage = (ImageView) fragmentView.findViewById(R.id.btnTakeImage);
        // Fires on ACTION_DOWN and returns true for every event, so capture starts as soon as the
        // button is pressed and the button consumes the whole gesture.
        btnTakeImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    takeImage(null);
                }
                return true;
            }
        });

        ImageView pickImage = (ImageView) fragmentView.findViewById(R.id.btnPickImage);
        pickImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pickImage();
            }
        });

        ImageButton imgBtnTrash = (ImageButton) fragmentView.findViewById(R.id.imgBtnTrash);
        imgBtnTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePhotos();
            }
        });

        ImageButton imgBtnToggleFlipbook = (ImageButton) fragmentView.findViewById(R.id.imgBtnToggleFlipbook);
        imgBtnToggleFlipbook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlipbookPhotos();
            }
        });

        ImageButton imgBtnPlayFlipbook = (ImageButton) fragmentView.findViewById(R.id.imgBtnPlayFlipbook);
        imgBtnPlayFlipbook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playFlipbook();
            }
        });

        ImageButton imgBtnSend = (ImageButton) fragmentView.findViewById(R.id.btnSendByMail);
        imgBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPhotos();
            }
        });


        // The adapter has to exist before the stats call below, which reads its count.
        updateAdapter();
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position is passed on as the gallery's start index, so the gallery
                // opens on the tapped photo as long as it lists items in the same order as
                // DiaryItemProvider.getAllItems.
                Intent i = new Intent(getActivity(), GalleryActivity.class);
                i.putExtra("startIndex", position);
                startActivity(i);
            }
        });
        StatsWriter.writeStats(getActivity(), "view_photos", "count " + mGridView.getAdapter().getCount());
        UIHelper.animateButton(btnTakeImage);
        UIHelper.animateButton(pickImage);
        return fragmentView;

    }

    /**
     * On Android M and later, read, write and camera permission are checked one at a time. The
     * first one missing is requested with its own code, and the method returns without opening the
     * picker, so the user has to tap again after granting. Below M, EasyPermissions asks with code
     * 101 and the chooser still opens.
     */
    public void pickImage() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},6);


                return;
            }

            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},7);


                return;
            }

            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.CAMERA},13);


                return;
            }
        }
        else {
            String[] galleryPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (!EasyPermissions.hasPermissions(getActivity(), galleryPermissions)) {
                EasyPermissions.requestPermissions(getActivity(), "Access for storage",101, galleryPermissions);
            }

        }
        // GET_CONTENT is the chooser's main intent, and a PICK on the internal media store is
        // offered as an extra initial choice. Either result comes back under SELECT_PHOTO.
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.setType("image/*");

        Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(getIntent, "Select Image");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { pickIntent });

        startActivityForResult(chooserIntent, SELECT_PHOTO);
    }

    /**
     * Rebuilds the grid from the stored items and replaces the adapter. A null list from the
     * provider becomes an empty list, so the grid shows nothing instead of failing. onCreateView,
     * onResume and every add, delete or toggle action call it.
     */
    public void updateAdapter() {
        List<PhotoItem> PhotoItems = DiaryItemProvider.getAllItems(PhotoItem.class);
        // The items are read afresh, all unselected.
        selectedImages = 0;
        if (PhotoItems == null) {
            PhotoItems = new ArrayList<PhotoItem>();
        }
        // Each cell shows the item's date in text1, a downsampled thumbnail, a selection checkmark
        // and a flipbook marker.
        ArrayAdapter<PhotoItem> adapter = new ArrayAdapter<PhotoItem>(getActivity(), R.layout.cell_diary_photo, R.id.text1, PhotoItems) {
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewGroup v = (ViewGroup) super.getView(position, convertView, parent);

                TextView t1 = (TextView) v.findViewById(R.id.text1);

                Typeface typeface = UIHelper.getRegularTypeface();
                styleAllTextChildren(v, typeface, true);
                final PhotoItem item = getItem(position);
                t1.setText(CommonHelper.getDateFormatter().format(item.date));
                try {
                    iv = (ImageView) v.findViewById(R.id.image);

                    String path = item.tnImgPath;

                    // Items without a thumbnail path show no image. If the thumbnail file is
                    // missing on disk, the full original is decoded instead, for example when
                    // thumbnail creation failed after the item was stored.
                    if (path != null) {
                        if (!new File(path).exists()) {
                            path = item.imgPath; // fallback to original image
                        }

                        // The first decode reads only the image bounds, so the sample size can be
                        // chosen before any pixels are loaded.
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inJustDecodeBounds = true;
                        Bitmap bm = BitmapFactory.decodeFile(path, o);
                        if (mImgThumbnailSize == 0) {
                            mImgThumbnailSize = CommonHelper.dipToPixels(getActivity(), 80);
                        }
                        // Using the smaller of the two ratios keeps the shorter side near the
                        // thumbnail size. For example, a 4000x3000 image with a 240 px thumbnail
                        // gives 16.67 and 12.5; 12.5 rounds to 13, and BitmapFactory lowers that
                        // to the power of two 8, giving a 500x375 bitmap.
                        double scaleX=o.outWidth/mImgThumbnailSize;
                        double scaleY=o.outHeight/mImgThumbnailSize;
                        int sampleSize = (int) Math.round(scaleX < scaleY ? scaleX : scaleY);
                        // Images smaller than the thumbnail give a ratio below 0.5, which rounds
                        // to 0, so they are decoded at full size.
                        if (sampleSize < 1) sampleSize = 1;
                        BitmapFactory.Options o2 = new BitmapFactory.Options();
                        o2.inSampleSize = sampleSize;
                        bm = BitmapFactory.decodeFile(path, o2);
                        iv.setImageBitmap(bm);
                    }
                } catch (Throwable t) {
                    Log.e("KErn", t.getMessage(), t);
                }

                final ImageView imgBtnSelected = (ImageView) v.findViewById(R.id.imgBtnSelected);
                // Cells are recycled, so the checkmark is set again from the item on every bind
                // rather than left from a previous item.
                imgBtnSelected.setImageDrawable(getResources().getDrawable(item.selected ? R.drawable.checkmark_on : R.drawable.checkmark_off));
                imgBtnSelected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is kept on the PhotoItem in the adapter's list, which is what
                        // deletePhotos, sendPhotos and toggleFlipbookPhotos later scan. The
                        // counter is kept in step with each toggle.
                        item.selected = !item.selected;
                        if (item.selected) selectedImages++;
                        else selectedImages--;


                        imgBtnSelected.setImageDrawable(getResources().getDrawable(item.selected ? R.drawable.checkmark_on : R.drawable.checkmark_off));
                    }
                });

                ImageView imgBtnFlipbook = (ImageView) v.findViewById(R.id.imgBtnFlipbook);
                // GONE rather than INVISIBLE, so the marker takes no space for items outside the
                // flipbook.
                imgBtnFlipbook.setVisibility(item.partOfFlipBook ? View.VISIBLE : View.GONE);
                return v;
            }


        };
        mGridView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up changes made while the fragment was hidden, and it also clears
        // every selection.
        updateAdapter();
    }


    /**
     * On M and later, write, camera and read permission are checked in that order. Each missing
     * one is requested with its own code and ends the call, so the camera only opens once all
     * three are granted.
     */
    public void takeImage(View sender) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) getContext(),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},15);


                return;
            }
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) getContext(),new String[]{Manifest.permission.CAMERA},178);


                return;
            }
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) getContext(),new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},188);


                return;
            }
        }
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The new item's id names the output file. The item is kept in a field because the capture
        // result arrives later in onActivityResult.
        currentPhotoItem = new PhotoItem();
        fileUri = FileHelper.getOutputMediaFileUri(currentPhotoItem.id);
        // If no output Uri can be made, the camera is not started and the item is never stored.
        if (fileUri != null) {
            i.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(i, TAKE_PHOTO);
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera path: the full image is rotated upright when the EXIF tag asks for it, a
        // thumbnail is written, and the item is stored with partOfFlipBook on.
        if (requestCode == TAKE_PHOTO && resultCode == Activity.RESULT_OK && fileUri != null) {
            currentPhotoItem.imgPath = fileUri.getPath();

            try {
                ExifInterface exif = new ExifInterface(fileUri.getPath());
                // A file without the tag is treated as upright.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                // The bitmap is decoded at full size from the path FileHelper gives for the item
                // id, and it is recycled after the switch in every branch.
                Bitmap bm = BitmapFactory.decodeFile(FileHelper.getOutputMediaFileUri(currentPhotoItem.id).getPath());

                // For 90, 180 and 270, CommonHelper.rotateBitmap receives imgPath as its target. For
                // every other value, the file is left as captured.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90: {
                        CommonHelper.rotateBitmap(bm, 90, currentPhotoItem.imgPath);
                    }
                    break;
                    case ExifInterface.ORIENTATION_ROTATE_180: {
                        CommonHelper.rotateBitmap(bm, 180, currentPhotoItem.imgPath);
                    }
                    break;
                    case ExifInterface.ORIENTATION_ROTATE_270: {
                        CommonHelper.rotateBitmap(bm, 270, currentPhotoItem.imgPath);
                        break;
                    }
                }
                bm.recycle();

                // replaceAll treats the id as a regular expression and prefixes every match in the
                // path. For example, with id abc, /pics/abc.jpg becomes /pics/tn_abc.jpg.
                String tnPath = currentPhotoItem.imgPath.replaceAll(currentPhotoItem.id, "tn_" + currentPhotoItem.id);
                currentPhotoItem.tnImgPath = tnPath;
                currentPhotoItem.partOfFlipBook = true;
                // The item is stored before its thumbnail is written. If createThumbnail throws,
                // the item stays stored, the user gets the error alert, and the grid falls back to
                // the original image.
                DiaryItemProvider.storeItem(PhotoItem.class, currentPhotoItem);
                createThumbnail(fileUri, tnPath);

                updateAdapter();
                StatsWriter.writeStats(getActivity(), "take_photo", "count " + mGridView.getAdapter().getCount());
            } catch (Exception e) {
                Log.e("KERN", e.getLocalizedMessage(), e);
                UIHelper.alert(getActivity(),"Fehler","Beim Verarbeiten des Bildes ist ein Fehler aufgetreten.","OK");
            }
        } else if (requestCode == TAKE_PHOTO && resultCode != Activity.RESULT_CANCELED) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else if (requestCode == SELECT_PHOTO && resultCode == Activity.RESULT_OK) {
            // Picker path: the picked image is copied into the app's own file for a new item.
            // Unlike the camera path, no EXIF rotation is applied.
            Uri imageUri = data.getData();

            try {
                // The picked image is copied into a new file named after the new item id. A content
                // Uri is read directly; any other Uri is resolved to a file path through getPath.
                if (imageUri.toString().startsWith("content")) {
                    currentPhotoItem = new PhotoItem();
                    fileUri = FileHelper.getOutputMediaFileUri(currentPhotoItem.id);
                    currentPhotoItem.imgPath = fileUri.getPath();
                    FileHelper.copyFile(getActivity().getContentResolver().openInputStream(imageUri), new FileOutputStream(new File(currentPhotoItem.imgPath)));
                } else {
                    currentPhotoItem = new PhotoItem();
                    fileUri = FileHelper.getOutputMediaFileUri(currentPhotoItem.id);
                    currentPhotoItem.imgPath = fileUri.getPath();
                    // getPath can return null when the resolver finds no row. In that case
                    // FileInputStream throws, and the catch below shows the error alert.
                    FileHelper.copyFile(new FileInputStream(getPath(imageUri)), new FileOutputStream(new File(currentPhotoItem.imgPath)));
                }

                String tnPath = currentPhotoItem.imgPath.replaceAll(currentPhotoItem.id, "tn_" + currentPhotoItem.id);
                currentPhotoItem.tnImgPath = tnPath;
                // Here the thumbnail is written before the item is stored, so a thumbnail failure
                // leaves no stored item for the copied file.
                createThumbnail(fileUri, tnPath);

                currentPhotoItem.partOfFlipBook = true;
                DiaryItemProvider.storeItem(PhotoItem.class, currentPhotoItem);

                updateAdapter();
            } catch (Exception e) {
                e.printStackTrace();
                UIHelper.alert(getActivity(),"Fehler","Beim Verarbeiten des Bildes ist ein Fehler aufgetreten.","OK");
            }
        }
    }

    /**
     * Reads currentPhotoItem, so it has to run after the caller has set that field. On N and
     * later, the image is read through the content resolver at full size, and the thumbnail target
     * is derived from fileUri by the same "tn_" id replacement, without using tnPath. Below N, the
     * file is decoded with inSampleSize 16 and written to tnPath.
     */
    private void createThumbnail(Uri fileUri, String tnPath) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = 16;

        Bitmap bm = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bm = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(fileUri));
            Uri tnUri = Uri.parse(fileUri.toString().replaceAll(currentPhotoItem.id, "tn_" + currentPhotoItem.id));
            OutputStream s = getActivity().getContentResolver().openOutputStream(tnUri, "w");
            // Written as JPEG at quality 50 whatever the source format was.
            bm.compress(Bitmap.CompressFormat.JPEG, 50, s);
            s.close();
        } else {
            bm = BitmapFactory.decodeFile(FileHelper.getOutputMediaFileUri(currentPhotoItem.id).getPath(), o);
            FileOutputStream s = new FileOutputStream(tnPath);
            bm.compress(Bitmap.CompressFormat.JPEG, 50, s);
            s.close();
        }

    }

    /**
     * Needs at least one selection. The counter chooses singular or plural wording: 1 gives "Foto
     * löschen", 2 or more gives "Fotos löschen".
     */
    public void deletePhotos() {
        if(selectedImages<=0){
            UIHelper.alert(getActivity(),"Hinweis", "Bitte wählen Sie erst mindestens ein Foto aus","Ok");
            return;
        }

        String title="";
        if(selectedImages>1){
            title="Fotos löschen";
        }
        else {
            title="Foto löschen";
        }

        String s="";
        if(selectedImages>1){
            s="Sollen die gewählten Fotos wirklich gelöscht werden?";
        }
        else{
            s="Soll das gewählte Foto wirklich gelöscht werden?";
        }

        UIHelper.confirm(getActivity(),title,s, "Ja", "Nein", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs only after confirmation. Each item whose flag is set has its data removed
                // and is then dropped from the provider; the reload afterwards shows the shorter
                // list and resets the counter.
                int count = mGridView.getAdapter().getCount();
                for (int i = 0; i < count; i++) {
                    PhotoItem p = (PhotoItem) mGridView.getAdapter().getItem(i);
                    if (p.selected) {
                        p.removeData();
                        DiaryItemProvider.removeItem(PhotoItem.class, p);
                    }
                }
                updateAdapter();
                StatsWriter.writeStats(getActivity(), "delete_photo", "count " + mGridView.getAdapter().getCount());
            }
        });
    }



    public void sendPhotos() {
        if(selectedImages<=0){
            UIHelper.alert(getActivity(),"Hinweis", "Bitte wählen Sie erst mindestens ein Foto aus.","Ok");
            return;
        }
        if(selectedImages>5){
            UIHelper.alert(getActivity(),"Hinweis", "Bitte wählen Sie maximal 5 Fotos aus.","Ok");
            return;
        }
        String subject = "Schwanger & Essen - Foto";
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

        StatsWriter.writeStats(getActivity(), "share_photo");
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

        ArrayList<Uri> uris = new ArrayList<Uri>();

        // The selected items are found by their flag on the adapter's items, in grid order.
        int count = mGridView.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            PhotoItem p = (PhotoItem) mGridView.getAdapter().getItem(i);
            if (p.selected) {
                Uri uri = Uri.parse("file://" + p.imgPath);
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }

        // All the collected Uris go into one EXTRA_STREAM list, which is what ACTION_SEND_MULTIPLE
        // reads attachments from.
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

        this.getActivity().startActivity(Intent.createChooser(emailIntent, "Tagebuch-Export senden ..."));


    }

    /**
     * Flips partOfFlipBook on each selected item, then saves the full list, unselected items
     * included, through DiaryItemProvider.save. With nothing selected, the list is saved
     * unchanged. The reload then updates the markers and clears the selection.
     */
    public void toggleFlipbookPhotos() {
        int count = mGridView.getAdapter().getCount();

        List<PhotoItem> all =new ArrayList<>();
        for(int i = 0; i < count; i++) {
            PhotoItem p = (PhotoItem)mGridView.getAdapter().getItem(i);
            if(p.selected) {
                p.partOfFlipBook = !p.partOfFlipBook;
            }
            all.add(p);
        }

        DiaryItemProvider.save(PhotoItem.class,all);
        updateAdapter();
        StatsWriter.writeStats(getActivity(), "toggle_flipbook_state");
    }

    /**
     * Counts the items marked for the flipbook. With none marked it shows a notice; otherwise
     * FlipbookActivity starts without extras.
     */
    public void playFlipbook() {
        int flipbook_counter = 0;

        for (int i = 0; i < mGridView.getAdapter().getCount(); i++) {
            PhotoItem p = (PhotoItem) mGridView.getAdapter().getItem(i);

            if (p.partOfFlipBook) {
                flipbook_counter++;
            }
        }
        if (flipbook_counter <= 0) {
            alert("Keine Bilder ausgewählt","Bitte fügen Sie Bilder zum Daumenkino hinzu.","Ok");
            return;
        }



        Intent i = new Intent(getActivity(), FlipbookActivity.class);
        startActivity(i);
    }

    /**
     * Looks up the file system path of a media Uri from the MediaStore DATA column of the first
     * row. Returns null when the resolver gives no cursor.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        if(cursor == null) {
            return null;
        } else {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
    }
}
