/*
 * Walks the profile layer from the home screen: the code offer on the first visit, entering a
 * child's name, sex and birth date, and adding a second child. It then saves, switches children
 * from the home header, removes a child and cancels an edit. Each step checks both what the
 * screens show and what ProfileProvider has stored, and the home title follows the chosen child.
 */
package de.ixririo.gesundernaehrt.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static de.ixririo.gesundernaehrt.profile.Screens.dialog;
import static de.ixririo.gesundernaehrt.profile.Screens.press;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.RunApp;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.model.ChildData;
import de.ixririo.gesundernaehrt.model.Profile;
import de.ixririo.gesundernaehrt.model.ProfileProvider;
import de.ixririo.gesundernaehrt.ui.LayeredActivity;
import de.ixririo.gesundernaehrt.ui.fragments.ProfileFragment;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void reset() {
        // Both fields are static and shared across tests, so each run starts unlocked with the
        // first child chosen.
        MainApplication.locked = false;
        Profile.currentChildIndex = 0;
    }

    /**
     * Returns the view of the page the pager currently shows; after adding or removing a child,
     * this is the page the test edits or reads.
     */
    private static View page(Activity layer) {
        ViewPager pager = layer.findViewById(R.id.profilePager);
        return ((ProfileFragment.ProfilePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    @Test
    public void childrenAreAddedSavedRemovedAndFollowedByTheTitle() throws Exception {
        Activity main = RunApp.launch();
        BaseFragment home = (BaseFragment) ((BaseActivity) main).getActiveFragment();

        // First visit: the app offers a code; "Vielleicht später" opens the profile.
        home.menuIconTouched(0);
        assertTrue(ShadowDialog.getShownDialogs().size() > 0);
        press(DialogInterface.BUTTON_NEUTRAL);
        Activity layer = Screens.next(main);
        assertTrue(((BaseActivity) layer).getActiveFragment() instanceof ProfileFragment);
        assertEquals("Profil", ((TextView) layer.findViewById(R.id.lblLayerTitle)).getText().toString());

        ((TextView) page(layer).findViewById(R.id.txtName)).setText("Mia");
        page(layer).findViewById(R.id.radioFemale).performClick();
        page(layer).findViewById(R.id.txtBirthDate).performClick();
        ((DatePickerDialog) dialog()).updateDate(2025, Calendar.MARCH, 4);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("04.03.2025", ((TextView) page(layer).findViewById(R.id.txtBirthDate)).getText().toString());

        layer.findViewById(R.id.btnAddChild).performClick();
        // After idling, the pager shows the new empty page, so the next name goes to the second
        // child.
        Screens.idle();
        ((TextView) page(layer).findViewById(R.id.txtName)).setText("Leo");
        layer.findViewById(R.id.btnSave).performClick();
        assertTrue(layer.isFinishing());
        // Saving tells home, whose title names the chosen child at once.
        Screens.idle();
        TextView title = home.getView().findViewById(R.id.maintitle_text);
        // The title still shows Mia because the chosen index stays at the first child.
        assertEquals("Mia", title.getText().toString());

        Profile saved = ProfileProvider.loadProfile();
        assertEquals(2, saved.children.size());
        ChildData mia = saved.children.get(0), leo = saved.children.get(1);
        assertEquals("Mia", mia.name);
        assertTrue(mia.isFemale);
        assertNotNull(mia.birthDate);
        assertEquals("Leo", leo.name);
        // The new child is given an id, which the removal below must keep.
        assertNotNull(leo.id);

        // The round child picture switches to the next child; the title follows.
        main.findViewById(R.id.childChooser).performClick();
        Screens.idle();
        assertTrue(RunApp.texts(main.getWindow().getDecorView()).contains("Leo"));

        // Removing the first child keeps the other one under its id (its diary is stored there),
        // and still chosen.
        home.menuIconTouched(0);
        layer = Screens.next(main);
        layer.findViewById(R.id.btnRemoveChild).performClick();
        Screens.idle();
        // With Mia removed, the only page left shows Leo.
        assertEquals("Leo", ((TextView) page(layer).findViewById(R.id.txtName)).getText().toString());
        layer.findViewById(R.id.btnSave).performClick();
        saved = ProfileProvider.loadProfile();
        assertEquals(1, saved.children.size());
        assertEquals(leo.id, saved.children.get(0).id);
        // Leo moved from index 1 to 0 but keeps his id, and getCurrentChildData still resolves to
        // him.
        assertEquals(leo.id, saved.getCurrentChildData().id);
        Screens.idle();
        assertEquals("Leo", title.getText().toString());

        // Cancel leaves the stored profile as it was.
        home.menuIconTouched(0);
        layer = Screens.next(main);
        ((TextView) page(layer).findViewById(R.id.txtName)).setText("Ben");
        layer.findViewById(R.id.btnCancel).performClick();
        assertTrue(layer.isFinishing());
        // Cancel discards the typed name "Ben", so the stored first child is still Leo.
        assertEquals("Leo", ProfileProvider.loadProfile().children.get(0).name);
    }
}
