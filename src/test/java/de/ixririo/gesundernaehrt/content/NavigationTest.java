/*
 * Opens home groups through their circles and checks each list's entries for age 0 and where each
 * entry leads. Entries open a detail, replace the list with a subgroup, or start a LayeredActivity
 * whose LAYER_TYPE ordinal names the search, the map activity, or the questionnaire with its qId.
 * The group helper taps a group's circle and returns the list that opens, and the open helper taps
 * an entry and returns the intent of the screen it starts.
 */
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
import de.ixririo.gesundernaehrt.ui.views.AroundMapActivity;
import de.ixririo.gesundernaehrt.ui.views.QuestionnaireActivtiy;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void groupListsItsItemsOfTheAgeAndOpensSubGroupDetailOrDirectLink() throws Exception {
        Screens.reset();
        Activity activity = RunApp.launch();

        // Tapping "Beikost" opens its list inside the main activity.
        ListView list = group(activity, "Beikost");
        assertTrue(Screens.active(activity) instanceof ListNavigationFragment);
        // "Fingerfood" is for the next age (zeitraum 1), the home page shows age 0
        assertEquals(Arrays.asList("Der erste Brei", "Rezepte", "BMI berechnen", "Isst mein Kind ausgewogen?",
                "Kurse in der Nähe", "Ämter für Ernährung in der Nähe"), Screens.items(list));

        // The BMI entry starts a layer instead of changing the list.
        Screens.clickItem(list, "BMI berechnen");
        Intent bmi = shadowOf(activity).getNextStartedActivity();
        assertEquals(LayeredActivity.LayerFragmentType.BMI.ordinal(), bmi.getIntExtra("LAYER_TYPE", -1));

        // "Rezepte" is a subgroup that replaces the list in the same activity, so the list view is
        // looked up again.
        Screens.clickItem(list, "Rezepte");
        list = (ListView) Screens.active(activity).getView().findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Hirse-Obst-Brei"), Screens.items(list));

        Screens.clickItem(list, "Hirse-Obst-Brei");
        // Tapping an item opens its detail in place, showing the item title.
        assertTrue(Screens.active(activity) instanceof DetailFragment);
        assertTrue(RunApp.texts(Screens.active(activity).getView()).contains("Hirse-Obst-Brei"));
    }

    @Test
    public void homeGroupsLeadToTheNearBySearchesTheMapAndTheQuestionnaire() throws Exception {
        Screens.reset();
        Activity activity = RunApp.launch();

        ListView list = group(activity, "Stillen und Fläschchen");
        // Each open call consumes the next started intent, so the three checks each see their own
        // entry's screen.
        assertEquals(LayeredActivity.LayerFragmentType.Hebammen.ordinal(), open(activity, list, "Hebammen in der Nähe").getIntExtra("LAYER_TYPE", -1));
        assertEquals(LayeredActivity.LayerFragmentType.Doctors.ordinal(), open(activity, list, "Frauenärzte/-innen in der Nähe").getIntExtra("LAYER_TYPE", -1));
        assertEquals(AroundMapActivity.class.getName(), open(activity, list, "Frauenärzte/-innen auf der Karte").getComponent().getClassName());

        // A fresh launch returns to the home page before the second group is tapped.
        activity = RunApp.launch();
        list = group(activity, "Beikost");
        assertEquals(LayeredActivity.LayerFragmentType.Kurse.ordinal(), open(activity, list, "Kurse in der Nähe").getIntExtra("LAYER_TYPE", -1));
        assertEquals(LayeredActivity.LayerFragmentType.Aemter.ordinal(), open(activity, list, "Ämter für Ernährung in der Nähe").getIntExtra("LAYER_TYPE", -1));
        Intent questionnaire = open(activity, list, "Isst mein Kind ausgewogen?");
        assertEquals(QuestionnaireActivtiy.class.getName(), questionnaire.getComponent().getClassName());
        // The questionnaire is chosen by the string extra qId, here "1".
        assertEquals("1", questionnaire.getStringExtra("qId"));
    }

    /** Taps the home circle of the group and returns its list. */
    private static ListView group(Activity activity, String name) throws Exception {
        // The label sits inside the tappable circle, so the click goes to its parent view.
        Screens.click((android.view.View) Screens.withText(Screens.active(activity).getView(), name).getParent());
        return (ListView) Screens.active(activity).getView().findViewById(android.R.id.list);
    }

    /** Taps the entry and returns the intent of the screen it starts. */
    private static Intent open(Activity activity, ListView list, String entry) throws Exception {
        Screens.clickItem(list, entry);
        // Reads the started intent right after the tap, so it belongs to this entry.
        return shadowOf(activity).getNextStartedActivity();
    }
}
