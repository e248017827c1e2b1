/*
 * Small UI helpers: loads the app's bundled fonts, shows simple alert and confirm dialogs, and
 * plays a pulse animation on a view. The dialog methods post their work through the activity's UI
 * thread, so they may be called from background threads.
 */
package de.ixririo.gesundernaehrt.common;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;

import de.ixririo.gesundernaehrt.MainApplication;

public class UIHelper {
    /**
     * Each call reads the font from assets again; nothing is cached, so callers that reuse a
     * typeface should keep their own reference.
     */
    public static Typeface getBoldTypeface() {
        return Typeface.createFromAsset(MainApplication.getAppContext().getAssets(), "fonts/TitilliumWeb-Bold.ttf");
    }

    public static Typeface getSemiBoldTypeface() {
        return Typeface.createFromAsset(MainApplication.getAppContext().getAssets(), "fonts/TitilliumWeb-SemiBold.ttf");
    }

    public static Typeface getRegularTypeface() {
        return Typeface.createFromAsset(MainApplication.getAppContext().getAssets(), "fonts/TitilliumWeb-Regular.ttf");
    }

    public static void alert(Activity ctx, String title, String msg, String buttonText) {
        // A null listener leaves the button to just dismiss the dialog.
        alert(ctx, title, msg, buttonText, null);
    }

    public static void alert(final Activity ctx, final String title, final String msg, final String buttonText, final DialogInterface.OnClickListener callback) {
        // runOnUiThread runs at once when already on the UI thread and otherwise queues the dialog
        // there.
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(ctx)
                        .setTitle(title)
                        .setMessage(msg)
                        .setNeutralButton(buttonText, callback).create().show();
            }
        });
    }

    /**
     * The neutral button acts as cancel and only closes the dialog; only the positive button runs
     * okCallback.
     */
    public static void confirm(final Activity ctx, final String title, final String msg, final String okButtonText, final String buttonText, final DialogInterface.OnClickListener okCallback) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(ctx)
                        .setTitle(title)
                        .setMessage(msg)
                        .setNeutralButton(buttonText, null)
                        .setPositiveButton(okButtonText, okCallback).create().show();
            }
        });
    }

    /**
     * Same as the previous confirm, but the neutral button also runs noCallback, letting callers
     * react to a decline.
     */
    public static void confirm(final Activity ctx, final String title, final String msg, final String okButtonText, final String buttonText, final DialogInterface.OnClickListener okCallback, final DialogInterface.OnClickListener noCallback) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(ctx)
                        .setTitle(title)
                        .setMessage(msg)
                        .setNeutralButton(buttonText, noCallback)
                        .setPositiveButton(okButtonText, okCallback).create().show();
            }
        });
    }

    /**
     * Scale keyframes give two pulses per run: 1.0 at the start, 1.1 at 25%, back to 1.0 at 50%,
     * 1.1 at 75% and 1.0 at the end, applied to both X and Y so the view grows evenly.
     */
    public static void animateButton(View v) {
        Keyframe kf0 = Keyframe.ofFloat(0f, 1f);
        Keyframe kf1 = Keyframe.ofFloat(0.25f, 1.1f);
        Keyframe kf2 = Keyframe.ofFloat(0.5f, 1f);
        Keyframe kf3 = Keyframe.ofFloat(0.75f, 1.1f);
        Keyframe kf4 = Keyframe.ofFloat(1f, 1f);
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofKeyframe("scaleX", kf0, kf1, kf2, kf3, kf4);
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofKeyframe("scaleY", kf0, kf1, kf2, kf3, kf4);
        ObjectAnimator scaleAnim = ObjectAnimator.ofPropertyValuesHolder(v, pvhScaleX, pvhScaleY);
        // One run lasts 1.5 seconds and starts after a 1-second delay.
        scaleAnim.setDuration(1500);
        scaleAnim.setStartDelay(1000);
        scaleAnim.start();
        // Asks for three repeats after the first run, each replaying the two-pulse cycle.
        scaleAnim.setRepeatCount(3);
    }
}
