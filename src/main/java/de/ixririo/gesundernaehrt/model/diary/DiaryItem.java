/*
 * Base type for the diary entries: an id, a date and a description, with subclasses adding their
 * own data. Identity is by id, unless multipleItemsPerDay is false. In that case two items of the
 * same class whose dates format to the same string count as equal, and a hash set keeps one of
 * them. encrypt and decrypt pass the description through CryptoHelper.
 */
package de.ixririo.gesundernaehrt.model.diary;

import com.google.gson.reflect.TypeToken;

import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.CryptoHelper;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class DiaryItem implements Serializable {
    public String id;
    public Date date;
    public String description;
    public String name;
    public boolean multipleItemsPerDay = true;

    /**
     * Each new item gets a fresh id and the current time; Gson also runs this constructor, and
     * stored fields then overwrite both.
     */
    public DiaryItem() {
        this.id = genId();
        this.date = new Date();
    }

    public static Type getListTypeToken() {
        Type type = new TypeToken<List<DiaryItem>>() {
        }.getType();
        return type;
    }

    public DiaryItem(Date d) {
        this();
        this.date = d;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DiaryItem item = (DiaryItem) o;

        // Only this item's flag is checked; the day comparison uses the strings CommonHelper's
        // date formatter produces.
        if (!multipleItemsPerDay && this.date != null && item.date != null) {
            return CommonHelper.getDateFormatter().format(this.date).equals(CommonHelper.getDateFormatter().format(item.date));
        }
        return id.equals(item.id);
    }

    @Override
    public int hashCode() {
        if (!multipleItemsPerDay && date != null) {
            // The formatted day, as equals compares it, so items of the same day hash alike.
            return CommonHelper.getDateFormatter().format(date).hashCode();
        }
        return id.hashCode();
    }

    /**
     * Eight hex characters taken from a random UUID with its dashes removed.
     */
    public static String genId() {
        return (UUID.randomUUID().toString().replaceAll("-", "")).substring(0, 8);
    }

    public void removeData() {

    }

    /**
     * Both bounds are exclusive, and date must be non-null.
     */
    public boolean isInTimeframe(Date from, Date to) {
        return date.before(to) && date.after(from);
    }

    public boolean isOnSameDay(Date day) {
        return CommonHelper.getDateFormatter().format(day).equals(
                CommonHelper.getDateFormatter().format(date));
    }

    public boolean isEncrypted() {
        return false;
    }

    public void encrypt() throws Exception {
        if (description != null) {
            description = CryptoHelper.encrypt(description);
        }
    }

    public void decrypt() throws Exception {
        if (description != null) {
            description = CryptoHelper.decrypt(description);
        }
    }
}
