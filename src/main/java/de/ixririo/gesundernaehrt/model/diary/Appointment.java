/*
 * Diary entry for an appointment; toString reports duration in minutes.
 */
package de.ixririo.gesundernaehrt.model.diary;

import com.google.gson.reflect.TypeToken;

import de.ixririo.gesundernaehrt.common.CommonHelper;

import java.lang.reflect.Type;
import java.util.List;

public class Appointment extends DiaryItem {
    public int duration;

    /**
     * Static, so it hides DiaryItem's version rather than overriding it; call it on this class to
     * parse a list of appointments.
     */
    public static Type getListTypeToken() {
        Type type = new TypeToken<List<Appointment>>() {
        }.getType();
        return type;
    }

    public String toString() {
        return "Termin am "+ CommonHelper.getDateFormatter().format(date)+": "+description+" für "+duration+" Minuten.";
    }
}
