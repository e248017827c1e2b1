/*
 * Base activity that runs fragment navigation in one container, asks for a numeric code on resume
 * and keeps a title view in step with profile changes. showFragment adds the first fragment or
 * replaces the current one, using the fragment's tag as its back-stack entry name, so popFragment
 * can later find the new top fragment by that name. Both keep mActiveFragment on the fragment
 * shown. Back presses go to currentBackButtonListener when it is set, otherwise to popFragment.
 * onResume and onPause pair up a local broadcast receiver and maintain
 * MainApplication.currentActivity, which also decides when an app resume is written to the stats.
 */
package de.ixririo.gesundernaehrt.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.ixririo.gesundernaehrt.MainActivity;
import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.common.CryptoHelper;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.ui.fragments.MainFragment;
import de.ixririo.gesundernaehrt.ui.views.TitleView;

public class BaseActivity extends Activity implements BackButtonListener {

    /**
     * When non-null, receives back presses from both onKeyDown and onBackPressed in place of the
     * default popFragment handling.
     */
    public BackButtonListener currentBackButtonListener;

    @Override
    public void backButtonPressed() {
        popFragment();
    }

    /**
     * Handles one back step. If the active fragment's full menu is open, the menu is closed and
     * nothing else happens. Otherwise the top back-stack entry is popped and mActiveFragment is
     * looked up again from the new top entry. finish() is called when the active fragment is a
     * MainFragment or when the back stack is already empty.
     */
    public void popFragment() {
        if (mActiveFragment != null && mActiveFragment.mMenu != null && mActiveFragment.mMenu.fullMenuVisible) {
            mActiveFragment.mMenu.closeMenu();
            return;
        }
        if (mActiveFragment instanceof MainFragment) {
            finish();
        }
        // Cleared first so it stays null when the lookup below fails.
        mActiveFragment = null;
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStackImmediate();
            // The top entry's name is the tag passed in showFragment, so findFragmentByTag returns
            // that fragment. Example: with one entry, popping leaves zero, getBackStackEntryAt(-1)
            // throws, the exception is swallowed and mActiveFragment stays null.
            try {
                FragmentManager.BackStackEntry backEntry=getFragmentManager().
                        getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1);
                mActiveFragment = (BaseFragment) getFragmentManager().findFragmentByTag(backEntry.getName());
            } catch (Exception ignored) {
            }
        } else {
            finish();
        }
    }
    /**
     * Pops until one entry is left, or none if there were none, and leaves mActiveFragment as it
     * was.
     */
    public void popToRoot() {
        while (getFragmentManager().getBackStackEntryCount() > 1) {
            getFragmentManager().popBackStackImmediate();
        }
    }

    public boolean closeOnBack = false;

    final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must run after the subclass sets its content view. Before that, findViewById returns null
     * and mTitleView stays null, which the null checks in onResume and the receiver allow for.
     */
    protected void initTitle() {
        LinearLayout titleContainerView = (LinearLayout) findViewById(R.id.mainTitle);
        if (titleContainerView != null) {
            mTitleView = new TitleView(titleContainerView, this);
        }
    }

    /**
     * The fragment shown last. showFragment sets it and popFragment recomputes it; it is read to
     * close its menu or to spot the root MainFragment.
     */
    private BaseFragment mActiveFragment;

    public TitleView mTitleView;

    public Fragment getActiveFragment() {
        return mActiveFragment;
    }

    public void showFragment(Fragment activeFragment, Fragment nextFragment) {
        showFragment(activeFragment, nextFragment, true, false);
    }
    public void showFragment(Fragment activeFragment, Fragment nextFragment, String fragmentTag) {
        showFragment(activeFragment, nextFragment, true, false, fragmentTag);
    }
    public void showFragment(Fragment activeFragment, Fragment nextFragment, boolean addToFragmentStack) {
        showFragment(activeFragment, nextFragment, addToFragmentStack, false);
    }
    public void showFragment(Fragment activeFragment, Fragment nextFragment, boolean addToFragmentStack, boolean goBack) {
        showFragment(activeFragment, nextFragment, addToFragmentStack, goBack, null);
    }
    /**
     * Every overload ends here, with these defaults: added to the back stack, forward animation,
     * random tag.
     */
    public void showFragment(Fragment activeFragment, Fragment nextFragment, boolean addToFragmentStack, boolean goBack, String fragmentTagPreset) {
        String fragmentTag = fragmentTagPreset;
        // A null preset gets a random 7-character tag, which also names the back-stack entry.
        if (fragmentTag == null) {
            fragmentTag = CryptoHelper.getRandomString(7);
        }
        FragmentManager fragmentManager = getFragmentManager();
        // The very first fragment has nothing tracked and an empty back stack. It is added without
        // animation and without a back-stack entry, so popping the last entry shows it again.
        if (activeFragment == null && mActiveFragment == null && fragmentManager.getBackStackEntryCount() == 0) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.application_main_view, nextFragment, fragmentTag);
            fragmentTransaction.commit();
        }else {
            try {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Going forward, the new fragment slides in from the right and the pop animations
                // run the other way. With goBack, both enter and pop use the left-to-right slide.
                if (!goBack) {
                    fragmentTransaction.setCustomAnimations(
                            R.animator.slide_in_right,  R.animator.slide_out_left,
                            R.animator.slide_in_left, R.animator.slide_out_right);
                } else {
                    fragmentTransaction.setCustomAnimations(
                            R.animator.slide_in_left,  R.animator.slide_out_right,
                            R.animator.slide_in_left, R.animator.slide_out_right);
                }
                // Replaces whatever is in the container that holds activeFragment, so
                // activeFragment must be non-null on this path.
                fragmentTransaction.replace(activeFragment.getId(), nextFragment, fragmentTag);
                if (addToFragmentStack) {
                    fragmentTransaction.addToBackStack(fragmentTag);
                }
                fragmentTransaction.commit();
            }catch (Throwable t) {
                Log.e("BaseActivity", "Error!", t);
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
        // This cast is outside the try, so nextFragment must be a BaseFragment or it throws even
        // after a successful commit.
        mActiveFragment = (BaseFragment)nextFragment;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the listener, or to popFragment only while MainApplication.backKeyEnabled
        // is set. In both cases false is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentBackButtonListener != null) {
                currentBackButtonListener.backButtonPressed();
            } else if (MainApplication.backKeyEnabled) {
                popFragment();
            }
            return false;
        }
        // Every other key goes to super, so volume and other system keys keep working.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Static, so it is shared by every BaseActivity instance in the process: only the first resume
     * of any of them forces the code prompt.
     */
    static private boolean firstResume = true;

    @Override
    protected void onResume() {
        super.onResume();
        // Prompts on the first resume or when MainApplication reports the app was left. The flag
        // is cleared right after, so moving between activities inside the app does not prompt
        // again.
        if (MainApplication.hasBeenLeftInBetween || firstResume) {
            firstResume = false;
            askForCode();
        }
        MainApplication.hasBeenLeftInBetween = false;
        // No activity is current, so this resume counts as the app coming back and is written to
        // the stats as app_resume.
        if (MainApplication.currentActivity == null) {
            Log.d("BaseActivity", "APP RESUME");
            StatsWriter.writeStats(this, "app_resume");
        }
        MainApplication.currentActivity = this;

        // onPause drops the receiver, so each resume creates a fresh one before registering it.
        if (mProfileChildChangedReceiver == null) {
            mProfileChildChangedReceiver = new ProfileChildChangedReceiver();
        }
        // Refreshed here because broadcasts sent while paused are not received.
        if (mTitleView != null) {
            mTitleView.updateTitleFromProfile();
        }
        // Listens for the local pcChanged action. Each resume registers and each onPause
        // unregisters, so there is one registration at a time.
        LocalBroadcastManager.getInstance(MainApplication.getAppContext()).registerReceiver(mProfileChildChangedReceiver, new IntentFilter("pcChanged"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared only if it still refers to this activity, so another activity set as current is
        // left alone.
        if (MainApplication.currentActivity == this) {
            MainApplication.currentActivity = null;
        }
        MainApplication.checkAppPaused();
        if (mProfileChildChangedReceiver != null) {
            LocalBroadcastManager.getInstance(MainApplication.getAppContext()).unregisterReceiver(mProfileChildChangedReceiver);
            mProfileChildChangedReceiver = null;
        }
    }

    private ProfileChildChangedReceiver mProfileChildChangedReceiver;

    /**
     * Updates the title whenever a pcChanged broadcast arrives between onResume and onPause.
     */
    private class ProfileChildChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mTitleView != null) {
                mTitleView.updateTitleFromProfile();
            }
        }
    }

    /**
     * Same routing as onKeyDown, except that MainApplication.backKeyEnabled is not checked here.
     */
    @Override
    public void onBackPressed() {
        if (currentBackButtonListener != null) {
            currentBackButtonListener.backButtonPressed();
        }
        else {
            backButtonPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause has normally unregistered and nulled the receiver already; this covers the case
        // where it is still set.
        if (mProfileChildChangedReceiver != null) {
            LocalBroadcastManager.getInstance(MainApplication.getAppContext()).unregisterReceiver(mProfileChildChangedReceiver);
            mProfileChildChangedReceiver = null;
        }
    }

    /**
     * Wraps the bitmap with the view's resources so their density applies, then cross-fades like
     * setImageDrawableWithFade.
     */
    public static void setImageBitmapWithFade(final ImageView imageView, Bitmap bitmap) {
        Resources resources = imageView.getResources();
        BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
        setImageDrawableWithFade(imageView, bitmapDrawable);
    }

    public static void setImageDrawableWithFade(final ImageView imageView, Drawable drawable) {
        Drawable currentDrawable = imageView.getDrawable();
        // If an earlier fade is still installed, its target layer (index 1) becomes the start
        // image. Repeated calls then fade from the last image set instead of nesting transitions.
        if (currentDrawable != null && currentDrawable instanceof TransitionDrawable) {
            currentDrawable = ((TransitionDrawable)currentDrawable).getDrawable(1);
        }

        if (currentDrawable != null) {
            Drawable[] arrayDrawable = new Drawable[2];
            arrayDrawable[0] = currentDrawable;
            arrayDrawable[1] = drawable;
            // In cross-fade mode the old layer fades out while the new one fades in, over 250 ms.
            TransitionDrawable transitionDrawable = new TransitionDrawable(arrayDrawable);
            transitionDrawable.setCrossFadeEnabled(true);
            imageView.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(250);
        }else {
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * Shows a non-cancelable code prompt when a code is stored and the app was left at least 60
     * seconds ago. A missing timeOfLeavingApp reads as 0, so the time test then passes. Example:
     * timeOfLeavingApp 100000 and now 145000 give 45000 ms, below 60000, so no prompt.
     */
    private void askForCode() {
        final SharedPreferences ps = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long timeOfLeaving = ps.getLong("timeOfLeavingApp", 0);
        if (ps.contains("code") && now - timeOfLeaving >= 60L * 1000L) {
            final EditText edittext= new EditText(this);
            // Digits only, at most 4 through the LengthFilter. Because of setCancelable(false)
            // below, the dialog closes only through Ok.
            edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
            edittext.setHint("Code");
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(4);
            edittext.setFilters(filterArray);

            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            builder.setTitle("Code eingeben").setMessage("Bitte geben Sie Ihren Code.")
                    .setCancelable(false)
                    .setView(edittext).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The entry is hashed before the comparison, so a match needs the stored code
                    // to be kept in the same hashed form.
                    String code = CryptoHelper.calculateSha512(edittext.getText().toString());
                    String psCode = ps.getString("code", "");
                    // A correct code closes the dialog and unlocks the app.
                    if (psCode.equals(code)) {
                        MainApplication.locked = false;
                    } else {
                        // On a mismatch the user either retries, which reruns askForCode with the
                        // same stored-code and time checks, or carries on with
                        // MainApplication.locked set to true.
                        UIHelper.confirm(BaseActivity.this, "Fehler", "Der eingegebene Code war falsch! Wollen Sie es erneut versuchen oder die App im gesperrten Zustand benutzen? Sie haben dann keinen Zugriff auf Ihre eingegebenen Daten im Tagebuch.", "Nochmal versuchen", "App ohne Code verwenden", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BaseActivity.this.askForCode();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainApplication.locked = true;
                            }
                        });
                    }
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            // setMargins takes pixels, so the inset is 20 px on each side whatever the screen
            // density.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(20, 0, 20, 0);
            edittext.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * Returning false keeps the options menu from being shown, for every subclass.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }
}
