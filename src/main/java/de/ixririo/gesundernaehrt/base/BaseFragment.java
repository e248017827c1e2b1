package de.ixririo.gesundernaehrt.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import de.ixririo.gesundernaehrt.MainActivity;
import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.common.CryptoHelper;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.datamanager.DataManager;
import de.ixririo.gesundernaehrt.model.IndexObject;
import de.ixririo.gesundernaehrt.model.ProfileProvider;
import de.ixririo.gesundernaehrt.model.SubpageObject;
import de.ixririo.gesundernaehrt.model.diary.DiaryLaneModel;
import de.ixririo.gesundernaehrt.ui.DiaryActivity;
import de.ixririo.gesundernaehrt.ui.FoodManagerActivity;
import de.ixririo.gesundernaehrt.ui.LayeredActivity;
import de.ixririo.gesundernaehrt.ui.UnlayeredActivity;
import de.ixririo.gesundernaehrt.ui.fragments.DetailFragment;
import de.ixririo.gesundernaehrt.ui.fragments.FoodManagerPageFragment;
import de.ixririo.gesundernaehrt.ui.fragments.ListNavigationFragment;
import de.ixririo.gesundernaehrt.ui.fragments.SubPageFragment;
import de.ixririo.gesundernaehrt.ui.views.AroundMapActivity;
import de.ixririo.gesundernaehrt.ui.views.HelpActivity;
import de.ixririo.gesundernaehrt.ui.views.MenuView;
import de.ixririo.gesundernaehrt.ui.views.QuestionnaireActivtiy;
import de.ixririo.gesundernaehrt.ui.views.Timeline;
import de.ixririo.gesundernaehrt.ui.views.TitleView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A simple {@link Fragment} subclass.
 * Also binds events for the static elements title, timeline and menu.
 *
 */
public class BaseFragment extends Fragment implements Timeline.TimelineCallback, MenuView.MenuCallback {

    /**
     * Depth of this fragment in the host activity's fragment stack, 0 for a root screen.
     * openDetail and openGroup give the fragment they push this value plus one, and they call
     * popToRoot first when it is 1 or more.
     */
    public int navLevel = 0;
    /**
     * Page arrows used only by animateArrows; a subclass must assign both, otherwise animateArrows
     * returns without doing anything.
     */
    protected ImageView mLeftArrow;
    protected ImageView mRightArrow;
    /**
     * Set by generateStaticElements only when doMenu is true, so it stays null for screens without
     * a menu; every use here checks for null first.
     */
    public MenuView mMenu;
    /**
     * Only assigned when the layout has a mainTitle container, so setTitle and the profile
     * receiver skip it when null.
     */
    public TitleView mTitleView;
    /**
     * Pending timer that hides the arrows; animateArrows cancels and replaces it, so only the fade
     * scheduled by the latest call runs.
     */
    protected Timer mFadeOutTimer = null;
    /**
     * Loaded in onCreate and reused for both arrows by the timer task in animateArrows, so arrows
     * must not be animated before onCreate has run.
     */
    private Animation mFadeOut = null;
    /**
     * Value of DataManager's timeOfLastIndexRefresh recorded at the last onDetach; it stays 0
     * until the fragment has been detached once.
     */
    private long timeOfIndexLastSeen = 0;
    /**
     * Static, so it is shared by every instance and also read by DatePickerFragment.onDateSet to
     * choose between fixing the time at 10:00 and keeping it for a following time picker. Only
     * showDateTimePicker sets it true; showDatePicker and showTimePicker reset it.
     */
    private static boolean showTimePickerAfterDatePicker = false;
    /**
     * When true, handleLink skips its own routing and hands every link, internal or external, to
     * MainActivity through MainApplication.urlToOpen.
     */
    protected boolean delegateLinkHandlingToMain = false;


    /**
     * Created in onAttach when null and set back to null whenever onDetach or willDisappear
     * unregisters it, so the next onAttach registers a fresh instance.
     */
    private SyncEndedBroadcastReceiver mSyncEndedBroadcastReceiver;

    /**
     * Same lifecycle as the sync receiver, but it listens for the "pcChanged" action and refreshes
     * the title and timeline.
     */
    private ProfileChildChangedReceiver mProfileChildChangedReceiver;

    /**
     * Built by generateStaticElements when doTimeline is true; the profile receiver recalculates
     * it on "pcChanged".
     */
    protected Timeline mTimeline;

    public static BaseFragment newInstance() {
        BaseFragment fragment = new BaseFragment();
        return fragment;
    }

    public BaseFragment() {
    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fade-out is loaded once per fragment from the platform's built-in animation
        // resources, and the same Animation object is later started on both arrows.
        mFadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
    }


    /**
     * Inflates the base layout with attachToRoot false, because the framework itself adds the
     * returned view to container; subclasses that need the static elements override this with
     * their own layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.fragment_base_frament, container, false);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        // super.onAttach runs first so the fragment is attached before any receiver can deliver
        // and before updateReceived may touch views.
        super.onAttach(activity);
        //Register broadcast receivers
        if (mSyncEndedBroadcastReceiver == null) {
            mSyncEndedBroadcastReceiver = new SyncEndedBroadcastReceiver();
        }
        // Both receivers go through the LocalBroadcastManager of the application context, so only
        // broadcasts sent inside this app process reach them. Each attach registers them again,
        // which is why onDetach and willDisappear must unregister them.
        LocalBroadcastManager.getInstance(MainApplication.getAppContext())
                .registerReceiver(mSyncEndedBroadcastReceiver,
                        new IntentFilter("syncEnded"));
        if (mProfileChildChangedReceiver == null) {
            mProfileChildChangedReceiver = new ProfileChildChangedReceiver();
        }
        LocalBroadcastManager.getInstance(MainApplication.getAppContext())
                .registerReceiver(mProfileChildChangedReceiver,
                        new IntentFilter("pcChanged"));

        // updateReceived runs only if DataManager's index was refreshed after the time stored by
        // onDetach. With the initial 0 it never runs on the first attach.
        if (timeOfIndexLastSeen > 0 && timeOfIndexLastSeen < DataManager.getInstance().timeOfLastIndexRefresh) {
            timeOfIndexLastSeen = DataManager.getInstance().timeOfLastIndexRefresh;
            updateReceived();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The refresh time is recorded before unregistering so the next onAttach can tell whether
        // the index changed while the fragment was away. For example, a detach at time 1000 and a
        // refresh at 1500 give 1000 < 1500 on the next attach, so updateReceived runs once and the
        // stored value becomes 1500.
        timeOfIndexLastSeen = DataManager.getInstance().timeOfLastIndexRefresh;
        //Unregister broadcast receiver
        if (mSyncEndedBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(MainApplication.getAppContext())
                    .unregisterReceiver(mSyncEndedBroadcastReceiver);
            mSyncEndedBroadcastReceiver = null;
        }
        if (mProfileChildChangedReceiver != null) {
            LocalBroadcastManager.getInstance(MainApplication.getAppContext())
                    .unregisterReceiver(mProfileChildChangedReceiver);
            mProfileChildChangedReceiver = null;
        }
    }

    /**
     * Builds the helpers for the title, timeline and menu from containers inside fragmentView; a
     * false flag skips its part and leaves the matching field unchanged, which is null for a fresh
     * fragment. Subclasses call it after inflating a layout that carries the mainTitle, timeline
     * and menu ids.
     */
    protected void generateStaticElements(
            View fragmentView, boolean doTitle, boolean doTimeline, boolean doMenu) {
        //Static elements
        if (doTitle) {
            LinearLayout titleContainerView = (LinearLayout) fragmentView
                    .findViewById(R.id.mainTitle);
            // Only the title checks for a missing container; the timeline and menu are constructed
            // with whatever findViewById returns, null included.
            if (titleContainerView != null) {
                mTitleView = new TitleView(titleContainerView, getActivity());
            }
        }


        if (doTimeline) {
            LinearLayout timelineContainerView = (LinearLayout) fragmentView
                    .findViewById(R.id.timeline);
            mTimeline = new Timeline(
                    getActivity(), timelineContainerView, this);
        }
        if (doMenu) {
            RelativeLayout menuContainerView = (RelativeLayout) fragmentView
                    .findViewById(R.id.menu);
            mMenu = new MenuView(getActivity(), menuContainerView, this);
        }
    }

