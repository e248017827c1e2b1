/*
 * Diary entry for a photo kept as files on disk, with a full image path and a thumbnail path. It
 * can delete those files, decode a downscaled Bitmap, and export that as Base64 JPEG text.
 */
package de.ixririo.gesundernaehrt.model.diary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

public class PhotoItem extends DiaryItem {
    public String imgPath;
    public String tnImgPath;
    /**
     * transient, so neither Gson nor Java serialization stores the selection.
     */
    public transient boolean selected = false;
    public boolean partOfFlipBook = false;

    public static Type getListTypeToken() {
        Type type = new TypeToken<List<PhotoItem>>() {
        }.getType();
        return type;
    }

    /**
     * Overrides DiaryItem's no-op and deletes whichever of the image and thumbnail files exist.
     */
    public void removeData() {
        if (imgPath != null) {
            File f = new File(imgPath);
            if (f.exists()) {
                f.delete();
            }
        }
        if (tnImgPath != null) {
            File f = new File(tnImgPath);
            if (f.exists()) {
                f.delete();
            }
        }
    }

    public Bitmap smallImage(int width, int height) {
        final String file = imgPath;
        BitmapFactory.Options bitopt = new BitmapFactory.Options();
        // first pass only reads the image dimensions
        bitopt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, bitopt);

        // Per-axis ratios are rounded up, and the larger one becomes the sample size. For example,
        // 4000x3000 into 200x200 gives w 20 and h 15, so inSampleSize is 20. An image already
        // within bounds leaves it unset.
        int h = (int) Math.ceil(bitopt.outHeight / (float) height);
        int w = (int) Math.ceil(bitopt.outWidth / (float) width);

        if (h > 1 || w > 1) {
            if (h > w) {
                bitopt.inSampleSize = h;
            } else {
                bitopt.inSampleSize = w;
            }
        }
        bitopt.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeFile(file, bitopt);

        return bm;
    }

    public String encodeImageToBase64() {
        // Downscales to about 200x200, compresses to JPEG at quality 90, and returns Base64 with
        // the default flags.
        Bitmap bit = smallImage(200, 200);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bit.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        byte[] byteArrayImage = baos.toByteArray();

        String imageEncoded = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        return imageEncoded;
    }


}
