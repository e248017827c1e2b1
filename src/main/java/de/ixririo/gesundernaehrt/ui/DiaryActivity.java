package de.ixririo.gesundernaehrt.ui;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.model.DevelopmentStep;
import de.ixririo.gesundernaehrt.model.Profile;
import de.ixririo.gesundernaehrt.model.ProfileProvider;
import de.ixririo.gesundernaehrt.model.diary.DiaryLaneModel;
import de.ixririo.gesundernaehrt.ui.fragments.diary.ActivityManagerFragment;
import de.ixririo.gesundernaehrt.ui.fragments.diary.AppointmentsFragment;
import de.ixririo.gesundernaehrt.ui.fragments.diary.CommentsFragment;
import de.ixririo.gesundernaehrt.ui.fragments.diary.DiaryExportFragment;
import de.ixririo.gesundernaehrt.ui.fragments.diary.FoodManagerResultsFragment;
import de.ixririo.gesundernaehrt.ui.fragments.diary.PhotoDiaryFragment;
import de.ixririo.gesundernaehrt.ui.fragments.diary.VoiceMemoFragment;
import de.ixririo.gesundernaehrt.ui.fragments.diary.WeightManagerFragment;
import de.ixririo.gesundernaehrt.ui.views.DaysView;
import de.ixririo.gesundernaehrt.ui.views.Timeline;
import de.ixririo.gesundernaehrt.ui.views.TitleView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Week view of the diary: day circles, one lane per entry type, a bottom info area for the current
 * week of life, and an overlay layer holding one fragment per lane.
 */
public class DiaryActivity extends Activity {

    /**
     * The fragment currently added to the layer; null when the layer holds none.
     */
    BaseFragment diaryLayerFragment;

    /**
     * The timeline at the top.
     */
    Timeline mTimeLine;

    /**
     * The DaysView at the top showing the day circles.
     */
    DaysView dayCirclesView;

    /**
     * The "Diary Lanes" diagram in the middle of the screen.
     */
    DaysView daysView;

    TitleView mTitleView;

    /**
     * The overlay that gets shown on top of the screen while a layer is open.
     */
    View layerBackgroundView;

    /**
     * The wrapper containing the inner layer elements.
     */
    View layerContentWrapper;

    TextView layerHeaderLabel;

    /**
     * The list of all possible Diary lanes, in the order in which they should be displayed.
     */
    static List<DiaryLaneModel> allLanes;

    /**
     * Whether the appointments layer currently shows its details; the back button then hides them.
     */
    public boolean appointmentDetailIsVisible = false;

    /**
     * The lane that is shown in the layer. Is null if the layer isn't shown currently.
     */
    DiaryLaneModel currentOpenLane;

    /**
     * All this applies to the image + text on the bottom bar.
     */
    ImageView mBottomImage;
    TextView mBottomImageText;
    View mBottomImageWrapper;
    String mBottomImageLink;

    protected ImageView mLeftArrow;
    protected ImageView mRightArrow;
    protected Timer mFadeOutTimer = null;
    private Animation mFadeOut = null;

