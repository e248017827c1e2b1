/*
 * Lets the user record, edit, delete and share diary entries of physical activity (date, duration
 * in minutes, description) and shows today's minutes against a 30-minute bar. onCreateView
 * inflates the layout, wires the buttons, list and inputs, and loads all stored entries into the
 * list. Tapping a row makes it currentActivityItem, and updateFields copies it into the inputs; a
 * null currentActivityItem means a new entry is being composed. Save and delete go through
 * DiaryItemProvider, then rebuild the list, clear the selection and redraw the bar, in that order.
 * Each view, save and delete sends an event with the current entry count to StatsWriter.
 */
package de.ixririo.gesundernaehrt.ui.fragments.diary;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.model.diary.ActivityItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ActivityManagerFragment#newInstance} factory method to
 * create an instance of this fragment.
 * 
 */
public class ActivityManagerFragment extends BaseFragment
{
    TextView mLblCurrentActivityLevel;
    RelativeLayout mActivityBarCurr;
    RelativeLayout mActivityBarTrack;
    EditText mTxtDate;
    EditText mTxtDuration;
    EditText mTxtDescription;
    ListView mListView;
    /**
     * Entry being edited, or null when the inputs describe a new entry; Save writes into this
     * object when it is set and delete removes it.
     */
    ActivityItem currentActivityItem;
    /**
     * Width of the bar track in pixels; it stays 0 until the first layout pass, so any bar drawn
     * before that has width 0.
     */
    float mActivityBarTrackWidth = 0;
    /**
     * Date that Save will use; it starts as now, is replaced by a picked date or a selected
     * entry's date, and becomes null after updateFields clears the inputs.
     */
    Date chosenDate = new Date();
    /**
     * Duration taken from the selected entry, or -1 after clearing; Save overwrites it by parsing
     * the duration field.
     */
    int chosenDuration;

    /**
     * Creates the fragment without an arguments bundle.
     */
    public static ActivityManagerFragment newInstance()
    {
        ActivityManagerFragment fragment = new ActivityManagerFragment();
        return fragment;
    }

