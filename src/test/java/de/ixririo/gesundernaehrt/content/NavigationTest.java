package de.ixririo.gesundernaehrt.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import de.ixririo.gesundernaehrt.RunApp;
import de.ixririo.gesundernaehrt.ui.LayeredActivity;
import de.ixririo.gesundernaehrt.ui.fragments.DetailFragment;
import de.ixririo.gesundernaehrt.ui.fragments.ListNavigationFragment;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void groupListsItsItemsOfTheAgeAndOpensSubGroupDetailOrDirectLink() throws Exception {
        Screens.reset();
        Activity activity = RunApp.launch();

        Screens.click((android.view.View) Screens.withText(Screens.active(activity).getView(), "Beikost").getParent());
        assertTrue(Screens.active(activity) instanceof ListNavigationFragment);
        ListView list = (ListView) Screens.active(activity).getView().findViewById(android.R.id.list);
        // "Fingerfood" is for the next age (zeitraum 1), the home page shows age 0
        assertEquals(Arrays.asList("Der erste Brei", "Rezepte", "BMI berechnen"), Screens.items(list));

        Screens.clickItem(list, "BMI berechnen");
        Intent bmi = shadowOf(activity).getNextStartedActivity();
        assertEquals(LayeredActivity.LayerFragmentType.BMI.ordinal(), bmi.getIntExtra("LAYER_TYPE", -1));

        Screens.clickItem(list, "Rezepte");
        list = (ListView) Screens.active(activity).getView().findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Hirse-Obst-Brei"), Screens.items(list));

        Screens.clickItem(list, "Hirse-Obst-Brei");
        assertTrue(Screens.active(activity) instanceof DetailFragment);
        assertTrue(RunApp.texts(Screens.active(activity).getView()).contains("Hirse-Obst-Brei"));
    }
}