    //TIMELINE
    public void timelineTouched() {

        // Three outcomes: locked mode (MainApplication.locked) shows a blocking alert, a profile
        // without birth date shows a hint to fill in the profile first, and only otherwise
        // DiaryActivity is started.
        if (MainApplication.locked) {
            UIHelper.alert(getActivity(), "Achtung",
                    "Die App wird aktuell im gesperrten Modus betrieben, da Sie nicht den korrekten Code eingegeben haben. Sie haben daher keinen Zugriff auf Ihr Tagebuch.", "Ok");
        } else {
            if (ProfileProvider.getBirthDate() == null) {
                UIHelper.alert(getActivity(),
                        "Hinweis",
                        "Um Ihr Tagebuch nutzen zu können, müssen Sie zunächst Ihr Profil ausfüllen. Öffnen Sie dazu bitte das Menü am unteren Bildschirmrand und wählen Sie den Punkt 'Profil'.", "Ok");
            } else {
                Intent intent = new Intent(getActivity(), DiaryActivity.class);
                startActivity(intent);
            }
        }

    }

    //MENU

    //Search
    @Override
    public void menuSearchButtonTouched() {
        // The enum ordinal is passed under LAYER_TYPE, so the receiving activity must decode it
        // with the same enum; every menu handler and link route in this class uses this pattern.
        Intent intent = new Intent(getActivity(), UnlayeredActivity.class);
        intent.putExtra("LAYER_TYPE", UnlayeredActivity.UnlayeredFragmentType.Search.ordinal());
        startActivity(intent);
    }

    ;

    //Favorites
    @Override
    public void menuFavsButtonTouched() {
        Intent intent = new Intent(getActivity(), UnlayeredActivity.class);
        intent.putExtra("LAYER_TYPE", UnlayeredActivity.UnlayeredFragmentType.Favorites.ordinal());
        startActivity(intent);
    }

    ;

    //Imprint
    @Override
    public void menuImprintButtonTouched() {
        // The imprint uses the layered activity, unlike search and favorites, and no LAYER_TITLE
        // is passed here.
        Intent intent = new Intent(getActivity(), LayeredActivity.class);
        intent.putExtra("LAYER_TYPE", LayeredActivity.LayerFragmentType.Imprint.ordinal());
        startActivity(intent);
    }

    ;

    //Refresh
    @Override
    public void menuRefreshButtonTouched() {

        // A new sync starts only when DataManager reports none running, so repeated taps during a
        // sync are ignored; the callback here discards the success flag.
        if (!DataManager.getInstance().running) {
            DataManager.getInstance().synchronize(
                    new DataManager.DataManagerCallback() {
                        @Override
                        public void synchronizationDone(boolean success) {

                        }
                    });
        }
    }

    ;

    //Settings
    @Override
    public void menuSettingsButtonTouched() {
        // The settings screen is refused in locked mode with the same kind of alert as the
        // profile, while search, favorites and imprint stay reachable.
        if (MainApplication.locked) {
            UIHelper.alert(getActivity(), "Achtung",
                    "Die App wird aktuell im gesperrten Modus betrieben, da Sie nicht den korrekten Code eingegeben haben. Sie haben daher keinen Zugriff auf Ihr Profil.", "Ok");
        } else {

            Intent intent = new Intent(getActivity(), LayeredActivity.class);
            intent.putExtra("LAYER_TYPE", LayeredActivity.LayerFragmentType.Settings.ordinal());
            startActivity(intent);
        }
    }

    /**
     * The menu is closed before any action. Indexes 0 to 5 map to profile, FAQ, help, present,
     * news and reminders; any other value only closes the menu.
     */
    @Override
    public void menuIconTouched(int index) {
        //Close Menu
        if (mMenu != null)
            mMenu.closeMenu();

        switch (index) {
            case 0://Profil
                if (MainApplication.locked) {
                    UIHelper.alert(getActivity(), "Achtung",
                            "Die App wird aktuell im gesperrten Modus betrieben, da Sie nicht den korrekten Code eingegeben haben. Sie haben daher keinen Zugriff auf Ihr Profil.", "Ok");
                } else {
                    // askForCodeProtection returns true only on its very first call, when it shows
                    // the code dialogs instead; each button path of that flow ends in showProfile,
                    // so the profile still opens, just after the dialogs.
                    if (!askForCodeProtection()) {
                        showActivityWithLayeredFragmentType(LayeredActivity.LayerFragmentType.Profile,
                                getString(R.string.profile_title));
                    }
                }
                break;
            case 1://FAQ
                showActivityWithLayeredFragmentType(LayeredActivity.LayerFragmentType.Faq,
                        getString(R.string.faq_title));
                break;

            case 2://Hilfe
                // A null keyword opens the help screen without the KEYWORD extra.
                openHelp(null);
                break;

            case 3://Present
                showActivityWithLayeredFragmentType(LayeredActivity.LayerFragmentType.Present,
                        getString(R.string.present_title));
                break;

            case 4://News
                // News is the only menu entry that opens in the unlayered activity.
                showActivityWithFragmentType(UnlayeredActivity.UnlayeredFragmentType.News,
                        getString(R.string.news_title));
                break;

            case 5://Erinnerungen
                if (MainApplication.locked) {
                    UIHelper.alert(getActivity(), "Achtung",
                            "Die App wird aktuell im gesperrten Modus betrieben, da Sie nicht den korrekten Code eingegeben haben. Sie haben daher keinen Zugriff auf Ihre Erinnerungen.", "Ok");
                } else {
                    // Reminders are refused in locked mode, like the profile and the diary.
                    showActivityWithLayeredFragmentType(LayeredActivity.LayerFragmentType.Reminder,
                            getString(R.string.diary_lblTitleReminder));
                }
                break;
        }
    }

