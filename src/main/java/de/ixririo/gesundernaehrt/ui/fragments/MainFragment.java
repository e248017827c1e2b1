/*
 * Builds the home screen as a two-page ViewPager: page 0 shows links to two other apps, and page 1
 * shows a grid of published index entries, two per row, each opening a navigation list when
 * tapped. Creating the view wires the pager to the page indicator, leaves the unzip progress
 * visible only while DataManager reports unzipping, starts on page 1 and runs the first-start
 * dialog chain (hint, then statistics consent). onResume, once per fragment instance, compares the
 * stored week of year with the current one. updateReceived rebuilds the pager with a fresh adapter
 * so the grid re-reads the index, and both update callbacks hide the unzip indicators. Every flag
 * is kept in the private "prefs" SharedPreferences file.
 */
package de.ixririo.gesundernaehrt.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.datamanager.DataManager;
import de.ixririo.gesundernaehrt.model.IndexObject;
import de.ixririo.gesundernaehrt.model.ProfileProvider;
import de.ixririo.gesundernaehrt.ui.UIStyleHelper;
import de.ixririo.gesundernaehrt.ui.views.PageControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Home screen with a pager of content pages.
 * Use the {@link MainFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MainFragment extends BaseFragment {

    /**
     * Single-thread scheduled pool created together with each fragment instance.
     */
    private final ScheduledExecutorService scheduler
            = Executors.newScheduledThreadPool( 1 );
    /**
     * Makes the weekly check in onResume run only on the first resume of this instance, not on
     * every return to the fragment.
     */
    private boolean checkAppStart = true;
    /**
     * Root view of the inflated layout, kept so onResume can refresh the profile image without
     * inflating again.
     */
    View fragmentView;
    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    private PageControl mPageControl;

    /**
     * Unzip indicators may be absent from the layout, so every use checks them for null first.
     */
    private ProgressBar mProgressUnzip;
    private TextView mUnzipHint;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MainFragment.
     */
    public static MainFragment newInstance(int pType) {
        // The type value is passed through the arguments bundle under the key "type", so it
        // survives the framework recreating the fragment with the empty constructor.
        MainFragment fragment = new MainFragment();

        Bundle args = new Bundle();
        args.putInt("type", pType);
        fragment.setArguments(args);

        return fragment;
    }

    public MainFragment() {
        // Required empty public constructor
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
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_main, container, false);

        // generateStaticElements is given the root view before the pager is looked up, with all
        // three flags set to true.
        generateStaticElements(fragmentView, true, true, true);

        mPagerAdapter = new HomeViewPagerAdapter(this);
        mViewPager = (ViewPager) fragmentView.findViewById(R.id.mainPager);
        mViewPager.setAdapter(mPagerAdapter);
        // The adapter has only two pages, so a limit of 2 keeps both pages built and attached
        // while the user swipes between them.
        mViewPager.setOffscreenPageLimit(2);
        mPageControl = (PageControl) fragmentView.findViewById(R.id.pagecontrol);
        // The count matches HomeViewPagerAdapter.getCount, so the indicator shows one dot for each
        // page.
        mPageControl.setPageCount(2);

        mProgressUnzip = (ProgressBar) fragmentView.findViewById(R.id.unzipProgress);
        mUnzipHint = (TextView) fragmentView.findViewById(R.id.unzipHint);
        // When no unzip is running the indicators are hidden at once. Otherwise they stay visible
        // until updateReceived or updateFailed hides them.
        if (DataManager.getInstance().unzippingIsRunning == false) {
            if (mUnzipHint != null) {
                mUnzipHint.setVisibility(View.GONE);
            }

            if (mProgressUnzip != null) {
                mProgressUnzip.setVisibility(View.GONE);
            }
        }

        // Keeps the page indicator in step with the page that is currently selected, and passes
        // the position to updateBackground.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageSelected(int position) {
                updateBackground(position);
                mPageControl.setCurrentPage(position);

            }
            @Override public void onPageScrollStateChanged(int state) {}
        });

        // Opens on the grid page (position 1) instead of the links page at position 0.
        mViewPager.setCurrentItem(1);

        UIStyleHelper.setProfileImage(fragmentView, this);

        // Starts the dialog chain on every view creation. Each dialog checks its own stored flag,
        // so a dialog that was already handled is skipped.
        checkForDialogs();

        return fragmentView;
    }

    private void updateBackground(int position) {
    }


    @Override
    public void onResume() {
        super.onResume();

        // mTimeline is recalculated on every resume when it is set.
        if(mTimeline!=null) mTimeline.recalculate();

        // The flag is cleared before the preferences are read, so even if menuIconTouched leaves
        // this fragment, the check is not repeated on the next resume of the same instance.
        if(this.checkAppStart) {
            this.checkAppStart = false;

            // The same "prefs" file holds all the flags used in this fragment.
            SharedPreferences p = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = p.edit();
            Calendar c = new GregorianCalendar();
            // Only the week number is stored, without the year. A change from week 52 to week 1
            // therefore also counts as a new week.
            int week = c.get(Calendar.WEEK_OF_YEAR);
            // -1 means no start was recorded yet, so the very first launch stores the week without
            // opening anything.
            int lastStart = p.getInt("lastAppStart", -1);
            // on the first start in a new calendar week, open menu item 3
            if(lastStart > -1 && lastStart != week) {
                // Example: stored 41, current 42, birth date set gives menuIconTouched(3). With
                // stored 42 and current 42 nothing happens. Without a birth date, nothing happens
                // in any week.
                if(ProfileProvider.getBirthDate() != null) {
                    menuIconTouched(3);
                }
            }
            // The current week is written on every first resume, whether or not the menu item was
            // opened. commit writes synchronously.
            e.putInt("lastAppStart", week);
            e.commit();
        }

        // Refreshed on every resume so that changes made on other screens appear here.
        UIStyleHelper.setProfileImage(fragmentView, this);
    }

    @Override
    protected void updateReceived() {
        super.updateReceived();

        // The old adapter keeps the pages it has built. Setting a new adapter forces
        // instantiateItem to run again and read the index again. The position is saved first and
        // restored without animation so the user stays on the same page.
        if(mViewPager!=null) {
            int pos = mViewPager.getCurrentItem();
            mPagerAdapter = new HomeViewPagerAdapter(this);
            mViewPager.setAdapter(mPagerAdapter);
            mViewPager.invalidate();
            mViewPager.setCurrentItem(pos, false);
        }

        // An update ending means the unzip phase is over, so both indicators are hidden whether or
        // not they were visible.
        if (mUnzipHint != null) {
            mUnzipHint.setVisibility(View.GONE);
        }

        if (mProgressUnzip != null) {
            mProgressUnzip.setVisibility(View.GONE);
        }
    }

    @Override
    protected void updateFailed() {
        // Same hiding as in updateReceived, but the pager keeps its existing pages.
        super.updateFailed();

        if (mUnzipHint != null) {
            mUnzipHint.setVisibility(View.GONE);
        }

        if (mProgressUnzip != null) {
            mProgressUnzip.setVisibility(View.GONE);
        }
    }

    private void checkForDialogs(){
        // Only entry point of the consent chain. The statistics question is reached from here,
        // either directly or after the hint is confirmed.
        this.showNoDoctorReplacementHint();
    }

    /**
     * Zeigt beim ersten Appstart einen Hinweisdialog (kein Arztersatz) und fragt danach die Einwilligung zur Datenstatistik ab
     */
    private void showNoDoctorReplacementHint() {
        // The flag is stored before the dialog is shown. A hint that is dismissed without pressing
        // Ok is therefore never shown again, and the consent question then only follows on the
        // next view creation.
        final SharedPreferences p = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor e = p.edit();
        boolean alreadyShown = p.getBoolean("alreadyShownNoDoctorReplacementHint", false);
        if(alreadyShown==false) {
            e.putBoolean("alreadyShownNoDoctorReplacementHint",true);
            e.commit();

            // The consent question is chained to the Ok button, so the two dialogs never appear at
            // the same time.
            alert(getString(R.string.dialog_title_hint), getString(R.string.dialog_msg_doctor_replacement), "Ok", new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    askForStatisticsWriting();
                }
            });
        } else {
            askForStatisticsWriting();
        }
    }

    /**
     * Erfrag beim ersten Start die Einwilligung zur Datenstatistik
     */
    private void askForStatisticsWriting() {
        // Unlike the hint, this flag is only written when Ja or Nein is pressed. If the dialog is
        // dismissed in any other way, the question comes back on the next view creation.
        final SharedPreferences p = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor e = p.edit();
        boolean alreadyAsked = p.getBoolean("alreadyAskedForStatsWriting", false);
        if(alreadyAsked==false) {
            // Three buttons: neutral shows the full privacy text, positive stores consent and
            // negative stores refusal. The editor e is captured by the button callbacks and
            // committed there.
            new AlertDialog.Builder(getActivity())
                    .setTitle("Datenschutz")
                    .setMessage(getString(R.string.dialog_msg_privacy_and_statistics))
                    .setNeutralButton("Datenschutz-\nbestimmungen",new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pressing Ok on the privacy text calls this method again. The flag is
                            // still false at that point, so the consent dialog opens again and the
                            // user returns to the choice.
                            alert("Datenschutz", "Datenschutzerklärung\n" +
                                                    "(Stand: 19.10.2015)\n" +
                                                    "\n" +
                                                    "Die Berechtigungen der App wurden bereits im App Store und Google Play Store angezeigt und vom Nutzer als Voraussetzung für den Download und die Nutzung der App genehmigt.\n" +
                                                    "\n" +
                                                    "\n" +
                                                    "1. Anbieter der App und Kontakt\n" +
                                                    "\n" +
                                                    "Musterträger e.V.\n" +
                                                    "c/o Beispielklinik\n" +
                                                    "Musterweg 1\n" +
                                                    "12345 Musterstadt\n" +
                                                    "Telefon: 000 - 0000-00000\n" +
                                                    "Fax: 000 - 0000-00001\n" +
                                                    "E-Mail: kontakt@app.example\n" +
                                                    "\n" +
                                                    "\n" +
                                                    "2. Berechtigungen\n" +
                                                    "\n" +
                                                    "Bei der Installation haben Sie folgenden Berechtigungen zugestimmt:\n" +
                                                    "• Kalender: Zum Speichern von Terminen (iOS)\n" +
                                                    "• Kamera/Fotos: Zur Nutzung der Kamera und des Fototagebuch (iOS & Android)\n" +
                                                    "• Externe Speicherkarte (Lesen/Schreiben): Speichern von Inhalten (Android)\n" +
                                                    "• Internet: Zum Anschauen der Videos (iOS/Android)\n" +
                                                    "• Zugriff auf das Mikrofon (iOS/Android)\n" +
                                                    "\n" +
                                                    "\n" +
                                                    "3. Personenbezogene Daten\n" +
                                                    "\n" +
                                                    "Die vertrauliche Handhabung von persönlichen Daten nehmen wir sehr ernst. Die App speichert personenbezogene Daten im Profil und u.a. gesundheitliche Daten im Tagebuch. Das Tagebuch und das Profil sind verschlüsselt und werden ausschließlich auf dem jeweiligen Gerät gespeichert. Eine Nutzung durch andere Apps ist nicht möglich. Es findet demnach keine Erhebung personenbezogener Daten statt; auch werden die Daten im Tagebuch nicht an einen Server übertragen. Die eingegebenen Daten sind somit vor dem Zugriff Dritter geschützt. Es wird sichergestellt, dass keine personenbezogenen Daten über HTTP-GET-Parameter übertragen werden.\n" +
                                                    "Folgende Daten werden auf dem Gerät gespeichert:\n" +
                                                    "• Tagebuch (Gewicht, Aktivitäten, Notizen, Termine, Fotos, Sprachaufnahmen, Ernährungsdaten),\n" +
                                                    "• Erinnerungen,\n" +
                                                    "• Profildaten (Name des Kindes/der Kinder, Körpergröße und -gewicht, Name und Email des Vaters).\n" +
                                                    "\n" +
                                                    "\n" +
                                                    "4. Datenübertragung anonymisierter Nutzungsdaten\n" +
                                                    "\n" +
                                                    "Die App übermittelt anonymisierte statistische Nutzerdaten an die Server des Betreibers, um erfassen zu können, welche Inhalte und Funktionen stark und welche weniger stark genutzt werden. Diese Funktion dient der Verbesserung und der Weiterentwicklung der App. Die Daten sind dabei so anonymisiert, dass ein Rückschluss auf eine konkrete Einzelperson bzw. ein einzelnes Gerät nicht möglich ist. Diese Funktion kann vom Nutzer abgeschaltet werden. Dazu unter „Einstellungen“ den Punkt „Nutzerstatistiken an Server übermitteln“ deaktivieren. Es erfolgt eine Übertragung an folgenden Server: https://backend.app.example/.\n" +
                                                    "Unternehmen: Beispiel Software GmbH/Beispiel Hosting GmbH & Co. KG.\n" +
                                                    "\n" +
                                                    "\n" +
                                                    "5. Datenübertragung\n" +
                                                    "\n" +
                                                    "Die Datenerhebung erfolgt mittels des HyperText Transfer Protocol Secure (HTTPS), das Daten abhörsicher überträgt. Weiterhin wird im Rahmen von HTTPS eingesetzt: Perfect Forward Secrecy, TLS1.2.\n" +
                                                    "\n" +
                                                    "\n" +
                                                    "6. Schutz der auf dem Mobiltelefon gespeicherten Daten\n" +
                                                    "\n" +
                                                    "Der User kann den Zugriff auf die im Gerät gespeicherten Daten (z.B. Tagebuch, Profil, Erinnerungsfunktion) durch einen Code schützen. Wiederholt sei an dieser Stelle darauf hingewiesen, dass derartige Daten nicht auf die Server gelangen, sondern nur im Gerät gespeichert werden.\n" +
                                                    "\n" +
                                                    "\n" +
                                                    "7. Ansprechpartner und weitere Informationen\n" +
                                                    "\n" +
                                                    "Wenn Sie noch Fragen zum Datenschutz im Zusammenhang mit dieser App haben, können Sie sich gerne an uns wenden: kontakt@app.example"
                                    , "Ok", new OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            askForStatisticsWriting();
                                        }
                                    });
                        }
                    })
                    .setPositiveButton("Ja", new OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                             // Both keys are committed together, so writeStatistics is only
                             // meaningful once alreadyAskedForStatsWriting is true.
                             e.putBoolean("alreadyAskedForStatsWriting", true);
                             e.putBoolean("writeStatistics", true);
                             e.commit();
                     }
                    })
                    .setNegativeButton("Nein", new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A refusal also marks the question as asked, so it is not repeated.
                            // writeStatistics is then stored as false.
                            e.putBoolean("alreadyAskedForStatsWriting", true);
                            e.putBoolean("writeStatistics", false);
                            e.commit();
                        }
                    })
                    .create()
                    .show();
        }
    }

    private void askForSurvey(){
        final SharedPreferences p = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor e = p.edit();
        // Once-only guard: the flag is committed before showSurvey, so the survey is offered at
        // most once through this path, however the dialog ends.
        boolean alreadyAsked = p.getBoolean("alreadyAskedForaskForSurvey", false);
        if(alreadyAsked==false) {
            e.putBoolean("alreadyAskedForaskForSurvey",true);
            e.commit();

            showSurvey();
        }
    }

    @Override
    public void showSurvey(){
            // Shows the survey offer each time it is called, with no stored flag. Participating
            // opens the survey address through an ACTION_VIEW intent, and cancelling only prints
            // to standard output.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.dialog_title_survey))
                    .setMessage(getString(R.string.dialog_text_survey))
                    .setPositiveButton("Teilnehmen", new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.surveymonkey.de/r/umfrage_kind_essen"));
                            startActivity(browserIntent);
                        }
                    })
                    .setNegativeButton("Abbrechen", new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.out.println("CANCEL ");
                        }
                    })
                    .create()
                    .show();

    }

    /**
     * Inner class, so it uses the fragment's activity, resources and pager directly.
     * containingFragment is handed to showFragment when an item is opened.
     */
    public class HomeViewPagerAdapter extends PagerAdapter {
        MainFragment containingFragment;

        public HomeViewPagerAdapter(MainFragment containingFragment){
            this.containingFragment = containingFragment;
        }

        @Override
        public int getCount() {
            // Fixed two pages: position 0 is the links page and position 1 is the grid for time
            // range 0.
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view==object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Both layouts must contain hometitle_text, because the title styling below runs for
            // either page.
            ViewGroup view = null;
            if(position!=0) {
                view = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.view_home, null, false);

            } else {
                view = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.fragment_links, null, false);
            }

            TextView textView = (TextView) view.findViewById(R.id.hometitle_text);
            Typeface typeface = UIHelper.getSemiBoldTypeface();
            textView.setTypeface(typeface);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.home_title_font_size));
            textView.setTextColor(MainApplication.getAppContext().getResources().getColor(R.color.home_title_foreground));
            textView.setBackgroundColor(MainApplication.getAppContext().getResources().getColor(R.color.home_title_background));
            textView.setText(getTitle(position));

            // The page is attached to the container before the grid is filled. The rows are added
            // to the already attached view afterwards.
            container.addView(view);

            if(position!=0) {
                // Time-range index shown by this page: position 1 gives 0. The same offset is used
                // again in openItem.
                final int zeitraumIndex = position-1;

                LinearLayout scrollerContent = (LinearLayout) view.findViewById(R.id.home_scroll_content);
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int height = metrics.heightPixels;
                int width = metrics.widthPixels;
                // Image side is the smaller of a third and a half of the screen width and 80dp in
                // pixels. Example: a width of 720 gives 205.7. If 80dp converts to 240, the cast
                // gives 205.
                int circleImgSize = (int) Math.min((width / 3.5), CommonHelper.dipToPixels(getActivity(), 80));

                LinearLayout currentRowLayout = initRow();
                // If readIndex returns null, the grid stays empty and only the title is shown.
                List<IndexObject> index = DataManager.getInstance().readIndex();
                if (index != null) {
                    int i = 0;
                    for (final IndexObject item : index) {
                        if(item.isPublished()) {
                            // items with a time range are only shown on the pages of their time ranges
                            if (item.zeitraum == null || new ArrayList<>(Arrays.asList(item.zeitraum.split("#"))).contains(""+zeitraumIndex)) {
                                LinearLayout circleLayout = new LinearLayout(getActivity());
                                LinearLayout.LayoutParams lpInnerContent = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                circleLayout.setOrientation(LinearLayout.VERTICAL);
                                lpInnerContent.weight = 1;
                                circleLayout.setLayoutParams(lpInnerContent);

                                ImageView preview = new ImageView(getActivity());
                                String imgName = item.smallImg;
                                // The circle variant of the image is preferred whenever it is set.
                                // Otherwise smallImg is used.
                                if(item.smallImgCircle!=null) imgName = item.smallImgCircle;

                                // Entries with neither image are skipped completely. They get no
                                // cell and do not count toward i.
                                if (imgName != null) {
                                    // Every "data/" in the stored name is replaced by "/" before
                                    // it is appended to the data directory. Example:
                                    // "data/img/a.png" becomes "/img/a.png".
                                    imgName = FileHelper.getDataDirectory(getActivity()) + imgName.replaceAll("data/", "/");

                                    Bitmap bm = BitmapFactory.decodeFile(imgName);
                                    // A file that cannot be decoded still gets a cell: it shows
                                    // the accent colour as background and the failure is logged.
                                    if (bm != null) preview.setImageBitmap(bm);
                                    else {
                                        Log.d("MainFragment", "ERROR LOADING BITMAP! " + imgName);
                                        preview.setBackgroundColor(getResources().getColor(R.color.accent_color));
                                    }
                                    LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams(circleImgSize, circleImgSize);
                                    innerParams.gravity = Gravity.CENTER_HORIZONTAL;
                                    preview.setLayoutParams(innerParams);
                                    circleLayout.addView(preview);

                                    TextView itemLabel = new TextView(getActivity());
                                    LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    txtParams.gravity = Gravity.CENTER_HORIZONTAL;
                                    itemLabel.setGravity(Gravity.CENTER);
                                    itemLabel.setLayoutParams(txtParams);
                                    itemLabel.setTypeface(typeface);
                                    itemLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.home_circle_subtext_font_size));
                                    itemLabel.setTextColor(MainApplication.getAppContext().getResources().getColor(R.color.home_item_label));
                                    itemLabel.setText(item.names.toString());
                                    circleLayout.addView(itemLabel);

                                    currentRowLayout.addView(circleLayout);

                                    circleLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            openItem(item);
                                        }
                                    });

                                    // i counts only the cells actually added. Every second cell
                                    // completes a row, and a fresh row is started for the next
                                    // one.
                                    i++;
                                    if (i % 2 == 0) {
                                        scrollerContent.addView(currentRowLayout);
                                        currentRowLayout = initRow();
                                    }
                                }
                            }
                        }
                    }
                    // After the loop a row holds either zero cells or one. Example: 5 cells give
                    // two full rows plus one row with 1 child. With 4 cells the last row is empty
                    // and is not added.
                    if (currentRowLayout.getChildCount() > 0) {
                        // invisible spacer to fill the incomplete row
                        LinearLayout circleLayout = new LinearLayout(getActivity());
                        LinearLayout.LayoutParams lpInnerContent = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        circleLayout.setOrientation(LinearLayout.VERTICAL);
                        lpInnerContent.weight = 1;
                        circleLayout.setLayoutParams(lpInnerContent);
                        currentRowLayout.addView(circleLayout);

                        scrollerContent.addView(currentRowLayout);
                    }
                }
            } else {
                ImageView imgToApp1 = (ImageView) view.findViewById(R.id.app_logo_1);
                ImageView imgToApp2 = (ImageView) view.findViewById(R.id.app_logo_2);
                TextView txtApp1 = (TextView) view.findViewById(R.id.lbl_app_logo_1);
                TextView txtApp2 = (TextView) view.findViewById(R.id.lbl_app_logo_2);
                txtApp1.setTypeface(UIHelper.getSemiBoldTypeface());
                txtApp1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.home_circle_subtext_font_size));
                txtApp1.setTextColor(MainApplication.getAppContext().getResources().getColor(R.color.home_item_label));
                txtApp2.setTypeface(UIHelper.getSemiBoldTypeface());
                txtApp2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.home_circle_subtext_font_size));
                txtApp2.setTextColor(MainApplication.getAppContext().getResources().getColor(R.color.home_item_label));
                // Only the second logo is set in code. The first keeps whatever the links layout
                // defines.
                imgToApp2.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.logo_schwanger_app));

                // Each logo passes a fixed application id to gotoApp.
                imgToApp1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        gotoApp("com.uniqueconceptions.babysessen");
                    }
                });
                imgToApp2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        gotoApp("de.bayern.kern.schwangerundessen");
                    }
                });
            }

            return view;
        }

        private void openItem(IndexObject item) {
            // A group id is passed only when the entry's type equals "group". Otherwise it is
            // null. The time-range index is read from the pager at click time as position minus 1,
            // matching zeitraumIndex.
            ListNavigationFragment navFragment = ListNavigationFragment.newInstance((("group".equals(item.type))?item.groupId:null), item, mViewPager.getCurrentItem()-1);
            ((BaseActivity)getActivity()).showFragment(containingFragment, navFragment);
        }

        private LinearLayout initRow() {
            // Horizontal row at full width with a 20dp top margin, so rows are spaced apart. The
            // cells share its width through their weight of 1.
            LinearLayout currentRowLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            currentRowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowParams.setMargins(0, (int) CommonHelper.dipToPixels(getActivity(), 20), 0, 0);
            currentRowLayout.setLayoutParams(rowParams);

            return currentRowLayout;
        }

        private String getTitle(int position) {
            // Positions without a case get an empty title. Position 1 uses the title for time
            // range 0, in line with the position-1 offset used elsewhere.
            String title = "";
            switch (position) {
                case 0:
                    title = MainApplication.getAppContext().getResources().getString(R.string.home_title_links);
                    break;

                case 1:
                    title = MainApplication.getAppContext().getResources().getString(R.string.home_title_zeitraum_0);
                    break;

                case 2:
                    title = MainApplication.getAppContext().getResources().getString(R.string.home_title_zeitraum_1);
                    break;

                case 3:
                    title = MainApplication.getAppContext().getResources().getString(R.string.home_title_zeitraum_2);
                    break;
            }
            return title;
        }
    }
}
