/*
 * Checks that a food check stored in the diary shows up in the food lane with a thumbnail of its
 * result pyramid, and that tapping its row reopens that result. The food-check definition and its
 * icon are written straight into the app's data directory, and one eaten item is stored through
 * DiaryItemProvider before the diary opens on lane 5. The freshApp rule resets the app's cached
 * statics before and after, so state from other tests doesn't leak into this one.
 */
package de.ixririo.gesundernaehrt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Arrays;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.model.diary.FoodManagerItem;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoodManagerResultsTest {

    @Rule
    public final TestRule fresh = DiaryTesting.freshApp();

    @Test
    public void resultsListShowsPyramidThumbnailsAndTapOpensStoredResult() throws Exception {
        // The diary needs a child in the profile; child() stores one and sets the current child
        // index to 0.
        DiaryTesting.child("Mia", 300);
        // a food check of one step (two portions of fruit) with its result pyramid: one row of two icons
        String data = FileHelper.getDataDirectory(MainApplication.getAppContext());
        try (FileWriter w = new FileWriter(data + "/food_manager.json")) {
            w.write("[{\"id\":\"fm0\",\"stepNr\":0,\"title\":\"Obst\",\"portions\":2,\"foodIcons\":[\"data/t_obst.png\"],\"resultListsDecoded\":[]},"
                    + "{\"id\":\"fmres\",\"stepNr\":99,\"title\":\"Ergebnis\",\"pyramidestructure\":\"n#0,0\"}]");
        }
        // A solid red icon makes the colour check exact: a pixel of an eaten portion must equal
        // Color.RED and nothing else.
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(data + "/t_obst.png")) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FoodManagerItem eaten = new FoodManagerItem();
        // One count per step: 1 of the 2 portions of step 0 was eaten, so one icon is coloured and
        // one is grey.
        eaten.results = Arrays.asList(1);
        DiaryItemProvider.storeItem(FoodManagerItem.class, eaten);

        DiaryActivity diary = DiaryTesting.openLane(5);
        ListView list = diary.diaryLayerFragment.getView().findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        ImageView img = list.getAdapter().getView(0, null, list).findViewById(R.id.img1);
        Bitmap thumb = ((BitmapDrawable) img.getDrawable()).getBitmap();
        // the eaten portion shows in colour, the missing one in grey
        int y = thumb.getHeight() / 2;
        // At half height, one third and two thirds of the width fall in the first and second icon
        // of the row.
        assertEquals(Color.RED, thumb.getPixel(thumb.getWidth() / 3, y));
        int grey = thumb.getPixel(thumb.getWidth() * 2 / 3, y);
        // Grey is tested as red equal to green and above zero, so it is neither black nor
        // coloured; the hex value is the failure message.
        assertTrue(Integer.toHexString(grey), Color.red(grey) == Color.green(grey) && Color.red(grey) > 0);

        DiaryTesting.tapRow(list, 0);
        // The tap starts FoodManagerActivity with the item's portions as an integer list extra,
        // and sets the static openFoodManagerItem to the stored item, matched by id.
        Intent open = shadowOf(diary).getNextStartedActivity();
        assertEquals(FoodManagerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Arrays.asList(1), open.getIntegerArrayListExtra("foodManagerPortions"));
        assertEquals(eaten.id, FoodManagerActivity.openFoodManagerItem.id);
    }
}