    public ActivityManagerFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
        }
    }

    /**
     * Keeps the date passed in as the one Save will store, then moves focus to the duration field
     * so input continues there.
     */
    @Override
    protected void datePicked(Date date)
    {
        super.datePicked(date);
        this.chosenDate = date;
        mTxtDuration.requestFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        ViewGroup fragmentView = (ViewGroup) inflater.inflate(
                R.layout.fragment_diary_activitymanager, container, false);
        // Applies the regular typeface to every text view in the inflated layout.
        Typeface typeface = UIHelper.getRegularTypeface();
        this.styleAllTextChildren(fragmentView, typeface, true);

        mLblCurrentActivityLevel = (TextView) fragmentView
                .findViewById(R.id.lblActivityBarCurr);
        mActivityBarCurr = (RelativeLayout) fragmentView
                .findViewById(R.id.layoutDailyActivityBarCurr);
        mActivityBarTrack = (RelativeLayout) fragmentView
                .findViewById(R.id.layoutDailyActivityBarTrack);
        // The track's width is only known after layout, so this listener reads it, redraws the bar
        // with the real width and then removes itself so it runs only once.
        mActivityBarTrack.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        mActivityBarTrackWidth = mActivityBarTrack.getWidth();
                        updateActivityProgressBar();
                        // Before Jelly Bean the removal method has the older name
                        // removeGlobalOnLayoutListener; later levels use
                        // removeOnGlobalLayoutListener.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        {
                            mActivityBarTrack.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        }
                        else
                        {
                            mActivityBarTrack.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }
                    }
                });

        mTxtDate = (EditText) fragmentView.findViewById(R.id.txtDate);
        mTxtDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the date picker for the date field, starting from chosenDate.
                showDatePicker(mTxtDate, chosenDate);
            }
        });

        mTxtDuration = (EditText) fragmentView.findViewById(R.id.txtDuration);
        mTxtDescription = (EditText) fragmentView
                .findViewById(R.id.txtDescription);
        mTxtDescription.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Returning true on an Enter key-down only hides the keyboard and marks the key as
                // consumed; other keys and key-up events return false and keep their default
                // handling.
                boolean handled = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    hideKeyboard();
                    handled = true;
                }
                return handled;
            }
        });
        LinearLayout listViewHeader = (LinearLayout) fragmentView
                .findViewById(R.id.listview_header);
        // Column headers for the list, matching the three text views each row fills: date,
        // duration, activity.
        TextView header1 = (TextView) listViewHeader.findViewById(R.id.text1);
        TextView header2 = (TextView) listViewHeader.findViewById(R.id.text2);
        TextView header3 = (TextView) listViewHeader.findViewById(R.id.text3);
        header1.setText(getString(R.string.diary_lblDate));
        header2.setText(getString(R.string.diary_lblDuration));
        header3.setText(getString(R.string.diary_lblActivity));

        Button btnSave = (Button) fragmentView.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Parses the duration and checks the inputs; an empty or non-numeric duration
                // makes parseInt throw, and the catch shows the "fill in correctly" alert instead.
                hideKeyboard();
                try
                {
                    chosenDuration = Integer.parseInt(mTxtDuration.getText()
                            .toString());
                    String desc = mTxtDescription.getText().toString();
                    // Rejects a blank description, a missing date (for example after pressing New
                    // without picking one) or a duration of 0 or less with the "fill in all
                    // fields" alert.
                    if (desc != null && desc.trim().length() > 0
                            && chosenDate != null && chosenDuration > 0)
                    {
                        // With an entry selected, its object is changed in place and stored again;
                        // with none, a new ActivityItem is created.
                        ActivityItem Item = currentActivityItem;
                        if (Item == null)
                        {
                            Item = new ActivityItem();
                        }
                        Item.date = chosenDate;
                        Item.duration = chosenDuration;
                        Item.description = desc;
                        de.ixririo.gesundernaehrt.service.DiaryItemProvider
                                .storeItem(ActivityItem.class, Item);
                        // The list is reloaded before the selection is cleared, so the count sent
                        // to StatsWriter already includes the saved entry.
                        updateAdapter();
                        currentActivityItem = null;
                        updateFields();
                        StatsWriter.writeStats(getActivity(), "save_activity",
                                "count " + mListView.getAdapter().getCount());
                    }
                    else
                    {
                        UIHelper.alert(getActivity(), "Fehler",
                                "Bitte füllen Sie alle Felder aus.", "Ok");
                    }
                }
                catch (Exception e)
                {
                    UIHelper.alert(getActivity(), "Fehler",
                            "Bitte füllen Sie alle Felder korrekt aus.", "Ok");
                }
            }
        });

        Button btnNew = (Button) fragmentView.findViewById(R.id.btnNew);
        btnNew.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clears the selection and the inputs so the next Save creates a new entry.
                hideKeyboard();
                currentActivityItem = null;
                updateFields();
            }
        });

        ImageButton btnDelete = (ImageButton) fragmentView
                .findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();
                // Nothing happens unless an entry is selected.
                if (currentActivityItem != null)
                {
                    UIHelper.confirm(getActivity(), "Aktivität löschen",
                            "Soll die gewählte Aktivität wirklich gelöscht werden?",
                            "Ja", "Nein", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which)
                                {
                                    // currentActivityItem is read when the dialog callback runs,
                                    // not when delete was pressed, so it removes whatever entry is
                                    // selected at that moment.
                                    de.ixririo.gesundernaehrt.service.DiaryItemProvider
                                            .removeItem(ActivityItem.class,
                                                    currentActivityItem);
                                    updateAdapter();
                                    currentActivityItem = null;
                                    updateFields();
                                    StatsWriter.writeStats(getActivity(),
                                            "delete_activity", "count "
                                                    + mListView.getAdapter()
                                                            .getCount());
                                }
                            });
                }
            }
        });

        ImageButton btnShare = (ImageButton) fragmentView
                .findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only a selected entry is shared, as an HTML body with its formatted date,
                // description and duration in minutes, with the app name as the second argument.
                if (currentActivityItem != null)
                {
                    String sDate = CommonHelper.getDateFormatter()
                            .format(currentActivityItem.date);
                    String body = "<html><body><b>Aktivität am :</b><br/><p>" + sDate
                            + " : " + currentActivityItem.description + " ("+currentActivityItem.duration+" min)"
                            + "</p></body></html>";
                    shareTextAndFile(body,
                            getString(R.string.app_name), null, null);
                }
            }
        });

        mListView = (ListView) fragmentView.findViewById(R.id.listView);
        // The adapter is set before the click listener and the view statistic, because both read
        // mListView.getAdapter().
        updateAdapter();
        mListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id)
                    {
                        // Takes the tapped entry from the adapter, marks the row as selected and
                        // fills the inputs from it.
                        currentActivityItem = (ActivityItem) mListView
                                .getAdapter().getItem(position);
                        view.setSelected(true);
                        updateFields();
                    }
                });
        StatsWriter.writeStats(getActivity(), "view_activity_manager", "count "
                + mListView.getAdapter().getCount());

        return fragmentView;
    }

    /**
     * Copies currentActivityItem into the three inputs and into chosenDate and chosenDuration, or
     * clears all of them when nothing is selected, then redraws the bar, since saving or deleting
     * can change today's total.
     */
    private void updateFields()
    {
        if (currentActivityItem != null)
        {
            if (currentActivityItem.date != null)
            {
                mTxtDate.setText(CommonHelper.getDateFormatter().format(currentActivityItem.date));
            }
            else
            {
                mTxtDate.setText("");
            }
            // A duration of 0 or less shows as an empty field rather than a number.
            if (currentActivityItem.duration > 0)
                mTxtDuration.setText("" + currentActivityItem.duration);
            else
                mTxtDuration.setText("");

            if (currentActivityItem.description != null)
                mTxtDescription.setText(currentActivityItem.description);
            else
                mTxtDescription.setText("");

            chosenDuration = currentActivityItem.duration;
            chosenDate = currentActivityItem.date;
        }
        else
        {
            chosenDate = null;
            chosenDuration = -1;
            mTxtDate.setText("");
            mTxtDuration.setText("");
            mTxtDescription.setText("");
        }
        updateActivityProgressBar();
    }

    /**
     * Sums the durations of every stored entry dated today and scales that total against 30
     * minutes. Example: 15 minutes on a 600-pixel track gives 15/30 = 0.5, so 50% and a bar 300
     * pixels wide; totals above 30 minutes give more than 100% and a bar wider than the track.
     */
    private void updateActivityProgressBar()
    {
        float amountFound = 0;
        float max = 30.0f; //30min
        List<ActivityItem> ActivityItems = de.ixririo.gesundernaehrt.service.DiaryItemProvider
                .getAllItems(ActivityItem.class);
        for (ActivityItem item : ActivityItems)
        {
            if (item.date != null && DateUtils.isToday(item.date.getTime()))
            {
                amountFound += item.duration;
            }
        }
        // Both values are rounded up with Math.ceil.
        int percent = (int) Math.ceil((amountFound / max) * 100.0f);
        int width = (int) Math.ceil(mActivityBarTrackWidth
                * ((amountFound) / max));
        mLblCurrentActivityLevel.setText(getText(R.string.diary_lblActivitybarCurr)
                + " " + (int) amountFound + " Min (" + percent + "%)");
        // The bar fills the track's height.
        mActivityBarCurr
                .setLayoutParams(new RelativeLayout.LayoutParams(width,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds a new adapter from the full stored list each time it is called, and uses an empty
     * list when the provider returns null.
     */
    public void updateAdapter()
    {
        List<ActivityItem> ActivityItems = de.ixririo.gesundernaehrt.service.DiaryItemProvider
                .getAllItems(ActivityItem.class);
        if (ActivityItems == null)
        {
            ActivityItems = new ArrayList<ActivityItem>();
        }
        ArrayAdapter<ActivityItem> adapter = new ArrayAdapter<ActivityItem>(
                getActivity(), R.layout.cell_diary_three_columns,
                R.id.text1, ActivityItems)
        {
            @Override
            public View getView(int position, View convertView,
                    android.view.ViewGroup parent)
            {
                // The base adapter inflates or reuses the three-column row and puts the item's
                // string into text1; the code below then replaces the text in all three columns.
                ViewGroup v = (ViewGroup) super.getView(position, convertView,
                        parent);
                v.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.list_item_bg));
                TextView t1 = (TextView) v.findViewById(R.id.text1);
                TextView t2 = (TextView) v.findViewById(R.id.text2);
                TextView t3 = (TextView) v.findViewById(R.id.text3);
                Typeface typeface = UIHelper.getRegularTypeface();
                // Rows are restyled on every call because recycled row views come back through
                // convertView.
                styleAllTextChildren(v, typeface, true);

                ActivityItem item = getItem(position);
                t1.setText(CommonHelper.getDateFormatter().format(item.date));
                // As in updateFields, a duration of 0 or less leaves the column empty; otherwise
                // it shows the minutes followed by "min".
                if (item.duration > 0)
                {
                    t2.setText(item.duration + " min");
                }
                else
                {
                    t2.setText("");
                }
                if (item.description != null)
                {
                    t3.setText(item.description);
                }
                else
                {
                    t3.setText("");
                }
                return v;
            }
        };
        mListView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

}
