/*
 * Shows one tip per week of the child's life in a WebView: onCreateView reads the tip list from
 * geschenke.json, works out from the profile's birth date how many tips have been reached by
 * today, and shows the newest of them. Those values end up in currentDay and initialDay, which
 * fillView, nextDay and prevDay share, so the user can page back to earlier tips but never past
 * today's. When the list can't be read, or the week of life is unknown or outside 52 to 157, a
 * dialog closes the activity instead. A hand image slides across once the layout is measured,
 * until endAnimation cancels it.
 */
package de.ixririo.gesundernaehrt.ui.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.Base64Helper;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.datamanager.DataManager;
import de.ixririo.gesundernaehrt.model.Geschenk;
import de.ixririo.gesundernaehrt.model.ProfileProvider;
import de.ixririo.gesundernaehrt.ui.LayeredActivity;
import de.ixririo.gesundernaehrt.ui.views.RubbingLayerView;
import de.ixririo.gesundernaehrt.ui.views.Timeline;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PresentFragment extends BaseFragment {
    private int forcedDay = -1;

    /**
     * 1-based position of the tip on screen; fillView shows entry currentDay - 1.
     */
    private int currentDay = -1;
    /**
     * Position of today's tip, fixed in onCreateView; nextDay never moves currentDay beyond it.
     */
    private int initialDay = -1;
    /**
     * Week of life on the current date; tips are shown only when it lies from 52 to 157.
     */
    private int startValue = -1;
    private WebView webView;

    List<Geschenk> mGeschenke = null;
    private Geschenk mCurrentGeschenk;
    View mBtnNext;
    View mBtnPrev;
    private RubbingLayerView rlv;

    /**
     * Returns a new instance of this fragment.
     */
    public static PresentFragment newInstance() {
        PresentFragment fragment = new PresentFragment();
        return fragment;
    }

    public PresentFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_present, container, false);
        webView = (WebView) fragmentView.findViewById(R.id.present_webview);
        rlv = (RubbingLayerView) fragmentView.findViewById(R.id.rubbingView);
        rlv.fragment =this;
        // Geschenke einlesen
        try {
            // Any read or parse failure is only logged and leaves mGeschenke null, which the check
            // below turns into the error dialog.
            String json = FileHelper.readDataFromFile(FileHelper.getDataDirectory(getActivity()) + "/geschenke.json", getActivity());
            Type collectionType = new TypeToken<List<Geschenk>>() {
            }.getType();
            mGeschenke = CommonHelper.getGson().fromJson(json, collectionType);
        } catch (Exception e) {
            Log.e("PRESENT FRAGMENT", "Error!", e);
        }


        // Setting an empty list keeps mGeschenke non-null for later calls while the dialog's OK
        // closes the activity.
        if (mGeschenke == null || mGeschenke.size() == 0) {
            alert("Hinweis", "Beim Laden der Tipps ist leider ein Fehler aufgetreten.", "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    getActivity().finish();
                }
            });
            mGeschenke = new ArrayList<>();
        } else {
            if(ProfileProvider.getBirthDate()!=null) {

                // Tag holen, der heute dran ist
                int currentWeek = Timeline.weekOfLife(new Date());

                startValue=currentWeek;

                // Counts the leading entries whose tag is at most the current week, stopping at
                // the first later one, which relies on the list being sorted by tag: with tags 52,
                // 53, 55, 60 and week 56 the loop stops at 60 with i = 3, so entry index 2 (tag
                // 55) is today's tip.
                int i=0;
                for (Geschenk g : mGeschenke) {
                    if (g.tag <= currentWeek) {
                    }
                    else {
                        break;
                    }
                    i++;
                }
                currentDay=i;
            }

            // Without a birth date this stays -1, but that case takes the dialog branch below and
            // never navigates.
            initialDay = currentDay;

            if(ProfileProvider.getBirthDate()==null || startValue<52 || startValue>157) {

                alert("Hinweis", "Bitte geben Sie im Profil den Geburtstag Ihres Kindes ein, um Tipps zu erhalten!", "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().finish();
                    }
                });

            } else {


                mBtnNext = fragmentView.findViewById(R.id.buttonNext);
                mBtnPrev = fragmentView.findViewById(R.id.buttonPrev);
                if(mGeschenke !=null && mGeschenke.size()>0) {
                    fillView(webView);
                }
                mBtnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nextDay();
                    }
                });
                mBtnPrev.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        prevDay();
                    }
                });

                mHandImage = (ImageView) fragmentView.findViewById(R.id.hand);
                // View widths are zero until layout has run, so the animation is built here; the
                // listener removes itself first so it fires only once.
                fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        fragmentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // Slides the hand from its start to the WebView's width minus half the
                        // hand's width, back and forth every 800 ms.
                        animate = new TranslateAnimation(0,
                                webView.getWidth() - mHandImage.getWidth() / 2, 0, 0);
                        animate.setDuration(800);
                        mHandImage.startAnimation(animate);
                        animate.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // With an infinite repeat count this runs only when the animation
                                // is stopped, as by endAnimation, and then hides the hand for
                                // good.
                                mHandImage.setAlpha(0);
                                mHandImage.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        animate.setRepeatMode(TranslateAnimation.REVERSE);
                        animate.setRepeatCount(TranslateAnimation.INFINITE);
                    }
                });
                StatsWriter.writeStats(getActivity(), "view_present_of_the_day");
            }
        }
        return fragmentView;
    }

    TranslateAnimation animate;


    /**
     * Sets which arrows are visible and shows the tip at currentDay; any exception, including an
     * index outside the list, is logged and closes the activity.
     */
    protected void fillView(WebView webView) {
        try {
            // Steuern der Vor-/Zurück-Buttons
            if(currentDay>=initialDay) {
                mBtnNext.setVisibility(View.INVISIBLE);
            } else {
                mBtnNext.setVisibility(View.VISIBLE);
            }
            if(currentDay>1) {
                mBtnPrev.setVisibility(View.VISIBLE);
            } else {
                mBtnPrev.setVisibility(View.INVISIBLE);
            }

            // Turns the 1-based position into a list index: currentDay 3 gives index 2.
            int idx=currentDay-1;
            System.out.println(mGeschenke.size());
            if(idx>mGeschenke.size()) {
                idx=mGeschenke.size()-1;
            }
            fillTipView(idx);
        } catch (Exception e) {
            Log.e("PRESENT FRAGMENT", "Error!", e);
            getActivity().finish();
        }
    }

    /**
     * Can be called before the layout listener has built the animation, hence the null check.
     */
    public void endAnimation() {
        if(animate!=null) {
            animate.cancel();
        }
    }

    private ImageView mHandImage;

    /**
     * Sets the title from the tip's week, loads its stored content by id, and shows it inside the
     * HTML template; if the content or the template can't be loaded, the WebView keeps what it
     * showed before.
     */
    public void fillTipView(int idx) {

        mCurrentGeschenk = mGeschenke.get(idx);
        if (mCurrentGeschenk != null) {
            ((LayeredActivity) getActivity()).updateTitle("Tipp zur " + mCurrentGeschenk.tag + ". Woche");
            String contentString = DataManager.loadCompleteContentString(getActivity(), mCurrentGeschenk.id, "inhalt");

            if (contentString != null) {

                // Default-Template laden
                String template = null;

                try {
                    template = FileHelper.loadTextFile(getActivity().getAssets().open("templates/content_template.html"));
                } catch (Exception e) {
                    Log.e("SubPageFragment", "Error opening content template!", e);
                }

                if (contentString != null && template != null) {
                    // Hochgeladenen Inhalt in Template einbetten
                    contentString = Base64Helper.decodeBase64(contentString);

                    contentString = template.replace("##CONTENT##", contentString);

                    // Im WebView anzeigen
                    webView.setBackgroundColor(Color.TRANSPARENT);
                    webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                    webView.setWebViewClient(getDefaultWebViewClient());
                    // The asset base URL lets relative links in the template and content load
                    // files from the app's assets.
                    webView.loadDataWithBaseURL("file:///android_asset/", contentString, "text/html", "utf-8", null);
                }
            }
        }
    }

    /**
     * Moves one tip forward only while below today's tip and within the list.
     */
    public void nextDay() {
        if (currentDay < initialDay && currentDay < mGeschenke.size()) {
            currentDay++;
            fillView(webView);
        }
    }

    /**
     * Moves one tip back but never below the first.
     */
    public void prevDay() {
        if (currentDay > 1) {
            currentDay--;
            fillView(webView);
        }
    }
}
