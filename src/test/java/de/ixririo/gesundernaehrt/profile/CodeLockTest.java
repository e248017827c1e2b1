/*
 * Covers the four-digit app code. Settings ask for the code twice and store it as a SHA-512 hash
 * under "code" in the "prefs" preferences, and the code can be removed there again. After more
 * than a minute away the app asks for the code on return. A wrong code followed by using the app
 * without it sets MainApplication.locked, which blocks the menu, settings and timeline until the
 * right code is given on a later return. leaveFor moves the stored leaving time back instead of
 * waiting in real time.
 */
package de.ixririo.gesundernaehrt.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.ixririo.gesundernaehrt.profile.Screens.dialog;
import static de.ixririo.gesundernaehrt.profile.Screens.press;
import static de.ixririo.gesundernaehrt.profile.Screens.type;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;

import de.ixririo.gesundernaehrt.MainActivity;
import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.RunApp;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.CryptoHelper;

@RunWith(RobolectricTestRunner.class)
public class CodeLockTest {

    private SharedPreferences prefs;

    @Before
    public void reset() {
        // locked is static and can survive earlier tests in this JVM, so each test starts
        // unlocked.
        MainApplication.locked = false;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /**
     * The dialogs show their text in the message view, so this reads that view.
     */
    private static String title() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void codeIsSetUpTwiceInSettingsAndRemovedThere() throws Exception {
        Activity main = RunApp.launch();
        ((BaseFragment) ((BaseActivity) main).getActiveFragment()).menuSettingsButtonTouched();
        Activity settings = Screens.next(main);
        ToggleButton toggle = settings.findViewById(R.id.switchCode);
        assertFalse(toggle.isChecked());

        toggle.performClick();
        type("12");
        press(BUTTON_POSITIVE);
        // "12" is rejected because the code must be exactly four digits.
        assertEquals("Bitte geben Sie einen exakt 4-stelligen Code bestehend aus Ziffern ein!", title());
        // After the neutral button, the next code typed counts as a new first entry, as the
        // mismatch after 1234 and 1243 shows.
        press(BUTTON_NEUTRAL);
        type("1234");
        press(BUTTON_POSITIVE);
        type("1243");
        press(BUTTON_POSITIVE);
        assertEquals("Bitte geben Sie zweimal den gleichen Code ein!", title());
        press(BUTTON_NEUTRAL);
        type("1234");
        press(BUTTON_POSITIVE);
        assertTrue(title().startsWith("Ihr Code wurde erfolgreich eingerichtet."));
        press(BUTTON_NEUTRAL);
        // Only the hash is stored, so the check compares against CryptoHelper's hash of "1234".
        assertEquals(CryptoHelper.calculateSha512("1234"), prefs.getString("code", null));
        assertTrue(toggle.isChecked());

        // Switching off asks first; "Weiter" removes the code.
        toggle.performClick();
        // The positive button of the confirmation removes the key entirely rather than leaving an
        // empty value.
        press(BUTTON_POSITIVE);
        assertFalse(prefs.contains("code"));

        // Cancelling a new set-up turns the switch back off.
        toggle.performClick();
        press(BUTTON_NEGATIVE);
        // Declining the set-up leaves the switch off and stores no code.
        assertFalse(toggle.isChecked());
        assertFalse(prefs.contains("code"));
    }

    @Test
    public void codeIsAskedOnReturnAfterAMinuteAndAWrongOneLocksTheApp() throws Exception {
        // The hash is written before the activity is built, so the launch runs with a code already
        // set.
        prefs.edit().putString("code", CryptoHelper.calculateSha512("1234")).commit();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        RunApp.settle(3000);
        BaseFragment home = (BaseFragment) app.get().getActiveFragment();
        // Removing the launch's own start request leaves the null check below to cover only starts
        // made while locked.
        shadowOf(app.get()).getNextStartedActivity(); // the start's location permission request

        // 61 seconds is just over the one-minute limit, while 30 seconds stays under it.
        leaveFor(app, 61);
        assertEquals("Bitte geben Sie Ihren Code.", title());
        type("0000");
        press(BUTTON_POSITIVE);
        press(BUTTON_POSITIVE); // "Nochmal versuchen"
        assertEquals("Bitte geben Sie Ihren Code.", title());
        type("1234");
        press(BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());
        assertFalse(MainApplication.locked);

        // Back within a minute: no question.
        leaveFor(app, 30);
        assertFalse(dialog().isShowing());

        leaveFor(app, 61);
        type("9999");
        press(BUTTON_POSITIVE);
        press(BUTTON_NEUTRAL); // "App ohne Code verwenden"
        // Choosing to go on without the code sets the static lock flag rather than closing the
        // app.
        assertTrue(MainApplication.locked);
        home.menuIconTouched(5);
        home.menuIconTouched(0);
        home.menuSettingsButtonTouched();
        home.timelineTouched();
        assertTrue(title().startsWith("Die App wird aktuell im gesperrten Modus betrieben"));
        // None of the four entry points above started an activity while locked.
        assertNull(shadowOf(app.get()).getNextStartedActivity());

        // The right code on a later return unlocks the app.
        leaveFor(app, 61);
        type("1234");
        press(BUTTON_POSITIVE);
        assertFalse(MainApplication.locked);
    }

    /** Leaves the app and comes back after the given time (app code reads the wall clock). */
    private void leaveFor(ActivityController<?> app, int seconds) {
        // Idling two seconds after stop lets pending main-thread work run before the stored
        // leaving time is read and moved.
        app.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Moving the stored time back by seconds × 1000 makes the app see that much longer away;
        // 61 gives 61000 ms, beyond a minute, with no waiting.
        prefs.edit().putLong("timeOfLeavingApp", prefs.getLong("timeOfLeavingApp", 0) - seconds * 1000L).commit();
        // Restarting, starting and resuming is the return to the app, where the code question may
        // appear.
        app.restart().start().resume();
        Screens.idle();
    }
}
