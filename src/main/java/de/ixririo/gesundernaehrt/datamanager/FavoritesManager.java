/*
 * Stores favorites as a JSON array of id strings under the key "favs" in a private preferences
 * file also named "favs". An id is the detail id, followed by "." and the page id when a page is
 * given. For example, detail "d1" with page "p2" gives "d1.p2", and without a page it gives "d1".
 * Adding and removing load the whole list, change it, write it back, and record a stats event with
 * the count before the change.
 */
package de.ixririo.gesundernaehrt.datamanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.ixririo.gesundernaehrt.common.StatsWriter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FavoritesManager {

    public static SharedPreferences loadFavsPreferences(Context c) {
        return c.getSharedPreferences("favs", Context.MODE_PRIVATE);
    }

    /**
     * Returns true only when the id was new and the commit succeeded. A duplicate returns false
     * without writing, although the stats event is already recorded before the duplicate check.
     */
    public static boolean addFavorite(Context c, String detailId, String pageId) {
        SharedPreferences prefs = loadFavsPreferences(c);

        List<String> storedFavs = loadFavorites(c, prefs);

        StatsWriter.writeStats(c, "add_favorite", storedFavs != null ? "count " + storedFavs.size(): null);

        String id = detailId + (pageId != null ? "." + pageId : "");

        if (!storedFavs.contains(id)) {
            storedFavs.add(id);

            String tmpStr = new Gson().toJson(storedFavs);

            if (tmpStr != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("favs", tmpStr);

                return editor.commit();
            }
        }
        return false;
    }

    /**
     * Never returns null: a missing or blank stored value, or JSON that parses to null, gives a
     * new empty list. A null prefs argument opens the favorites preferences from the context.
     */
    public static List<String> loadFavorites(Context c, SharedPreferences prefs) {
        if (prefs == null) {
            prefs = loadFavsPreferences(c);
        }

        String storedString = prefs.getString("favs", "");

        List<String> storedFavs = null;
        Type collectionType = new TypeToken<List<String>>() {
        }.getType();
        if (storedString != null && storedString.trim().length() > 0) {
            storedFavs = new Gson().fromJson(storedString, collectionType);
        }

        if (storedFavs == null) {
            storedFavs = new ArrayList<String>();
        }

        return storedFavs;
    }

    /**
     * Takes the already composed id, such as "d1.p2", not separate detail and page ids. It returns
     * false when the id is absent or the commit fails.
     */
    public static boolean removeFromFavorite(Context c, String id) {
        SharedPreferences prefs = loadFavsPreferences(c);

        List<String> storedFavs = loadFavorites(c, prefs);

        StatsWriter.writeStats(c, "remove_favorite", storedFavs != null ? "count " + storedFavs.size(): null);
        if (storedFavs.contains(id)) {
            storedFavs.remove(id);

            String tmpStr = new Gson().toJson(storedFavs);

            if (tmpStr != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("favs", tmpStr);

                return editor.commit();
            }
        }
        return false;
    }

    public static boolean isFavorite(Context c, String detailId, String pageId) {
        // Builds the id the same way as addFavorite, so both must keep the same format.
        String id = detailId + (pageId != null ? "." + pageId : "");
        List<String> storedFavs = loadFavorites(c, null);
        return storedFavs.contains(id);
    }
}