    static {
        // Create a list of all possible Diary lanes, in the order in which they should be displayed.
        allLanes = new ArrayList<>();
        // Runs once when the class loads and decodes through MainApplication's context, which must
        // already exist. The position in this list is the lane number that DaysView reports and
        // showLayer expects.
        allLanes.add(new DiaryLaneModel(DiaryLaneModel.DiaryItemType.Weight, BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(), R.drawable.weight)));
        allLanes.add(new DiaryLaneModel(DiaryLaneModel.DiaryItemType.Comment, BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(), R.drawable.comment)));
        allLanes.add(new DiaryLaneModel(DiaryLaneModel.DiaryItemType.Photo, BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(), R.drawable.photo)));
        allLanes.add(new DiaryLaneModel(DiaryLaneModel.DiaryItemType.Voice, BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(), R.drawable.voice)));
        allLanes.add(new DiaryLaneModel(DiaryLaneModel.DiaryItemType.Appointment, BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(), R.drawable.appointment)));
        allLanes.add(new DiaryLaneModel(DiaryLaneModel.DiaryItemType.Food, BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(), R.drawable.food)));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diary);

        // Main Title View
        LinearLayout view = (LinearLayout) findViewById(R.id.mainTitle);
        if (view != null) {
            mTitleView = new TitleView(view, this);
        }

        // Timeline View
        LinearLayout timeLineView = (LinearLayout) findViewById(R.id.timeline);
        mTimeLine = new Timeline(this, timeLineView, null);

        // Top DaysView instance
        dayCirclesView = (DaysView) findViewById(R.id.dayCircles);
        dayCirclesView.mode = DaysView.DayViewMode.DayCircles;

        // Main Diary Chart DaysView instance.
        daysView = (DaysView) findViewById(R.id.dayLanes);
        daysView.mode = DaysView.DayViewMode.DiaryLanes;
        // Shares the static list itself, so lane numbers from the touch callback index allLanes
        // directly.
        daysView.diaryLanes = allLanes;

        // The "add entries" layer that opens when a diary lane is tapped. The following code handles that opening &
        // closing.
        layerBackgroundView = findViewById(R.id.diary_layer_background);
        layerContentWrapper = findViewById(R.id.diary_layer_content);
        layerHeaderLabel = (TextView) findViewById(R.id.diary_layer_title);
        layerHeaderLabel.setTypeface(UIHelper.getRegularTypeface());
        layerBackgroundView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeLayer();
            }
        });

        // Go back to the Monday of the current week.
        GregorianCalendar c = new GregorianCalendar();
        c.setTime(new Date());

        // Walks back at most six days, e.g. three steps from a Thursday; the time of day stays as
        // it was.
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            c.add(GregorianCalendar.DAY_OF_YEAR, -1);
        }

        // Both views must start on the same date; switchWeek moves them together.
        dayCirclesView.firstDate = c.getTime();
        daysView.firstDate = c.getTime();
        daysView.callback = new DaysView.TouchCallBack() {

                @Override
                public void laneTouched(int lane, int day) {
					showLayer(lane, day);
				}

                @Override
                public void swipeLeftDetected() {
                    // Swiping left shows the next week, swiping right the previous one.
                    switchWeek(1);
                }

                @Override
                public void swipeRightDetected() {
                    switchWeek(-1);
                }
        };

        // Bottom "Info" area. Contains an image and a text.
        mBottomImageWrapper = findViewById(R.id.bottomImageWrapper);
        mBottomImage = (ImageView) findViewById(R.id.bottomImage);
        mBottomImageText = (TextView) findViewById(R.id.bottomImageText);
        mBottomImageText.setTypeface(UIHelper.getBoldTypeface());
        // Must run after daysView.firstDate is set, since the week of life is derived from it.
        updateBottomImage();
        // If the user has clicked on the bottom area, we want to open the linked page.
        mBottomImageWrapper.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A null or blank link makes the tap do nothing; otherwise the activity finishes
                // after sending the broadcast.
                if(mBottomImageLink!=null && mBottomImageLink.trim().length()>0) {
                    CommonHelper.sendBroadcast(DiaryActivity.this,"openPage",mBottomImageLink);
                    finish();
                }
            }

        });

        // Swipe Arrows
        mFadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        mLeftArrow = (ImageView) findViewById(R.id.swipeArrowLeft);
        mRightArrow = (ImageView) findViewById(R.id.swipeArrowRight);
        mLeftArrow.setVisibility(View.INVISIBLE);
        mRightArrow.setVisibility(View.INVISIBLE);
        // Page 1 of 10 satisfies both 1 > 0 and 1 < 9, so both arrows show before fading.
        animateArrows(1, 10);

        if(getIntent().hasExtra("initialLayer")) {
            // The extra holds a DiaryItemType ordinal, not a lane number; it is mapped to the lane
            // position below. A negative value, or an ordinal with no lane, opens nothing.
            int itemTypeOrdinal = getIntent().getIntExtra("initialLayer", -1);
            if(itemTypeOrdinal>=0) {
                int lane = -1;
                int i = 0;
                for (DiaryLaneModel dml : allLanes) {
                    if(dml.type.ordinal()==itemTypeOrdinal) {
                        lane = i;
                        break;
                    }
                    i++;
                }
                if(lane>-1) {
                    showLayer(lane, 0);
                }
            }
        }

        StatsWriter.writeStats(this, "view_diary");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_diary, menu);
        return true;
    }

    /**
     * Called by the OS if an item of the options menu (in the action bar) has been selected.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to  proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will automatically handle clicks on the Home/Up button, so long as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the OS if the user pushes the device's hardware back button.
     */
    @Override
    public void onBackPressed() {
        // If there's no layer to be closed currently (the export layer has no lane), just do normal
        // handling.
        if (currentOpenLane == null && diaryLayerFragment == null) {
            // When a lane is open and appointmentDetailIsVisible is set, diaryLayerFragment must
            // be an AppointmentsFragment, or the cast below fails.
            super.onBackPressed();
        } else {
            // If the appointment details are shown, hide them.
            if (appointmentDetailIsVisible) {
			((AppointmentsFragment) diaryLayerFragment).hideDetails();
            } else {
                // Otherwise, close the layer.
                closeLayer();
            }
        }
    }

    /**
     * Show one of the layers that's displayed if a chart is clicked. Also creates and shows the fragment that's shown
     * in each layer.
     *
     * @param position Number of the diary lane (starting with zero for the upper lane)
     */
    private void showLayer(int position, int day) {
        // Positions outside allLanes are ignored and leave the layer closed.
        if(position>=0 && position<allLanes.size()) {
            currentOpenLane = allLanes.get(position);

            if (currentOpenLane.type == DiaryLaneModel.DiaryItemType.Weight) {
                layerHeaderLabel.setText("Gewichts-Check");
                diaryLayerFragment = WeightManagerFragment.newInstance();
            } else if (currentOpenLane.type == DiaryLaneModel.DiaryItemType.Activity) {
                layerHeaderLabel.setText("Bewegungs-Check");
                diaryLayerFragment = ActivityManagerFragment.newInstance();
            } else if (currentOpenLane.type == DiaryLaneModel.DiaryItemType.Appointment) {
                layerHeaderLabel.setText("Termine");
                diaryLayerFragment = AppointmentsFragment.newInstance();
            } else if (currentOpenLane.type == DiaryLaneModel.DiaryItemType.Food) {
                layerHeaderLabel.setText("Ernährungs-Check");
                diaryLayerFragment = FoodManagerResultsFragment.newInstance();
            } else if (currentOpenLane.type == DiaryLaneModel.DiaryItemType.Photo) {
                layerHeaderLabel.setText("Fototagebuch");
                diaryLayerFragment = PhotoDiaryFragment.newInstance();
            } else if (currentOpenLane.type == DiaryLaneModel.DiaryItemType.Comment) {
                layerHeaderLabel.setText("Notizen");
                diaryLayerFragment = CommentsFragment.newInstance();
            } else if (currentOpenLane.type == DiaryLaneModel.DiaryItemType.Voice) {
                layerHeaderLabel.setText("Sprachaufzeichnungen");
                diaryLayerFragment = VoiceMemoFragment.newInstance();
            } else {
                // A type without a fragment still opens an empty layer and sets currentOpenLane,
                // so back or a background tap closes it.
                layerHeaderLabel.setText("???");
                diaryLayerFragment = null;
            }

            // The fragment is added, not replaced, so closeLayer must remove it before another
            // lane opens.
            if (diaryLayerFragment != null) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.diary_layer_content, diaryLayerFragment);
                ft.commit();
            }

            layerBackgroundView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Close the layer that gets shown if a chart is clicked. Also removes all fragments from the layer and closes it.
     */
    public void closeLayer() {
        layerBackgroundView.setVisibility(View.GONE);
        currentOpenLane = null;
        if (diaryLayerFragment != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(diaryLayerFragment);
            ft.commit();
        }
        // A delta of 0 keeps the dates but redraws both views and the bottom image.
        switchWeek(0);
        diaryLayerFragment = null;
    }

    /**
     * "Catches" touches on certain layer elements (dark background) in order to prevent these touches from being
     * piped through to the fragment contained in the layer itself.
     */
    public void catchTouches(View v) {
    }

    private void updateBottomImage() {
        // Hidden first, so every early return leaves the area hidden instead of showing the
        // previous week's step.
        mBottomImageWrapper.setVisibility(View.INVISIBLE);
        Profile p = ProfileProvider.loadProfile();
        if(p==null || p.getBirthDate()==null) {
            return;
        }
        String filename = FileHelper.getDataDirectory(this)+"/entwicklungen.json";
        String json = FileHelper.readDataFromFile(filename, this);
        if(json==null) {
            return;
        }

        Type collectionType = new TypeToken<List<DevelopmentStep>>() {
        }.getType();
        List<DevelopmentStep> devSteps = CommonHelper.getGson().fromJson(json, collectionType);

        int week = 0;
        if(mTimeLine!=null && mTimeLine.mTimeLineView!=null) {
            // Week of life of the shown week's first day; stays 0 when the timeline view is
            // missing.
            week = Timeline.weekOfLife(daysView.firstDate);
        }

        DevelopmentStep matchingDevStep = null;
        String imgPath = null;
        for(DevelopmentStep devStep : devSteps) {
            // Parsing "woche": "12-20" gives weeks 12 to 20, "12" gives 12 to 9999, and text that
            // fails to parse keeps the defaults, 0 to 9999.
            int wocheVon = 0;
            int wocheBis = 9999;
            try {
                String[] wocheArray = devStep.woche.split("-");
                if(wocheArray.length>0) {
				wocheVon = Integer.parseInt(wocheArray[0].trim());
                    if(wocheArray.length>1) {
                        wocheBis = Integer.parseInt(wocheArray[1].trim());
                    }
                }
            } catch(Exception e) {
                // Ignore.
            }
            boolean matches = false;
            if(wocheVon<=week && wocheBis>=week) {
                matches = true;
            } else if(wocheVon>week) {
                // Assumes steps are sorted by start week: the first one starting after the current
                // week ends the search. Among matches, the last one wins.
                break;
            }
            if(matches) {
                matchingDevStep = devStep;
                if(devStep.smallImg!=null) {
                    imgPath = devStep.smallImg;
                }
                // smallImgCircle overrides smallImg. imgPath is not reset per step, so a later
                // match without an image keeps an earlier match's path.
                if(devStep.smallImgCircle!=null) {
                    imgPath = devStep.smallImgCircle;
                }
            }
        }

        if(matchingDevStep!=null) {
            mBottomImageWrapper.setVisibility(View.VISIBLE);
            if(imgPath!=null) {
                // Maps a server path such as "data/img/a.png" to "<data folder>/img/a.png"; every
                // "data/" in the path is replaced.
                imgPath = FileHelper.getDataDirectory(this) + imgPath.replaceAll("data/", "/");
                Bitmap bm = BitmapFactory.decodeFile(imgPath);
                if(bm!=null) {
                    mBottomImage.setImageBitmap(bm);
                } else {
                    Log.d("DiaryActivity", "ERROR LOADING BITMAP! "+imgPath);
                }
            }
            String text = matchingDevStep.text;
            // "[Baby]" in the text becomes the profile name, or "Das Baby" when the name is null
            // or blank.
            text = text.replaceAll("\\[Baby\\]",(p.getName()!=null&&p.getName().trim().length()>0)?p.getName():"Das Baby");
            mBottomImageText.setText(text);
            // May be null; the click handler then ignores taps.
            mBottomImageLink = matchingDevStep.link;
        }
    }

    /**
     * Switch to the next or previous week
     * @param deltaWeek number of weeks to move; 0 just refreshes the view.
     */
    private void switchWeek(int deltaWeek) {
        // Page 1 of 3 shows both arrows again before they fade.
        animateArrows(1, 3);
        Date d = daysView.firstDate;
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(d);
        // add() carries across month and year ends, so weeks keep stepping in seven-day units.
        gc.add(GregorianCalendar.DAY_OF_YEAR, deltaWeek * 7);
        d = gc.getTime();
        daysView.firstDate = d;
        dayCirclesView.firstDate = d;

        Timeline.TimeLineConfig c = Timeline.calculateTimeLineConfig(d);
        // Without a config (all zero without a birth date), the timeline keeps its previous center
        // number.
        if (c != null && c.numberAtCenter > 0) {
            mTimeLine.setNumberAtCenter(c.numberAtCenter);
        }

        dayCirclesView.invalidate();
        daysView.invalidate();

        updateBottomImage();
    }

    public void showFullscreen(View sender) {
        Intent intent = new Intent(this, DiaryActivityLandscape.class);
        StatsWriter.writeStats(this, "view_fullscreen_chart");
        startActivity(intent);
    }


    /**
     * Launch a screen that allows the user to export parts of his diary.
     * @param sender the view that has triggered invoking this method
     */
    public void export(View sender) {
        layerHeaderLabel.setText("Tagebuch exportieren");
        diaryLayerFragment = DiaryExportFragment.newInstance();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.diary_layer_content, diaryLayerFragment);
        ft.commit();

        // Uses the same layer as the lanes; a background tap closes it through closeLayer.
        layerBackgroundView.setVisibility(View.VISIBLE);
    }

    /**
     * Animate arrows at start of the page. Will fade out after 500ms
     * @param pageNr The current page
     * @param pageCount The amount of pages
     */
    protected void animateArrows(final int pageNr, final int pageCount) {
        // Does nothing until onCreate has looked up the arrow views.
        if (mLeftArrow == null || mRightArrow == null) return;

        // stop timer before anything happens
        if (mFadeOutTimer != null) {
            // Cancels a pending fade so it cannot hide the arrows shown by this call too early.
            mFadeOutTimer.cancel();
            mFadeOutTimer = null;
        }

        if (pageNr > 0)
            mLeftArrow.setVisibility(View.VISIBLE);
        else
            mLeftArrow.setVisibility(View.INVISIBLE);

        // The right arrow shows only when a later page exists, e.g. page 1 of 3, since 1 < 2.
        if (pageNr < (pageCount - 1))
            mRightArrow.setVisibility(View.VISIBLE);
        else
            mRightArrow.setVisibility(View.INVISIBLE);

        // fade out after some time
        mFadeOutTimer = new Timer();
        // Timer runs its task on a background thread after 500 ms, so the view changes go through
        // runOnUiThread.
        mFadeOutTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (pageNr > 0)
                                    mLeftArrow.startAnimation(mFadeOut);
                                if (pageNr < (pageCount - 1))
                                    mRightArrow.startAnimation(mFadeOut);
                                mLeftArrow.setVisibility(View.INVISIBLE);
                                mRightArrow.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }, 500);
    }

    @Override
    protected void onDestroy() {
        // A fade still pending must not run on the closed screen.
        if (mFadeOutTimer != null) {
            mFadeOutTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Results only reach PhotoDiaryFragment while it is the open layer, and only the first
        // grant result is checked. The codes must match those its requests use: 6 and 7 lead to
        // picking an image, while 15, 178 and 188 lead to taking one.
        if (diaryLayerFragment!=null && diaryLayerFragment instanceof PhotoDiaryFragment) {
            switch(requestCode) {
                case 6:
                case 7:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        ((PhotoDiaryFragment) diaryLayerFragment).pickImage();
                    }
                    break;
                case 15:
                case 178:
                case 188:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        ((PhotoDiaryFragment) diaryLayerFragment).takeImage(null);
                    }
                    break;
            }
        }
    }


}
