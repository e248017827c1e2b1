/*
 * Robolectric tests of the storage rules in DiaryItemProvider, which keeps each entry type in
 * SharedPreferences files named after the type. Weight and food-manager entries keep one entry per
 * day, and comments keep every one. When the stored comments can't be read, storing fails and
 * removing all leaves the stored text as it was. Entries sit in files named per child with Base64
 * of the child id, their content doesn't show in clear text, and they read back after the key is
 * cleared from memory.
 */
package de.ixririo.gesundernaehrt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.common.Base64Helper;
import de.ixririo.gesundernaehrt.common.CryptoHelper;
import de.ixririo.gesundernaehrt.model.ChildData;
import de.ixririo.gesundernaehrt.model.Profile;
import de.ixririo.gesundernaehrt.model.ProfileProvider;
import de.ixririo.gesundernaehrt.model.diary.CommentItem;
import de.ixririo.gesundernaehrt.model.diary.FoodManagerItem;
import de.ixririo.gesundernaehrt.model.diary.WeightItem;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;

@RunWith(RobolectricTestRunner.class)
public class DiaryStorageTest {

    @Rule
    public final TestRule fresh = DiaryTesting.freshApp();

    @Test
    public void weightAndFoodResultKeepOneEntryPerDayNotesKeepAll() {
        DiaryTesting.child("Mia", 60);
        // Morning and evening are one minute apart, so both fall on the same day, which the
        // one-per-day check relies on.
        Date morning = DiaryTesting.daysAgo(1).getTime(), evening = new Date(morning.getTime() + 60000);
        Set<FoodManagerItem> results = new HashSet<>();
        for (Date d : new Date[]{morning, evening}) {
            WeightItem w = new WeightItem();
            w.date = d;
            w.weight = new BigDecimal(d == morning ? "5.1" : "5.3");
            DiaryItemProvider.storeItem(WeightItem.class, w);
            FoodManagerItem f = new FoodManagerItem();
            f.date = d;
            DiaryItemProvider.storeItem(FoodManagerItem.class, f);
            // The set ends up with one element, so the two food-manager objects count as equal
            // once stored.
            results.add(f);
            CommentItem c = new CommentItem();
            c.date = d;
            c.description = "Notiz";
            DiaryItemProvider.storeItem(CommentItem.class, c);
        }
        assertEquals(1, DiaryItemProvider.getAllItems(WeightItem.class).size());
        // The weight stored later, 5.3, is the one kept, so a second weight on the same day
        // replaces the first.
        assertEquals(new BigDecimal("5.3"), DiaryItemProvider.getAllItems(WeightItem.class).get(0).weight);
        assertEquals(1, DiaryItemProvider.getAllItems(FoodManagerItem.class).size());
        assertEquals(1, results.size());
        assertEquals(2, DiaryItemProvider.getAllItems(CommentItem.class).size());
    }

    @Test
    public void notesThatCannotBeReadAreNotSavedOver() {
        DiaryTesting.child("Mia", 60);
        // Plain, unencrypted JSON is written under diary_CommentItem. storeItem must return false,
        // and removeAll must leave the string exactly as it was.
        String plain = "[{\"id\":\"a1\",\"description\":\"Notiz\"}]";
        MainApplication.getAppContext().getSharedPreferences("diary_CommentItem", Context.MODE_PRIVATE).edit().putString("items", plain).commit();
        assertFalse(DiaryItemProvider.storeItem(CommentItem.class, new CommentItem()));
        DiaryItemProvider.removeAll(CommentItem.class);
        assertEquals(plain, MainApplication.getAppContext().getSharedPreferences("diary_CommentItem", Context.MODE_PRIVATE).getString("items", ""));
    }

    @Test
    public void entriesAreStoredEncryptedPerChildAndSurviveARestart() throws Exception {
        // the key kept in memory by an earlier test of this JVM is not in this test's fresh prefs
        Field key = CryptoHelper.class.getDeclaredField("key");
        // setAccessible lets reflection write the field whatever its access, and set(null, ...)
        // works because the field is static.
        key.setAccessible(true);
        key.set(null, null);
        DiaryTesting.child("Mia", 60);
        CommentItem c = new CommentItem();
        c.description = "Erster Zahn";
        DiaryItemProvider.storeItem(CommentItem.class, c);
        WeightItem w = new WeightItem();
        w.weight = new BigDecimal("6.25");
        DiaryItemProvider.storeItem(WeightItem.class, w);

        String mia = ProfileProvider.loadProfile().getCurrentChildData().id;
        // The file names add Base64 of the child id to the type name, and the two stored strings
        // are joined so one check covers both.
        String stored = MainApplication.getAppContext().getSharedPreferences("diary_CommentItem_" + Base64Helper.encodeBase64(mia),
                Context.MODE_PRIVATE).getString("items", "") + MainApplication.getAppContext().getSharedPreferences(
                "diary_WeightItem_" + Base64Helper.encodeBase64(mia), Context.MODE_PRIVATE).getString("items", "");
        // The entry id appears in what is stored, but the note text and the weight do not.
        assertTrue(stored, stored.contains(c.id));
        assertFalse(stored, stored.contains("Erster Zahn") || stored.contains("6.25"));

        // a second child has a diary of its own
        Profile p = ProfileProvider.loadProfile();
        p.children.add(new ChildData());
        ProfileProvider.saveProfile(p);
        // Profile.currentChildIndex is static; switching to the new child at index 1 must show an
        // empty diary, and it is reset to 0 so the remaining checks see Mia again.
        Profile.currentChildIndex = 1;
        assertTrue(DiaryItemProvider.getAllItems(CommentItem.class).isEmpty());
        Profile.currentChildIndex = 0;

        // after a restart (no key in memory) the entries read back in plain text
        key.set(null, null);
        // Both reads give back the original text and weight even though no key was held in memory
        // before them.
        assertEquals("Erster Zahn", DiaryItemProvider.getAllItems(CommentItem.class).get(0).description);
        assertEquals(new BigDecimal("6.25"), DiaryItemProvider.getAllItems(WeightItem.class).get(0).weight);
    }
}
