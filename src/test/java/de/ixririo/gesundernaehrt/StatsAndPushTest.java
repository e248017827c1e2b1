/*
 * Robolectric tests that drive the app through launch, its first-start dialogs and the imprint,
 * then check what StandInServer has collected: statistics records only after the privacy dialog is
 * accepted, each carrying the token stored in preferences, and one push registration token sent
 * per launch. setUp starts StandInServer and tearDown stops it around every test, and the
 * assertions read its stats and tokens collections. The preferences file "prefs" is the other
 * shared state the assertions read.
 */
package de.ixririo.gesundernaehrt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import de.ixririo.gesundernaehrt.standin.StandInServer;
import de.ixririo.gesundernaehrt.ui.LayeredActivity;

@RunWith(RobolectricTestRunner.class)
public class StatsAndPushTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void statisticsAreSentOnlyAfterConsentWithTheStoredToken() throws Exception {
        // Declining with the negative button must store writeStatistics as false; the default of
        // true passed to getBoolean makes the assertion fail if the key was never written.
        Activity activity = answerPrivacyDialogAndOpenImprint(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("writeStatistics", true));
        // The collected records are the failure message, so a failing run shows what was sent
        // despite the refusal.
        assertTrue(StandInServer.stats.toString(), StandInServer.stats.isEmpty());

        // Clears every stored preference, including the declined answer, so the second run starts
        // from an empty prefs file; commit writes it before the next launch.
        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().clear().commit();
        activity = answerPrivacyDialogAndOpenImprint(AlertDialog.BUTTON_POSITIVE);
        // Read only after the accepting run; if no token were stored this would be null and each
        // record would be searched for a userToken of "null".
        String token = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("statsToken", null);
        assertFalse(StandInServer.stats.isEmpty());
        // Every collected record must carry the token as its JSON userToken field, not only some
        // of them.
        for (String record : StandInServer.stats) {
            assertTrue(record, record.contains("\"userToken\":\"" + token + "\""));
        }
        // Opening the imprint is the last thing the helper does, so its view_impressum action must
        // be among the records.
        assertTrue(StandInServer.stats.toString(), StandInServer.stats.toString().contains("\"action\":\"view_impressum\""));
    }

    @Test
    public void pushTokenIsStoredWithTheAppVersionAndSentOnEveryStart() throws Exception {
        Activity activity = RunApp.launch();
        RunApp.awaitSync();
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The empty default makes the next assertion fail when no registration id was stored.
        String token = prefs.getString("PREFS_GCM_REG_ID", "");
        assertFalse(token.isEmpty());
        // The stored PREFS_GCM_APP_VERSION must match the installed versionCode; the default of -1
        // fails the check if the key is missing.
        int version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        assertEquals(version, prefs.getInt("PREFS_GCM_APP_VERSION", -1));
        // After the first launch exactly one token has been sent, and it is the stored one.
        assertEquals(Arrays.asList(token), StandInServer.tokens);

        // The second launch sends the same stored token again, so the list holds two equal entries
        // instead of staying at one.
        RunApp.launch();
        RunApp.awaitSync();
        assertEquals(Arrays.asList(token, token), StandInServer.tokens);
    }

    /** Starts the app, confirms the first-start hint, answers the privacy dialog and opens the imprint. */
    private static Activity answerPrivacyDialogAndOpenImprint(int button) throws Exception {
        Activity activity = RunApp.launch();
        RunApp.awaitSync();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button closed the first-start hint; after this short settle the privacy
        // dialog is the latest dialog, which the next click answers.
        RunApp.settle(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        RunApp.settle(200);
        // Under Robolectric the click only records an intent; building LayeredActivity from that
        // intent and running setup creates the imprint screen.
        activity.findViewById(R.id.imprintBtn).performClick();
        Robolectric.buildActivity(LayeredActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The longer settle runs before the caller inspects the collected statistics.
        RunApp.settle(2000);
        return activity;
    }
}
