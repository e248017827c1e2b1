/*
 * Runs the photo lane (2) of the diary through taking a camera photo, picking one from the
 * gallery, browsing them in GalleryActivity and FlipbookActivity, sending and deleting them. The
 * camera is played by writing a JPEG to the file named in the EXTRA_OUTPUT uri and returning
 * RESULT_OK, the gallery by registering an input stream for a content uri. MediaScanner answers at
 * the media store authority the platform asks about file targets. Native graphics mode gives real
 * bitmaps, so image sizes and the EXIF rotation can be checked.
 */
package de.ixririo.gesundernaehrt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.model.diary.PhotoItem;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;
import de.ixririo.gesundernaehrt.ui.gallery.FlipbookActivity;
import de.ixririo.gesundernaehrt.ui.gallery.GalleryActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoDiaryTest {

    @Rule
    public final TestRule fresh = DiaryTesting.freshApp();

    /** The device's media scanner, which the platform asks about file:// camera targets: keeps the file. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Whatever the method, the reply holds a file uri for the path in arg under EXTRA_STREAM;
         * the other methods return nothing.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * A solid opaque colour of the given size, so the image's dimensions are all that tell it
     * apart.
     */
    private static Bitmap image(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF4CAF50);
        return b;
    }

    @Test
    public void takePickBrowseFlipSendAndDeletePhotos() throws Exception {
        DiaryTesting.child("Mia", 60);
        // Granting camera and storage permissions and mounting external storage lets the photo
        // flow start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        DiaryActivity diary = DiaryTesting.openLane(2);
        View v = diary.diaryLayerFragment.getView();
        GridView grid = v.findViewById(R.id.gridView);

        // the camera writes a landscape photo tagged "rotate 270" to the file the app names
        DiaryTesting.touch(v.findViewById(R.id.btnTakeImage), 5, 5, 5);
        // The camera intent the app started for a result; the file it must write to is the path of
        // its EXTRA_OUTPUT uri.
        Intent camera = shadowOf(diary).getNextStartedActivityForResult().intent;
        File shot = new File(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
        try (FileOutputStream out = new FileOutputStream(shot)) {
            image(80, 40).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // An 80x40 landscape image tagged "rotate 270", so the app has to turn it upright.
        ExifInterface exif = new ExifInterface(shot.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_270);
        exif.saveAttributes();
        // The result carries no data; the app works from the file it named itself.
        shadowOf(diary).receiveResult(camera, Activity.RESULT_OK, null);
        DiaryTesting.idle();

        // the gallery hands back a content URI
        DiaryTesting.click(v, R.id.btnPickImage);
        Intent chooser = shadowOf(diary).getNextStartedActivityForResult().intent;
        // A content uri whose bytes come from the stream registered below, a 60x60 JPEG.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        image(60, 60).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(diary.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(diary).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        DiaryTesting.idle();

        // Each taken or picked photo becomes one PhotoItem.
        List<PhotoItem> photos = DiaryItemProvider.getAllItems(PhotoItem.class);
        assertEquals(2, grid.getAdapter().getCount());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shot.getPath(), size);
        // Turning 80x40 by 270 degrees gives 40x80, so a width of 40 shows the file on disk was
        // rewritten upright.
        assertEquals("upright after rotation", 40, size.outWidth);
        assertTrue(new File(photos.get(0).tnImgPath).exists() && new File(photos.get(1).tnImgPath).exists());

        // a tap on a cell opens the gallery there; it pages through all photos
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        // The gallery is built from the intent the grid tap started; its pager opens at the tapped
        // cell, 1.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(diary).getNextStartedActivity()).setup().get();
        ViewPager pager = gallery.findViewById(R.id.gallery_pager);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        DiaryTesting.idle();
        assertEquals(2, pager.getAdapter().getCount());

        // the flipbook shows the photo under the finger
        DiaryTesting.click(v, R.id.imgBtnPlayFlipbook);
        // The flipbook header ends with the position and count; a drag across the image from x =
        // 10 to 10 short of the right edge moves to the second photo.
        FlipbookActivity flipbook = Robolectric.buildActivity(FlipbookActivity.class, shadowOf(diary).getNextStartedActivity()).setup().get();
        View flip = flipbook.findViewById(R.id.flipbook_imageview);
        TextView header = flipbook.findViewById(R.id.flipbook_header_label);
        assertTrue(header.getText().toString().endsWith("(1 / 2)"));
        DiaryTesting.touch(flip, 10, flip.getWidth() - 10, 10);
        assertTrue(header.getText().toString().endsWith("(2 / 2)"));

        // select both, take one out of the flipbook, send both, delete both with their files
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.imgBtnSelected).performClick();
        // Toggling the flipbook on the selection takes the first stored photo out of the flipbook.
        DiaryTesting.click(v, R.id.imgBtnToggleFlipbook);
        assertFalse(DiaryItemProvider.getAllItems(PhotoItem.class).get(0).partOfFlipBook);
        for (int i = 0; i < 2; i++) grid.getAdapter().getView(i, null, grid).findViewById(R.id.imgBtnSelected).performClick();
        DiaryTesting.click(v, R.id.btnSendByMail);
        // With both photos selected, the mail intent inside the chooser carries two streams.
        Intent mail = shadowOf(diary).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(2, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // The trash asks first; after confirming, both items are gone and so is the camera file.
        DiaryTesting.click(v, R.id.imgBtnTrash);
        DiaryTesting.confirm();
        assertEquals(0, grid.getAdapter().getCount());
        assertFalse(shot.exists());
        // nothing is selected any more, so another delete only asks to select a photo
        DiaryTesting.click(v, R.id.imgBtnTrash);
        // The message an empty selection gets instead of a delete question.
        assertEquals("Bitte wählen Sie erst mindestens ein Foto aus", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
