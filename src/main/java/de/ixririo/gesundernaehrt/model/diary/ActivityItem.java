/*
 * Diary entry for an activity whose duration toString reports in minutes.
 */
package de.ixririo.gesundernaehrt.model.diary;

import com.google.gson.reflect.TypeToken;

import de.ixririo.gesundernaehrt.common.CommonHelper;

import java.lang.reflect.Type;
import java.util.List;

public class ActivityItem extends DiaryItem {
    public int duration;

    /**
     * The anonymous TypeToken subclass keeps the List<ActivityItem> element type available to Gson
     * at runtime.
     */
    public static Type getListTypeToken() {
        Type type = new TypeToken<List<ActivityItem>>() {
        }.getType();
        return type;
    }

    public String toString() {
        return "Aktivität am "+ CommonHelper.getDateFormatter().format(date)+": "+description+" für "+duration+" Minuten.";
    }
}
