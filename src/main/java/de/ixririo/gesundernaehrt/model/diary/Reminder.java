/*
 * Diary item with an int frequency, plus its Gson list type.
 */
package de.ixririo.gesundernaehrt.model.diary;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class Reminder extends DiaryItem {
    public int frequency;

    public static Type getListTypeToken() {
        Type type = new TypeToken<List<Reminder>>(){}.getType();
        return type;
    }
}
