package de.ixririo.gesundernaehrt.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.shadows.ShadowDialog;

import de.ixririo.gesundernaehrt.RunApp;

/** Test helper: follows the app from one screen to the next as a user would. */
class Screens {

    /** Builds and shows the activity that the given one started last. */
    static Activity next(Activity from) throws Exception {
        Activity a = RunApp.start(shadowOf(from).getNextStartedActivity());
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on top, once posted dialogs are shown. */
    static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the text field of the dialog on top. */
    static void type(String text) {
        find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
    }

    static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Presses a button of the dialog on top. */
    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }
}
