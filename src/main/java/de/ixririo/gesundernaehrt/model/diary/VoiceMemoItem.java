/*
 * Diary entry for a voice memo stored as an audio file.
 */
package de.ixririo.gesundernaehrt.model.diary;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.FileHelper;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

public class VoiceMemoItem extends DiaryItem {
    public String filePath;
    public int duration;

    public static Type getListTypeToken() {
        Type type = new TypeToken<List<VoiceMemoItem>>() {
        }.getType();
        return type;
    }

    public String toString() {
        return "VoiceMemo am " + CommonHelper.getDateFormatter().format(date) + ":\n" + description;
    }

    /**
     * An overload, not an override. It joins filePath to FileHelper's audio folder for the given
     * Context and deletes that file if present; the inherited removeData() stays a no-op for this
     * type.
     */
    public void removeData(Context c) {
        if (filePath != null) {
            File f = new File(FileHelper.getAudioFolderPath(c) + "/" + filePath);
            if (f.exists()) {
                f.delete();
            }
        }
    }
}
