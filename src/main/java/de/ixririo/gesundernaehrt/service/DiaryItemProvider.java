/*
 * Persists diary items as one JSON list per item class and per current child in SharedPreferences.
 * getAllItems loads and decrypts the list; storeItem, removeItem and removeAll each load the whole
 * list, change it in memory and write it all back through save, which encrypts and commits it.
 * Reads fall back to a class-wide file when the child's file lacks the initialized flag, while
 * save writes only the child's file and sets that flag, so the first save moves later reads to it.
 * A null result from getAllItems means loading failed, and storeItem, removeItem and removeAll
 * then return without saving.
 */
package de.ixririo.gesundernaehrt.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.common.Base64Helper;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.model.ProfileProvider;
import de.ixririo.gesundernaehrt.model.diary.DiaryItem;
import de.ixririo.gesundernaehrt.model.diary.VoiceMemoItem;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Provides methods to get, remove and save diary items
 */
public class DiaryItemProvider {
    /**
     * id must not be null; the scan is linear and returns the first item whose id equals it, or
     * null.
     */
    public static <T extends DiaryItem> T getItemById(Class<T> clazz, String id)
    {
        List<T> allItems = getAllItems(clazz);
        if (allItems != null)
        {
            for (T item : allItems)
            {
                if (id.equals(item.id))
                {
                    return item;
                }
            }
        }
        return null;
    }

    public static <T extends DiaryItem> List<T> getAllItems(Class<T> clazz)
    {
        try {
            // get current user's identification
            String currentChild =
                    ProfileProvider.loadProfile().getCurrentChildData().id;

            Context c = MainApplication.getAppContext();
            // The file name carries the class's simple name and the Base64 form of the child id,
            // keeping each child's items apart.
            SharedPreferences prefs = c.getSharedPreferences("diary_"+clazz.getSimpleName()+"_"+ Base64Helper.encodeBase64(currentChild), Context.MODE_PRIVATE);
            if (prefs == null || prefs.getBoolean("initialized", false)==false) {
                prefs = c.getSharedPreferences("diary_"+clazz.getSimpleName(), Context.MODE_PRIVATE);
            }
            // A missing list reads as "[]", giving an empty list rather than null.
            String jsonAsString = prefs.getString("items", "[]");
            // Each item class must offer a static getListTypeToken returning the generic list
            // type, because Gson cannot recover List<T> from the erased Class; invoking with a
            // null receiver works only for a static method.
            Method m = clazz.getMethod("getListTypeToken");
            Type type = (Type) m.invoke(null);
            List<T> ret = CommonHelper.getGson().fromJson(jsonAsString, type);

            // decrypt data fields
            for (DiaryItem i : ret)
            {
                // decrypt() is called on every loaded item before the list is returned.
                i.decrypt();
            }
            return ret;

        } catch (Exception e)
        {
            // do nothing
        }
        // Any exception, such as one from the profile lookup, a missing token method or unparsable
        // JSON, ends here as null.
        return null;
    }

    public static <T extends DiaryItem> boolean storeItem(Class<T> clazz, T i)
    {
        return storeItem(clazz, i, true);
    }

    /**
     * Stores the specified item and optionally sorts the list by date
     */
    public static <T extends DiaryItem> boolean storeItem(Class<T> clazz, T i, boolean keepSorted)
    {
        // load existing items; if they cannot be loaded, nothing is saved over them
        List<T> allItems = getAllItems(clazz);
        if (allItems == null)
        {
            return false;
        }

        // remove and re-add new item
        while (allItems.contains(i))
        {
            // Removes every element equal to i under DiaryItem's equals, so an edited item
            // replaces its older copy instead of appearing twice.
            allItems.remove(i);
        }
        allItems.add(i);

        if (keepSorted)
        {
            // sort collection; newest items in front
            Collections.sort(allItems, new Comparator<T>()
            {
                @Override
                public int compare(T lhs, T rhs)
                {
                    if (lhs != null && rhs != null)
                    {
                        // Negated to sort descending, newest date first; scheduleNextRemider
                        // depends on this order.
                        return -lhs.date.compareTo(rhs.date);
                    } else
                    {
                        return 0;
                    }
                }
            });
        }

        // save
        return save(clazz, allItems);
    }

    /** Saves the given items for the current child */
    public static <T extends DiaryItem> boolean save(Class<T> clazz, List<T> l)
    {
        // get current user's identification
        String currentChild =
                ProfileProvider.loadProfile().getCurrentChildData().id;

        Context c = MainApplication.getAppContext();
        SharedPreferences prefs = c.getSharedPreferences("diary_"+clazz.getSimpleName()+"_"+Base64Helper.encodeBase64(currentChild), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // The flag tells getAllItems that this child's file now takes precedence over the
        // class-wide fallback.
        edit.putBoolean("initialized", true);
        try
        {
            for (T i : l)
            {
                // Each item of the passed list is encrypted before serialization; an exception
                // from encryption or Gson returns false without committing, leaving the stored
                // list unchanged.
                i.encrypt();
            }
            edit.putString("items", CommonHelper.getGson().toJson(l));
        } catch (Exception e)
        {
            Log.e("DiaryItemProvider", "FEHLER!",e);
            return false;
        }
        // commit writes synchronously and reports whether the write succeeded.
        return edit.commit();
    }

    /**
     * Removes i from local storage
     */
    public static <T extends DiaryItem> boolean removeItem(Class<T> clazz, T i)
    {
        List<T> allItems = getAllItems(clazz);
        if (allItems == null)
        {
            return false;
        }
        if (allItems.contains(i))
        {
            // Voice memos need a Context to remove their data; other items use the no-argument
            // removeData.
            if (i instanceof VoiceMemoItem) ((VoiceMemoItem) i).removeData(MainApplication.getAppContext()); else i.removeData();
            allItems.remove(i);
        }

        return save(clazz, allItems);
    }

    /** Removes all entries of the given diary item type. */
    public static <T extends DiaryItem> void removeAll(Class<T> clazz) {
        List<T> allItems = getAllItems(clazz);
        if (allItems == null) {
            return;
        }
        for (T i:allItems) {
            // Each call reloads and saves the whole list, so n items cost n loads and saves;
            // iterating the first loaded list is unaffected by those writes.
            removeItem(clazz, i);
        }

    }

}