    //To be overwritten by update received and update failed
    protected void updateReceived() {
        //Stop spinner
        if (mMenu != null)
            mMenu.hideRefreshProgress();
    }

    /**
     * Called by the sync receiver when msg is anything but "ok", a missing extra included. The
     * base version only hides the refresh spinner, which the receiver has already hidden before
     * the call.
     */
    protected void updateFailed() {
        //Stop spinner
        if (mMenu != null)
            mMenu.hideRefreshProgress();
    }

    //BROADCAST RECEIVER
    private class SyncEndedBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The spinner is hidden before dispatching, so it stops even when an override of
            // updateReceived or updateFailed skips super. A missing msg extra counts as failure
            // because "ok".equals(null) is false.
            if (mMenu != null)
                mMenu.hideRefreshProgress();
            if ("ok".equals(intent.getStringExtra("msg"))) {
                updateReceived();
            } else {
                //Error in sync
                updateFailed();
            }
        }
    }

    private class ProfileChildChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A changed profile child updates the title text and recalculates the timeline, each
            // only when that helper was built.
            if (mTitleView != null) {
                mTitleView.updateTitleFromProfile();
            }
            if (mTimeline != null) {
                mTimeline.recalculate();
            }
        }
    }

    //HELPER

    /*
     * If the given uri is an internal link, the matching screen is opened.
     * Return true then to cancel further processing of the uri.
     * Return false to initiate a call to the systems webbrowser
     */
    public boolean handleLink(String absUrl) {
        // Returning false tells the caller that the link is not internal; getDefaultWebViewClient
        // then opens it in an external app.
        boolean handled = false;
        String id = null;

        // Every link is logged before routing, whether it is delegated or handled here.
        StatsWriter.writeStats(getActivity(), "handleLink", absUrl);

        if(delegateLinkHandlingToMain){

            // A food manager page first asks whether to keep its unsaved result. Both answers
            // re-enter handleLink with the same URL; No marks the result as dealt with, so the
            // link opens without asking again. Returning true keeps the caller from opening the
            // browser while the dialog is up.
            if(this instanceof FoodManagerPageFragment){
                FoodManagerActivity foodActivity = ((FoodManagerActivity)getActivity());
                if(!foodActivity.wroteResult){
                    UIHelper.confirm(foodActivity, "Frage", "Durch das Öffnen des Links verlieren Sie Ihr Ergebnis. Möchten Sie Ihr Ergebnis in Ihr Tagebuch übernehmen?", "Ja", "Nein",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((FoodManagerActivity)getActivity()).storeInDiary(null);
                            handleLink(absUrl);
                        }
                    },
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((FoodManagerActivity)getActivity()).wroteResult = true;
                            handleLink(absUrl);
                        }
                    });

                    return true;
                }
            }

            // Past the food manager check every link is delegated: it is stored in
            // MainApplication.urlToOpen, MainActivity is brought forward with
            // FLAG_ACTIVITY_CLEAR_TOP, which removes the activities above it in the task, and the
            // current activity is finished. Returning true keeps the caller from also opening a
            // browser.
            MainApplication.urlToOpen = absUrl;
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
            handled = true;
        }
        else {

            if (absUrl.indexOf("://") > -1) {
                String tmp[] = absUrl.split("://");
                if (tmp.length > 1) {
                    id = tmp[1].replaceAll("/", "");
                }
            }

            if (absUrl.startsWith("faq://")) {
                openFAQs(id);
                handled = true;
            } else if (absUrl.startsWith("glossar://")) {
                openGlossar(id);
                handled = true;
            } else if (absUrl.startsWith("detail://")) {
                openDetail(id);
                handled = true;
            } else if (absUrl.startsWith("group://")) {
                //Load group
                openGroup(id);
                handled = true;
            } else if (absUrl.trim().equals("weight://")) {
                // Even in locked mode handled stays true, so the alert replaces any browser
                // fallback. The initialLayer extra selects the diary lane by DiaryItemType
                // ordinal, here the weight lane and below the activity lane.
                if (MainApplication.locked) {
                    UIHelper.alert(getActivity(), "Achtung",
                            "Die App wird aktuell im gesperrten Modus betrieben, da Sie nicht den korrekten Code eingegeben haben. Sie haben daher keinen Zugriff auf Ihr Tagebuch.", "Ok");
                } else {
                    Intent intent = new Intent(getActivity(), DiaryActivity.class);
                    intent.putExtra("initialLayer", DiaryLaneModel.DiaryItemType.Weight.ordinal());
                    startActivity(intent);
                }
                handled = true;
            } else if (absUrl.trim().equals("activity://")) {
                if (MainApplication.locked) {
                    UIHelper.alert(getActivity(), "Achtung",
                            "Die App wird aktuell im gesperrten Modus betrieben, da Sie nicht den korrekten Code eingegeben haben. Sie haben daher keinen Zugriff auf Ihr Tagebuch.", "Ok");
                } else {
                    Intent intent = new Intent(getActivity(), DiaryActivity.class);
                    intent.putExtra("initialLayer", DiaryLaneModel.DiaryItemType.Activity.ordinal());
                    startActivity(intent);
                }
                handled = true;
            } else if (absUrl.trim().equals("bmi://")) {
                showActivityWithLayeredFragmentType(LayeredActivity.LayerFragmentType.BMI,
                        getString(R.string.bmi_title));
                handled = true;
            } else if (absUrl.trim().equals("food://")) {
                Intent intent = new Intent(getActivity(), FoodManagerActivity.class);

                // The start is logged with the detail "empty", and the two static fields on
                // FoodManagerActivity are set to false and null right before the start, since
                // static values from an earlier start would otherwise remain in place.
                StatsWriter.writeStats(getActivity(), "open_food_manager", "empty");

                FoodManagerActivity.resultOnly = false;
                FoodManagerActivity.openFoodManagerItem = null;
                startActivity(intent);
                handled = true;
            } else if (absUrl.trim().equals("aerzte://")) {
                // These directory screens pass fixed titles instead of string resources.
                showActivityWithLayeredFragmentType(LayeredActivity.LayerFragmentType.Doctors,
                        "Frauenärzte/-innen");
                handled = true;
            } else if (absUrl.trim().equals("hebammen://")) {
                showActivityWithLayeredFragmentType(LayeredActivity.LayerFragmentType.Hebammen,
                        "Hebammen");
                handled = true;
            } else if (absUrl.trim().equals("kurse://")) {
                showActivityWithLayeredFragmentType(LayeredActivity.LayerFragmentType.Kurse,
                        "Kurse");
                handled = true;
            } else if (absUrl.trim().equals("aemter://")) {
                showActivityWithLayeredFragmentType(LayeredActivity.LayerFragmentType.Aemter,
                        "Ämter für Ernährung, Landwirtschaft und Forsten");
                handled = true;
            } else if (absUrl.trim().equals("karte://")) {
                // The map screen is started without extras.
                startActivity(new Intent(getActivity(), AroundMapActivity.class));
                handled = true;
            } else if (absUrl.startsWith("fragebogen://")) {
                Intent intent = new Intent(getActivity(), QuestionnaireActivtiy.class);
                intent.putExtra("qId", id);
                startActivity(intent);
                handled = true;
            }else if(absUrl.startsWith("app://")) {
                if(absUrl.endsWith("schwanger")) {
                    gotoApp("de.bayern.kern.schwangerundessen");
                } else if(absUrl.endsWith("kind")) {
                    gotoApp("de.skg.kindundessen");
                } else if(absUrl.endsWith("baby")) {
                    gotoApp("com.uniqueconceptions.babysessen");
                }
                handled = true;
            }

        }

        return handled;
    }

    /**
     * Every navigation inside a WebView using this client is intercepted: handleLink gets the
     * first chance, anything it does not handle is opened with ACTION_VIEW in an external app, and
     * returning true keeps the WebView itself from loading any link.
     */
    protected WebViewClient getDefaultWebViewClient() {
        WebViewClient client = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!handleLink(url)) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
                return true;
            }
        };
        return client;
    }

    /**
     * Searches a single level only and returns the first group whose groupId equals id, or null
     * for no match or an empty list. id must not be null because id.equals is called. Nested
     * groups are reached by openDetail and openGroup calling this level by level.
     */
    protected IndexObject findGroupInItemList(String id, List<IndexObject> itemList) {
        IndexObject result = null;

        for (IndexObject item : itemList) {
            if (item.isGroup()) {
                if (id.equals(item.groupId)) {
                    result = item;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Same single-level search as findGroupInItemList, but over detail entries compared by
     * detailId; null when none matches.
     */
    protected IndexObject findDetailInItemList(String id, List<IndexObject> itemList) {
        IndexObject result = null;

        for (IndexObject item : itemList) {
            if (item.isDetail()) {
                if (id.equals(item.detailId)) {
                    result = item;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the position of the first subpage whose id equals id among the published ones, as
     * the detail pager shows them, or their count when none matches. id must not be null.
     */
    protected int findSubpageInList(String id, List<SubpageObject> itemList) {
        // Worked example: subpages A (published), B (unpublished), C (published) and id "C" count
        // A as 1, skip B, then stop at C, giving 1, the position of C among the published pages.
        int result = 0;

        for (SubpageObject item : itemList) {
            if (id.equals(item.subpageId)) {
                break;
            }
            if (item.isPublished()) result++;
        }

        return result;
    }

    /**
     * Resolves a link id of the form "group.group:detail#subpage|accordion" through the index. For
     * example "12.34:56#7|8" finds group 12 at the top level, group 34 among its items, detail 56
     * among 34's items, subpage 7 and accordion 8. A null id does nothing at all.
     */
    protected void openDetail(String id) {
        if (id != null) {
            try {
                String tmp[] = id.split(":");
                String detailId =null;
                String subpageId = null;
                IndexObject detail = null;
                boolean anErrorOccured = false;

                // Exactly one colon is required; "12:56:9" splits into three parts and ends in the
                // error alert.
                if (tmp.length == 2) {
                    String groupIdsString = tmp[0];
                    String groupIds[] = groupIdsString.split("\\.");
                    int groupIdCnt = groupIds.length;
                    if (groupIdCnt > 0) {
                        List<IndexObject> allIndex = DataManager.getInstance().readIndex();
                        String currentId = groupIds[0];
                        IndexObject currentGroup = findGroupInItemList(currentId, allIndex);
                        if (currentGroup != null) {
                            int groupIdIndex = 1;
                            List<IndexObject> items = null;
                            // Each further id is looked up among the previous group's items; a
                            // missing level makes currentGroup null, which ends the loop and is
                            // treated as an error below.
                            while (groupIdIndex < groupIdCnt && currentGroup != null) {
                                currentId = groupIds[groupIdIndex];
                                items = currentGroup.items;
                                currentGroup = findGroupInItemList(currentId, items);
                                groupIdIndex++;
                            }
                            if (currentGroup != null) {
                                String detailStr = tmp[1];
                                // Text after the first '#' is the subpage part; later parts are
                                // ignored. A trailing '#' with nothing after it splits into one
                                // element, so index 1 throws and the catch shows the error alert.
                                if (detailStr.indexOf("#") > -1) {
                                    String[] tmpDetail = detailStr.split("#");
                                    detailId = tmpDetail[0];
                                    subpageId = tmpDetail[1];
                                } else {
                                    detailId = detailStr;
                                }
                                if (detailId != null) {
                                    final List<IndexObject> detailItems = currentGroup.items;
                                    detail = findDetailInItemList(detailId, detailItems);
                                }
                            } else {
                                anErrorOccured = true;
                            }
                        } else {
                            anErrorOccured = true;
                        }
                    } else {
                        anErrorOccured = true;
                    }
                } else {
                    anErrorOccured = true;
                }

                int startPage = -1;
                String accordionId = null;

                // All failure paths end in this one exception so the catch shows the same alert;
                // detail is also null when the last group has no entry with that detailId.
                if (anErrorOccured || detail == null)
                    throw new Exception("");

                // A subpage position is only resolved when the detail has subpages, otherwise
                // startPage stays -1. The accordion id is split off at a literal '|' or at "%7C",
                // the URL-encoded form of '|'.
                if (subpageId != null && detail.subpages != null && detail.subpages.size() > 0) {
                    if (subpageId.indexOf("|") > -1) {
                        String[] tmpDetail = subpageId.split("\\|");
                        subpageId = tmpDetail[0];
                        accordionId = tmpDetail[1];
                    } else if (subpageId.indexOf("%7C") > -1) {
                        String[] tmpDetail = subpageId.split("%7C");
                        subpageId = tmpDetail[0];
                        accordionId = tmpDetail[1];
                    }
                    // findSubpageInList returns the count of published subpages when none
                    // matches. For example, 3 published subpages and an unknown id give 3.
                    startPage = findSubpageInList(subpageId, detail.subpages);
                }

                DetailFragment detailFragment = DetailFragment.newInstance(detailId, detail, -1);
                // When a subclass's handleAccordionLink returns true the method returns before any
                // navigation, and the fragment built above is dropped.
                if (accordionId != null) {
                    detailFragment.startAccordionId = accordionId;
                    if (handleAccordionLink(accordionId)) return;
                }
                detailFragment.startPageId = startPage;

                if (getActivity() instanceof LayeredActivity || getActivity() instanceof UnlayeredActivity) {
                    MainApplication.urlToOpen = "detail://" + id;
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    // A SubPageFragment judges depth and pushes by its parentFragment instead of
                    // itself. The casts to BaseActivity require the host activity to be one; a
                    // failing cast lands in the catch and shows the error alert.
                    if (navLevel >= 1
                            || (this instanceof SubPageFragment
                            && ((SubPageFragment) this).parentFragment != null
                            && ((BaseFragment) ((SubPageFragment) this).parentFragment).navLevel >= 1)){
                        ((BaseActivity) getActivity()).popToRoot();
                    }

                    if (this instanceof SubPageFragment) {
                        // The pushed fragment's depth is the pusher's navLevel plus one, read
                        // after popToRoot, so it reflects the value this fragment already held.
                        detailFragment.navLevel = ((BaseFragment) ((SubPageFragment) this).parentFragment).navLevel + 1;
                        ((BaseActivity) getActivity()).showFragment(((SubPageFragment) this).parentFragment, detailFragment);
                    } else {
                        detailFragment.navLevel = navLevel + 1;
                        ((BaseActivity) getActivity()).showFragment(this, detailFragment);
                    }
                }

            } catch (Exception e) {
                // Any exception here, bad link format, missing index entries or failed casts
                // alike, ends in the same generic error alert.
                alert("Fehler!", "Die Detailseite konnte nicht geladen werden!", "Ok");
            }
        }
    }

    /**
     * Hook for subclasses; returning true tells openDetail the accordion link was handled in
     * place. The base version returns false, so openDetail always navigates.
     */
    protected boolean handleAccordionLink(String idString) {
        //Overwrite to handle accordion links
        return false;
    }

    /**
     * Walks dotted group ids like openDetail does, without a detail part: "12.34" opens group 34
     * found inside group 12. A null idString throws inside the try and shows the error alert.
     */
    protected void openGroup(String idString) {
        String groupId = null;
        IndexObject group = null;
        boolean anErrorOccured = false;


        try {
            String groupIds[] = idString.split("\\.");
            // Only a string made entirely of dots splits into an empty array; "" gives a single
            // empty id, which matches a group only if one has an empty groupId.
            if (groupIds.length > 0) {
                List<IndexObject> allIndex = DataManager.getInstance().readIndex();
                String currentId = groupIds[0];
                IndexObject currentGroup = findGroupInItemList(currentId, allIndex);
                if (currentGroup != null) {
                    int groupIdIndex = 1;
                    List<IndexObject> items = null;
                    while (groupIdIndex < groupIds.length && currentGroup != null) {
                        currentId = groupIds[groupIdIndex];
                        items = currentGroup.items;
                        currentGroup = findGroupInItemList(currentId, items);
                        groupIdIndex++;
                    }
                    if (currentGroup != null) {
                        group = currentGroup;
                    } else {
                        anErrorOccured = true;
                    }
                } else {
                    anErrorOccured = true;
                }
            } else {
                anErrorOccured = true;
            }

            if (anErrorOccured || group == null)
                throw new Exception("");

            // Same depth rule as openDetail: at depth 1 or more, or from a subpage whose parent is
            // that deep, the stack is popped to its root before pushing.
            if (navLevel >= 1
                    || (this instanceof SubPageFragment
                    && ((SubPageFragment) this).parentFragment != null
                    && ((BaseFragment) ((SubPageFragment) this).parentFragment).navLevel >= 1)) {
                ((BaseActivity) getActivity()).popToRoot();
            }

            ListNavigationFragment navigationFragment = ListNavigationFragment.newInstance(groupId, group, -1);

            if (this instanceof SubPageFragment) {
                navigationFragment.navLevel = ((BaseFragment) ((SubPageFragment) this).parentFragment).navLevel + 1;
                ((BaseActivity) getActivity()).showFragment(((SubPageFragment) this).parentFragment, navigationFragment);
            } else {
                navigationFragment.navLevel = navLevel + 1;
                ((BaseActivity) getActivity()).showFragment(this, navigationFragment);
            }
        } catch (Exception e) {
            alert("Fehler!", "Die Detailseite konnte nicht geladen werden!", "Ok");
        }
    }

    /**
     * Both alert overloads forward to UIHelper.alert with the host activity; this one passes a
     * null button callback.
     */
    public void alert(String title, String msg, String buttonText) {
        UIHelper.alert(getActivity(), title, msg, buttonText, null);
    }

    public void alert(String title, String msg, String buttonText, OnClickListener callback) {
        UIHelper.alert(getActivity(), title, msg, buttonText, callback);
    }

    /**
     * Passes the type as its ordinal under LAYER_TYPE and the given title under LAYER_TITLE;
     * showActivityWithFragmentType does the same for the unlayered activity.
     */
    public void showActivityWithLayeredFragmentType(LayeredActivity.LayerFragmentType type, String title) {
        Intent intent = new Intent(getActivity(), LayeredActivity.class);
        intent.putExtra("LAYER_TYPE", type.ordinal());
        intent.putExtra("LAYER_TITLE", title);
        startActivity(intent);
    }

    public void showActivityWithFragmentType(UnlayeredActivity.UnlayeredFragmentType type, String title) {
        Intent intent = new Intent(getActivity(), UnlayeredActivity.class);
        intent.putExtra("LAYER_TYPE", type.ordinal());
        intent.putExtra("LAYER_TITLE", title);
        startActivity(intent);
    }
    /**
     * Target view for the next picked date or time, set by showDatePicker and showTimePicker and
     * read by datePicked and timePicked. Only one target is kept, so opening another picker
     * replaces it.
     */
    private TextView currentDateTextView = null;

    public void openGlossar(String id) {

        // When called from a layered or unlayered activity, that activity is finished first and
        // the glossary opens as a new layered activity. With an id, ITEM_ID and CLOSE_ON_BACK are
        // added; without one, the plain glossary opens.
        if (getActivity() instanceof LayeredActivity || getActivity() instanceof UnlayeredActivity) {
            getActivity().finish();
        }

        Intent intent = new Intent(getActivity(), LayeredActivity.class);
        intent.putExtra("LAYER_TYPE", LayeredActivity.LayerFragmentType.Glossary.ordinal());
        intent.putExtra("LAYER_TITLE", "Glossar");
        if (id != null) {
            intent.putExtra("ITEM_ID", id);
            intent.putExtra("CLOSE_ON_BACK", true);
        }
        startActivity(intent);
    }

    public void openFAQs(String id) {

        // Same pattern as openGlossar, with the FAQ layer type and the title "FAQs".
        if (getActivity() instanceof LayeredActivity || getActivity() instanceof UnlayeredActivity) {
            getActivity().finish();
        }

        Intent intent = new Intent(getActivity(), LayeredActivity.class);
        intent.putExtra("LAYER_TYPE", LayeredActivity.LayerFragmentType.Faq.ordinal());
        intent.putExtra("LAYER_TITLE", "FAQs");
        if (id != null) {
            intent.putExtra("ITEM_ID", id);
            intent.putExtra("CLOSE_ON_BACK", true);
        }
        startActivity(intent);
    }

    public void openHelp(String keyword) {
        Intent intent = new Intent(getActivity(), HelpActivity.class);
        if (keyword != null) {
            intent.putExtra("KEYWORD", keyword);
        }
        startActivity(intent);
    }

    /**
     * The default pattern writes day, month and four-digit year and ignores tv. datePicked and
     * timePicked both format through this, so a field filled by showDateTimePicker shows only the
     * date unless a subclass overrides it with time fields.
     */
    protected DateFormat getDateFormatterForField(TextView tv){
        return new SimpleDateFormat("dd.MM.yyyy");
    }

    /**
     * Called by DatePickerFragment; while the chain flag is set it opens the time picker for the
     * same field, seeded with the picked day, instead of writing text.
     */
    protected void datePicked(Date date){
        if(showTimePickerAfterDatePicker){
            showTimePicker(currentDateTextView, date);
        }
        else{
            if(currentDateTextView != null){
                currentDateTextView.setText(getDateFormatterForField(currentDateTextView).format(date));
            }
        }
    }

    /**
     * The flag reset and the target are stored before the dialog appears; a null date seeds the
     * picker with the current moment.
     */
    protected void showDatePicker(TextView tv, Date date){
        showTimePickerAfterDatePicker = false;
        currentDateTextView = tv;
        DatePickerFragment newFragment = DatePickerFragment.newInstance((date == null) ? new Date() : date);
        newFragment.baseFragment = this;
        newFragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * Called by TimePickerFragment; writes the full picked date through getDateFormatterForField,
     * and does nothing without a target.
     */
    protected void timePicked(Date date){
        if(currentDateTextView != null){
            currentDateTextView.setText(getDateFormatterForField(currentDateTextView).format(date));
        }
    }

    /**
     * Also reached from datePicked during a chained pick, where tv is the stored field and date
     * carries the freshly picked day.
     */
    protected void showTimePicker(TextView tv, Date date){
        showTimePickerAfterDatePicker = false;
        currentDateTextView = tv;
        TimePickerFragment newFragment = TimePickerFragment.newInstance((date == null) ? new Date() : date);
        newFragment.baseFragment = this;
        newFragment.show(getFragmentManager(), "timePicker");
    }

    /**
     * Order matters: showDatePicker resets the static flag to false, so it has to be set
     * afterwards. The dialog only reports after the user picks, by which time the flag is true.
     */
    protected void showDateTimePicker(TextView tv, Date date){
        showDatePicker(tv, date);
        showTimePickerAfterDatePicker = true;
    }

    /**
     * Button, EditText and other TextView subclasses get the typeface too; a nested ViewGroup is
     * only descended into when recursive is true. A null v does nothing.
     */
    protected void styleAllTextChildren(ViewGroup v, Typeface tf, boolean recursive){
        if(v != null){
            int nr = v.getChildCount();
            View child;
            for(int i=0; i<nr; i++){
                child = v.getChildAt(i);
                if(child instanceof TextView){
                    ((TextView)child).setTypeface(tf);
                }
                else if(child instanceof ViewGroup
                        && recursive){
                    styleAllTextChildren((ViewGroup)child, tf, true);
                }
            }
        }
    }

    /**
     * Only acts when some view in the activity has focus, since its window token is needed; with
     * no focused view the keyboard is left as it is.
     */
    protected void hideKeyboard(){
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * No-op on screens built without a title view.
     */
    public void setTitle(String title){
        if (mTitleView != null)
            mTitleView.setTitle(title);
    }

    /**
     * Drops every opening tag that starts with "<" plus tag, up to its first '>', and every
     * closing tag of that name after the first opening tag, keeping the text in between. For
     * example "x<a href='u'>y</a>z" with "a" splits into "x" and " href='u'>y</a>z", giving "x"
     * plus "yz", so "xyz". A part with no '>' is dropped entirely.
     */
    public static String cleanHTMLPartsFromTag(String str, String tag){
        StringBuilder res = new StringBuilder();
        String[] components = str.split("<" + tag);
        int idx = 0;
        int closeIndex;
        String tmp;
        for(String part : components){
            if(idx == 0){
                res.append(part);
            }
            else{
                closeIndex = part.indexOf(">");
                if(closeIndex >= 0){
                    tmp = part.substring(closeIndex + 1);
                    tmp = tmp.replaceAll("</"+tag+">", "");
                    res.append(tmp);
                }
            }
            idx ++;
        }
        return res.toString();
    }

    /**
     * Images are removed first, then link tags, so link text stays in the result while image
     * markup disappears.
     */
    public static String cleanHTMLFromLinksAndImages(String htmlStr){
        String res;

        res = cleanHTMLPartsFromTag(htmlStr, "img");
        res = cleanHTMLPartsFromTag(res, "a");

        return res;
    }

    /**
     * Chooses the intent by attachment count: null or empty sends text only with ACTION_SEND, one
     * Uri goes as a single EXTRA_STREAM, and two or more use ACTION_SEND_MULTIPLE with a Uri list.
     * The HTML text is turned into styled text by Html.fromHtml, and EXTRA_EMAIL is only added
     * when a recipient is given.
     */
    private void doShareTextAndFile(String text, String subject, ArrayList<Uri> paths, String recipient){
        boolean multipleAttachements = false;

        if (paths != null && paths.size() > 1)
            multipleAttachements = true;

        Intent intent = new Intent(multipleAttachements ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
        if(recipient != null){
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        }
        if (paths != null && paths.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, paths.get(0));
        }

        if (multipleAttachements) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (Uri file : paths) {
                uris.add(file);
            }

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // Always wrapped in a chooser, so the user picks the target app each time.
        startActivity(Intent.createChooser(intent, "Teilen mit:"));
    }

    /**
     * A null path leaves paths null, which shares the text without any attachment.
     */
    public void shareTextAndOneFile(String text, String subject, Uri path, String recipient) {
        ArrayList<Uri> paths = null;

        if (path != null){
            paths = new ArrayList<>();

            paths.add(path);
        }

        shareTextAndFile(text, subject, paths, recipient);
    }

    /**
     * The partner question only appears when no recipient was passed and the profile has a
     * non-blank getEmailDad value; choosing the partner logs a stats entry and sends to that
     * address, the other button keeps the original null recipient.
     */
    public void shareTextAndFile(final String text, final String subject, final ArrayList<Uri> paths, final String recipient) {
        String partnerEmail = null;
        if (ProfileProvider.loadProfile() != null){
            partnerEmail = ProfileProvider.loadProfile().getEmailDad();
        }

        if (recipient == null && ProfileProvider.loadProfile() != null && partnerEmail != null && partnerEmail.trim().length() > 0) {
            // Copied into a final local because the anonymous listener below can only capture
            // final variables.
            final String partnerEmailFinal = partnerEmail; //Needs to be final for listener
            UIHelper.confirm(
                    getActivity(),
                    "Teilen ...",
                    "Möchten Sie den Inhalt mit Ihrem Partner oder jemand anderem teilen?",
                    "Partner",
                    "jemand anderem",
                    new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            StatsWriter.writeStats(getActivity(), "share_with_dad", null);
                            doShareTextAndFile(text, subject, paths, partnerEmailFinal);
                        }
                    },
                    new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doShareTextAndFile(text, subject, paths, recipient);
                        }
                    }
            );
        } else {
            doShareTextAndFile(text, subject, paths, recipient);
        }
    }


    /*
     * Show the page arrows and fade them out after a delay
     */
    protected void animateArrows(final int pageNr, final int pageCount) {
        // Does nothing unless both arrows are assigned. With pageCount 3, pageNr 0 shows only the
        // right arrow, pageNr 2 only the left, and pageNr 1 both; a pageCount of 1 hides both.
        if (mLeftArrow != null && mRightArrow != null) {

            if (mFadeOutTimer != null) {
                mFadeOutTimer.cancel();
                mFadeOutTimer = null;
            }

            if (pageNr > 0) {
                mLeftArrow.setVisibility(View.VISIBLE);
            } else {
                mLeftArrow.setVisibility(View.INVISIBLE);
            }

            if (pageNr < pageCount - 1) {
                mRightArrow.setVisibility(View.VISIBLE);
            } else {
                mRightArrow.setVisibility(View.INVISIBLE);
            }

            // A java.util.Timer runs its task on its own background thread after 2500 ms, so the
            // view changes are posted to the UI thread. If the fragment has been detached by then,
            // getActivity() is null and the resulting exception is caught and ignored.
            mFadeOutTimer = new Timer();
            mFadeOutTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only arrows that were visible are faded, then both are set
                                // INVISIBLE so they stay hidden after the animation ends.
                                if (pageNr > 0) {
                                    mLeftArrow.startAnimation(mFadeOut);
                                }

                                if (pageNr < pageCount - 1) {
                                    mRightArrow.startAnimation(mFadeOut);
                                }
                                mLeftArrow.setVisibility(View.INVISIBLE);
                                mRightArrow.setVisibility(View.INVISIBLE);
                            }
                        });
                    } catch (Throwable throwable) {
                    }
                }

            }, 2500);
        }
    }

    /**
     * firstCode holds the first entry across the two dialogs; the second dialog compares its input
     * with it.
     */
    private String firstCode;
    private String secondCode;

    /**
     * The asked flag is stored here as well, so the first-time prompt in askForCodeProtection is
     * suppressed however this flow is reached. commit writes synchronously before the dialog
     * opens.
     */
    protected void askForFirstCodeEntry() {
        SharedPreferences pref = getActivity().getSharedPreferences("prefs",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("alreadyAskedForCodeProtection", true);
        editor.commit();

        final EditText codeInput = new EditText(getActivity());
        // The number keyboard and the length filter cap input at 4 characters, but fewer can still
        // be typed, so the button handler checks again. For example "123" has length 3 and leads
        // to an error alert that reopens this dialog.
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setHint("Code");
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(4);
        codeInput.setFilters(filterArray);
        new AlertDialog.Builder(getActivity())
                .setTitle("Code eingeben")
                .setMessage("Bitte legen Sie Ihren Code (4 Ziffern) fest.")
                .setView(codeInput)
                .setPositiveButton("Weiter", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        firstCode = codeInput.getText().toString();

                        // -1 marks a failed parse, since only a successful Integer.parseInt
                        // changes it; text that is not a number, such as "12a4", keeps -1 and
                        // fails the check.
                        int parsedCode = -1;
                        try {
                            parsedCode = Integer.parseInt(firstCode);
                        }catch (Exception e) {}
                        if (firstCode.length() == 4 && parsedCode != -1) {
                            askForSecondCodeEntry();
                        } else {
                            UIHelper.alert(getActivity(), "Fehler",
                                    "Bitte geben Sie einen exakt 4-stelligen Code bestehend aus Ziffern ein!", "Ok", new OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            askForFirstCodeEntry();
                                        }
                                    });
                        }
                    }
                })
                .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        codeSetUpCancelled();
                    }
                })
                .create()
                .show();
        // Margins are set after show(), once the dialog holds the EditText, giving it 20 pixels of
        // space on each side.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(20, 0, 20, 0);
        codeInput.setLayoutParams(layoutParams);
    }

    /**
     * A mismatch reopens only this second dialog and keeps firstCode. A match stores
     * CryptoHelper.calculateSha512(firstCode) under "code" in the "prefs" file, then confirms and
     * calls codeSetUpSuccesful. Cancelling calls codeSetUpCancelled.
     */
    protected void askForSecondCodeEntry() {
        final EditText codeInput = new EditText(getActivity());
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setHint("Code");
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(4);
        codeInput.setFilters(filterArray);
        new AlertDialog.Builder(getActivity())
                .setTitle("Code eingeben")
                .setMessage("Bitte wiederholen Sie Ihren Code.")
                .setView(codeInput)
                .setPositiveButton("Speichern", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        secondCode = codeInput.getText().toString();

                        SharedPreferences pref = getActivity().getSharedPreferences("prefs",Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();

                        if (secondCode != null && secondCode.equals(firstCode)) {
                            editor.putString("code", CryptoHelper.calculateSha512(firstCode));
                            editor.commit();
                            alert("Hinweis", "Ihr Code wurde erfolgreich eingerichtet. Merken Sie ihn sich gut.", "Ok",
                                    new OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            codeSetUpSuccesful();
                                        }
                                    });
                        } else {
                            alert("Fehler", "Bitte geben Sie zweimal den gleichen Code ein!", "Ok",
                                    new OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            askForSecondCodeEntry();
                                        }
                                    });
                        }
                    }
                })
                .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        codeSetUpCancelled();
                    }
                })
                .create()
                .show();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(20, 0, 20, 0);
        codeInput.setLayoutParams(layoutParams);
    }

    protected void gotoApp(final String packageName){
        Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            getActivity().startActivity(launchIntent);
            StatsWriter.writeStats(getActivity(), "gotoApp", "installed " + packageName);
        } else {
            UIHelper.confirm(getActivity(), "Hinweis", "Die App ist auf Ihrem Gerät nicht installiert. Wollen Sie die App aus dem App Store laden?",
                    "Ja", "Nein", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            StatsWriter.writeStats(getActivity(), "gotoApp", "store " + packageName);
                            try {
                                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                            } catch (ActivityNotFoundException anfe) {
                                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                            }
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            StatsWriter.writeStats(getActivity(), "gotoApp", "store unwanted " + packageName);
                        }
                    });
        }
    }

    /**
     * Hooks ending the code setup; the base versions open the profile, which completes the profile
     * menu entry that askForCodeProtection interrupted.
     */
    protected void codeSetUpSuccesful() {
        showProfile();
    }

    protected void codeSetUpCancelled() {
        showProfile();
    }

    /**
     * Unregisters both receivers while the fragment stays attached; onDetach then finds them null
     * and skips them, and they only return on the next onAttach.
     */
    public void willDisappear() {
        if (mSyncEndedBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(MainApplication.getAppContext())
                    .unregisterReceiver(mSyncEndedBroadcastReceiver);
            mSyncEndedBroadcastReceiver = null;
        }
        if (mProfileChildChangedReceiver != null) {
            LocalBroadcastManager.getInstance(MainApplication.getAppContext())
                    .unregisterReceiver(mProfileChildChangedReceiver);
            mProfileChildChangedReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reached by both code setup hooks and by the "later" answer in askForCode.
     */
    protected void showProfile() {
        showActivityWithLayeredFragmentType(LayeredActivity.LayerFragmentType.Profile, getString(R.string.profile_title));
    }

    /**
     * Returns true only while the persisted flag is unset, and it sets that flag before showing
     * anything, so even a dismissed dialog is not shown again; the caller then skips opening the
     * profile itself.
     */
    protected boolean askForCodeProtection() {
        boolean result = true;
        SharedPreferences prefs = getActivity().getSharedPreferences("prefs",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if(!prefs.getBoolean("alreadyAskedForCodeProtection", false)) {
            editor.putBoolean("alreadyAskedForCodeProtection", true);
            editor.commit();
            askForCode();
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Time dialog that combines the picked hour and minute with the date it was created with and
     * reports the result to baseFragment.timePicked.
     */
    @SuppressLint("ValidFragment")
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        /**
         * Not kept in the arguments, so a dialog the framework recreates has null here and
         * onTimeSet then does nothing.
         */
        public BaseFragment baseFragment;
        private Date initialDate;

        public static TimePickerFragment newInstance(Date date){
            TimePickerFragment fragment = new TimePickerFragment();
            Bundle args = new Bundle();
            // The date is stored under the key "id" as a Serializable; a null date is replaced by
            // the current moment in onCreate.
            args.putSerializable("id", date);

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            if (args != null) {
                initialDate = (Date)args.getSerializable("id");
            }

            if(initialDate == null){
                initialDate = new Date();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            c.setTime(initialDate);

            int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
            int minutes = c.get(Calendar.MINUTE);

            // The last argument selects the 24-hour display.
            return new TimePickerDialog(getActivity(), this, hourOfDay, minutes, true);
        }

        /**
         * Keeps the day and milliseconds of initialDate, sets seconds to 0. For example an initial
         * time of 08:15:42 and a pick of 14:30 give the same day at 14:30:00.
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if(baseFragment != null){
                Calendar c = Calendar.getInstance();
                c.setTime(initialDate);

                c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                c.set(Calendar.MINUTE, minute);
                c.set(Calendar.SECOND, 0);

                baseFragment.timePicked(c.getTime());
            }
        }
    }

    /**
     * Date dialog that reports the picked day, combined with a time of day chosen by the static
     * chain flag, to baseFragment.datePicked.
     */
    @SuppressLint("ValidFragment")
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        /**
         * Like TimePickerFragment's field, this is not in the arguments, so a recreated dialog
         * reports nothing.
         */
        public BaseFragment baseFragment;
        private Date initialDate;

        public static DatePickerFragment newInstance(Date date){
            DatePickerFragment fragment = new DatePickerFragment();
            Bundle args = new Bundle();
            args.putSerializable("id", date);

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            if (args != null) {
                initialDate = (Date)args.getSerializable("id");
            }

            if(initialDate == null){
                initialDate = new Date();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the initial date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            c.setTime(initialDate);
            int year = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, the same convention DatePickerDialog expects, so it is
            // passed on unchanged.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if(baseFragment != null){
                Calendar c = Calendar.getInstance();
                c.setTime(initialDate);
                // Without the chain the time is fixed at 10:00, with seconds and milliseconds left
                // from initialDate. With the chain only the day changes, so the following time
                // picker starts at initialDate's time of day.
                if(!showTimePickerAfterDatePicker){
                    c.set(year, monthOfYear, dayOfMonth, 10, 0);
                }
                else{
                    c.set(year, monthOfYear, dayOfMonth);
                }

                baseFragment.datePicked(c.getTime());
            }
        }

    }

    /**
     * "Create code" starts the first entry dialog; "maybe later" opens the profile directly.
     */
    protected void askForCode() {
        UIHelper.confirm(getActivity(), "Frage",
                "Möchten Sie Ihre App mit einem Code schützen? Sie werden dann bei jedem App-Start nach dem Code gefragt.\n\nSie können den Code jederzeit in den App-Einstellungen ändern oder deaktivieren.", "Code erstellen", "Vielleicht später",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        askForFirstCodeEntry();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showProfile();
                    }
                });
    }

    /**
     * Logs when the invitation is shown, accepted or declined; accepting opens a fixed survey
     * address with ACTION_VIEW. Dismissing the dialog without a button logs nothing more.
     */
    public void showSurvey() {
        StatsWriter.writeStats(getActivity(), "survey_invitation_show");

        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_title_survey))
                .setMessage(getString(R.string.dialog_text_survey))
                .setPositiveButton("Teilnehmen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.surveymonkey.de/r/umfrage_kind_essen"));
                        StatsWriter.writeStats(getActivity(), "survey_invitation_accept");

                        startActivity(browserIntent);
                    }
                })
                .setNegativeButton("Nicht teilnehmen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        StatsWriter.writeStats(getActivity(), "survey_invitation_deny");
                        System.out.println("CANCEL ");
                        // User cancelled the dialog
                    }
                })
                .create()
                .show();
    }
}
