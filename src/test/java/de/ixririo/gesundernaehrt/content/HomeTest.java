/*
 * Saves a profile with two named children before launch, then walks the first-start doctor hint
 * and the privacy dialog. Declining the privacy dialog must store both the asked flag and the
 * refusal. Checks the home page for the first age: pager at page 1, two dots, age 0 titles, no
 * "Familienkost", a filled timeline, and a title showing the first child that the child chooser
 * switches to the second.
 */
package de.ixririo.gesundernaehrt.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.RunApp;
import de.ixririo.gesundernaehrt.model.ChildData;
import de.ixririo.gesundernaehrt.model.Profile;
import de.ixririo.gesundernaehrt.model.ProfileProvider;
import de.ixririo.gesundernaehrt.ui.views.PageControl;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeShowsThePagesOfTheAgeWithDotsTimelineChildTitleAndAsksForPrivacy() throws Exception {
        Screens.reset();
        Profile profile = new Profile();
        // The children carry only names; the profile is saved before launch so home reads it.
        profile.children = new ArrayList<>();
        for (String name : new String[]{"Lena", "Paul"}) {
            ChildData child = new ChildData();
            child.name = name;
            profile.children.add(child);
        }
        ProfileProvider.saveProfile(profile);

        Activity activity = RunApp.launch();

        // The doctor hint is the first dialog after launch.
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_msg_doctor_replacement), shadowText(hint));
        // The neutral button closes the hint; after the settle the privacy dialog is the latest
        // dialog.
        hint.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        RunApp.settle(300);
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_msg_privacy_and_statistics), shadowText(privacy));
        privacy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        RunApp.settle(300);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
        // The asked flag is stored even for a refusal; the false default fails the check if it is
        // missing.
        assertTrue(prefs.getBoolean("alreadyAskedForStatsWriting", false));
        assertFalse(prefs.getBoolean("writeStatistics", true));

        View home = Screens.active(activity).getView();
        // Home opens at page 1, not page 0.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.mainPager)).getCurrentItem());
        assertEquals(2, ((PageControl) home.findViewById(R.id.pagecontrol)).getPageCount());
        List<String> texts = RunApp.texts(home);
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.home_title_zeitraum_0)));
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.home_title_links)));
        // Nothing titled "Familienkost" may appear among the home texts for this age.
        assertFalse(texts.toString(), texts.contains("Familienkost"));
        assertTrue(((android.view.ViewGroup) home.findViewById(R.id.timeline)).getChildCount() > 0);

        TextView title = (TextView) home.findViewById(R.id.maintitle_text);
        assertEquals("Lena", title.getText().toString());
        Screens.click(home.findViewById(R.id.childChooser));
        // One tap on the chooser moves the title from the first child to the second.
        assertEquals("Paul", title.getText().toString());
    }

    /**
     * Reads the dialog's text from its standard message view.
     */
    private static String shadowText(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
