/*
 * Checks a fresh install. RunApp.launch starts the manifest's launcher activity and lets the main
 * looper run, with no StandInServer started. The result must be MainActivity showing MainFragment,
 * with home texts taken only from bundled content. onKeyDown must return false for a volume key,
 * so the key is not consumed.
 */
package de.ixririo.gesundernaehrt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.ui.fragments.MainFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void freshInstallShowsHomeScreenFromBundledContent() throws Exception {
        Activity activity = RunApp.launch();

        assertTrue(activity instanceof MainActivity);
        assertTrue(((BaseActivity) activity).getActiveFragment() instanceof MainFragment);
        List<String> texts = RunApp.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Stillen und Fläschchen"));
        assertTrue(texts.toString(), texts.contains("Beikost"));
        assertTrue(texts.toString(), texts.contains("Trinken"));
        // a volume key is left to the system
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }
}
