/*
 * Free-text memo in the diary; toString gives the date, then the text on a new line.
 */
package de.ixririo.gesundernaehrt.model.diary;

import com.google.gson.reflect.TypeToken;

import de.ixririo.gesundernaehrt.common.CommonHelper;

import java.lang.reflect.Type;
import java.util.List;

public class CommentItem extends DiaryItem {

    public static Type getListTypeToken() {
        Type type = new TypeToken<List<CommentItem>>() {
        }.getType();
        return type;
    }

    public String toString() {
        return "Memo am "+ CommonHelper.getDateFormatter().format(date)+":\n"+description;
    }

    /**
     * Returns false, the same as DiaryItem's default.
     */
    @Override
    public boolean isEncrypted() {
        return false;
    }
}
