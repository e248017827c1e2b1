/*
 * Diary entry holding integer results, limited to one per day for equality.
 */
package de.ixririo.gesundernaehrt.model.diary;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class FoodManagerItem extends DiaryItem {
    public List<Integer> results;

    public static Type getListTypeToken() {
        Type type = new TypeToken<List<FoodManagerItem>>() {
        }.getType();
        return type;
    }

    /**
     * The DiaryItem constructor runs first and still sets id and date.
     */
    public FoodManagerItem() {
        this.multipleItemsPerDay = false;
    }
}
