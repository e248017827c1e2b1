/*
 * Keeps a diary's appointments and shows them as a month calendar, a list of the selected day's
 * entries and a detail overlay for entering, editing, deleting, sharing, mailing or adding one to
 * the device calendar. The views are wired in onCreateView, which then calls updateAdapter to load
 * stored appointments from DiaryItemProvider and fill the list. The shared state is
 * currentAppointment, which is the entry shown in the overlay or null for a new one, together with
 * chosenDate, chosenDuration and mCurrentDayInCalendar. A list tap selects an entry, updateFields
 * copies it into the form and showDetails opens the overlay. Saving and deleting write through the
 * provider, then refresh the list, clear the selection and close the overlay in that order.
 * showDetails and hideDetails cast the host to DiaryActivity, so the fragment must be attached to
 * one.
 */
package de.ixririo.gesundernaehrt.ui.fragments.diary;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.model.diary.Appointment;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;
import de.ixririo.gesundernaehrt.ui.DiaryActivity;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class AppointmentsFragment extends BaseFragment {

    /**
     * Duration in minutes read from the duration field on save; updateFields sets it to -1 when
     * the form is cleared.
     */
    int chosenDuration;
    /**
     * Appointment being edited in the overlay; null means a save creates a new one, and the
     * delete, share and add-to-calendar handlers do nothing while it is null.
     */
    Appointment currentAppointment;
    CompactCalendarView mCalendarView;
    RelativeLayout mDetailOverlay;
    ListView mListView;
    TextView mMonthLabel;
    EditText mTxtDate;
    EditText mTxtDescription;
    EditText mTxtDuration;
    /**
     * Start time that a save will store; set by timePicked or updateFields, and null after the
     * form is cleared, so a save fails validation until a time is picked again.
     */
    Date chosenDate = new Date();
    /**
     * Day whose appointments the list shows; starts as now, changes on a day click and becomes
     * null after a month scroll.
     */
    Date mCurrentDayInCalendar = new Date();

    /**
     * Needs no arguments; all state is built in onCreateView.
     */
    public static AppointmentsFragment newInstance() {
        AppointmentsFragment fragment = new AppointmentsFragment();
        return fragment;
    }

    public AppointmentsFragment() {

    }

    @Override
    protected DateFormat getDateFormatterForField(TextView tv) {
        // The start field carries both date and time, so its picker text uses a day.month.year
        // hours:minutes pattern, while every other field keeps the base format.
        return (tv == mTxtDate) ? new SimpleDateFormat("dd.MM.yyyy HH:mm") :
                super.getDateFormatterForField(tv);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    protected void timePicked(Date pickedDate) {
        super.timePicked(pickedDate);
        chosenDate = pickedDate;
        mTxtDuration.requestFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_diary_appointments, container,
                false);

        fragmentView.setBackgroundColor(Color.TRANSPARENT);
        Typeface typeface = UIHelper.getRegularTypeface();
        // Applies the regular typeface to every text view in the inflated layout before the
        // individual views are looked up.
        styleAllTextChildren(fragmentView, typeface, true);

        mTxtDate = (EditText) fragmentView.findViewById(R.id.txtDate);
        mTxtDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at chosenDate, which is the selected appointment's start or the
                // last picked time.
                showDateTimePicker(mTxtDate, chosenDate);
            }
        });


        mTxtDuration = (EditText) fragmentView.findViewById(R.id.txtDuration);
        mTxtDescription = (EditText) fragmentView.findViewById(R.id.txtDescription);
        mTxtDescription.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ok = false;
                // Only the key-down of Enter is handled; returning true consumes it, so Enter
                // hides the keyboard instead of adding a line break, and every other key returns
                // false and goes on as usual.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    hideKeyboard();
                    ok = true;
                }
                return ok;
            }
        });


        LinearLayout listViewHeader = (LinearLayout) fragmentView.findViewById(R.id.listview_header);
        listViewHeader.setBackgroundColor(Color.TRANSPARENT);
        // The header reuses the three-column ids that each list row has, so the captions line up
        // with the row columns.
        TextView header1 = (TextView) listViewHeader.findViewById(R.id.text1);
        TextView header2 = (TextView) listViewHeader.findViewById(R.id.text2);
        TextView header3 = (TextView) listViewHeader.findViewById(R.id.text3);

        header1.setText(getString(R.string.diary_lblStarttime));
        header2.setText(getString(R.string.diary_lblDuration));
        header3.setText(getString(R.string.diary_lblDescription));

        Button btnSave = (Button) fragmentView.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                try {
                    // Empty or non-numeric text makes parseInt throw, which the catch below turns
                    // into the "fill in correctly" alert; "0" parses but fails the positive check,
                    // which gives the plain "fill in all fields" alert.
                    chosenDuration = Integer.parseInt(mTxtDuration.getText().toString());
                    String desc = mTxtDescription.getText().toString();
                    // A save needs a non-blank description, a picked start time and a duration of
                    // at least one minute.
                    if (desc != null && desc.trim().length() > 0 && chosenDate != null && chosenDuration >
                            0) {
                        // When an entry is selected its own object gets the new values; otherwise
                        // a fresh Appointment is filled.
                        Appointment appointment = currentAppointment != null ? currentAppointment : new Appointment();
                        appointment.date = chosenDate;
                        appointment.duration = chosenDuration;
                        appointment.description = desc;
                        DiaryItemProvider.storeItem(Appointment.class, appointment);
                        // The list is rebuilt before the selection is cleared and the form
                        // emptied, so the stats count below reads the refreshed adapter.
                        updateAdapter();
                        currentAppointment = null;
                        updateFields();
                        hideDetails();
                        // The count is the number of rows for the shown day, not the number of
                        // stored appointments.
                        StatsWriter.writeStats(getActivity(), "save_appointment", "count " + mListView.getAdapter().getCount());
                    } else {
                        UIHelper.alert(getActivity(), "Fehler", "Bitte füllen Sie alle Felder aus.", "Ok");
                    }
                } catch (Exception e) {
                    UIHelper.alert(getActivity(), "Fehler", "Bitte füllen Sie alle Felder korrekt aus.", "Ok");
                }
            }
        });
        Button btnCloseDetail = (Button) fragmentView.findViewById(R.id.btnCloseDetail);
        btnCloseDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideDetails();
            }
        });

        Button btnNew = (Button) fragmentView.findViewById(R.id.btnNew);
        btnNew.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // hide keyboard because we clicked on button and not on the EditTexts
                hideKeyboard();
                // Clearing the selection first makes the next save create a new appointment
                // instead of changing the last one shown.
                currentAppointment = null;
                updateFields();
                showDetails();
            }
        });

        ImageButton btnDelete = (ImageButton) fragmentView.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // hide keyboard because we clicked on button and not on the EditTexts
                hideKeyboard();
                // The removal runs only in the dialog's positive callback, while the stats entry
                // is written as soon as the dialog opens, whatever the answer is.
                if (currentAppointment != null) {
                    UIHelper.confirm(getActivity(),
                            "Termin löschen",
                            "Soll der gewählte Termin wirklich gelöscht werden?",
                            "Ja",
                            "Nein",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The callback reads currentAppointment when the user
                                    // confirms, not when the dialog opened.
                                    DiaryItemProvider.removeItem(Appointment.class, currentAppointment);
                                    updateAdapter();
                                    currentAppointment = null;
                                    updateFields();
                                    hideDetails();
                                }
                            }
                    );
                    StatsWriter.writeStats(getActivity(), "delete_appointment",
                            "count " + mListView.getAdapter().getCount());
                }
            }
        });

        ImageButton btnShare = (ImageButton) fragmentView.findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The positive button shares the entry as HTML text, and the negative button sends
                // it as an iCalendar file attachment.
                UIHelper.confirm(getActivity(),
                        "Termin teilen",
                        "Wollen Sie den Termin teilen oder ihn per Mailanhang versenden?",
                        "Teilen",
                        "Mailanhang",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (currentAppointment != null) {
                                    String dateText = CommonHelper.getDateTimeFormatter().format
                                            (currentAppointment.date);
                                    // Start time, description and the duration in minutes are
                                    // combined into one HTML snippet, which both buttons build the
                                    // same way.
                                    String text = "<html><body><b>Termin am :</b><br/><p>" + dateText +
                                            " : "
                                            + currentAppointment.description + " ("
                                            + currentAppointment
                                            .duration + " min)</p></body></html>";
                                    StatsWriter.writeStats(getActivity(), "share_appointment", null);
                                    // Passes the HTML text and the app name to the base class's
                                    // sharing helper, with both remaining arguments null.
                                    shareTextAndFile(text, getString(R.string.app_name), null, null);

                                    hideDetails();
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (currentAppointment != null) {
                                    String dateText = CommonHelper.getDateTimeFormatter().format
                                            (currentAppointment.date);
                                    String text = "<html><body><b>Termin am :</b><br/><p>" + dateText +
                                            " : "
                                            + currentAppointment.description + " ("
                                            + currentAppointment
                                            .duration + " min)</p></body></html>";
                                    StatsWriter.writeStats(getActivity(), "send_appointment_by_mail", null);
                                    try {
                                        StringBuilder vcalenderStr = new StringBuilder();
                                        // Basic iCalendar local-time format with no zone suffix;
                                        // the zone is given by the TZID parameter on each
                                        // property.
                                        String dateFormat = "yyyyMMdd'T'HHmmss";
                                        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                                        vcalenderStr.append("BEGIN:VCALENDAR");
                                        vcalenderStr.append("\r\nVERSION:2.0");
                                        vcalenderStr.append("\r\nBEGIN:VEVENT");

                                        vcalenderStr.append("\r\nDTSTART;TZID=Europe/Berlin:").append
                                                (sdf.format(currentAppointment.date));
                                        // The end is the start plus duration converted to
                                        // milliseconds; for example, 90 minutes adds 5,400,000 ms.
                                        Date endDate = new Date(currentAppointment.date.getTime() + currentAppointment.duration * 60 * 1000);
                                        vcalenderStr.append("\r\nDTEND;TZID=Europe/Berlin:").append
                                                (sdf.format(endDate));

                                        // A random UID is made on every send, so each mailed file
                                        // describes a distinct event.
                                        String strUid = UUID.randomUUID().toString();
                                        vcalenderStr.append("\r\nUID:").append(strUid);

                                        vcalenderStr.append("\r\nSUMMARY:").append(currentAppointment.description);

                                        vcalenderStr.append("\r\nEND:VEVENT");
                                        vcalenderStr.append("\r\nEND:VCALENDAR");

                                        // The file sits in a tmp folder under the app's private
                                        // files directory; mkdirs creates that folder on first
                                        // use, and any older cal.ics is removed first.
                                        File path = new File(getActivity().getFilesDir(), "tmp");
                                        File icalPath = new File(path + File.separator + "cal.ics");
                                        icalPath.getParentFile().mkdirs();
                                        if (icalPath.exists()) {
                                            icalPath.delete();
                                        }

                                        // try-with-resources closes the writer, so the text is
                                        // written to disk before the URI is handed to another app.
                                        try (FileWriter write = new FileWriter(icalPath)) {
                                            write.write(vcalenderStr.toString());
                                        }

                                        // The authority must match the FileProvider declared for
                                        // the app, and the file must lie under a path it exposes,
                                        // or getUriForFile throws and the catch below shows the
                                        // error.
                                        Uri u = FileProvider.getUriForFile(getActivity(), "de.ixririo.gesundernaehrt.fileprovider", icalPath);

                                        ArrayList<Uri> uris = new ArrayList<>();

                                        uris.add(u);

                                        // SEND_MULTIPLE with a one-element URI list carries the
                                        // attachment, and the HTML text is turned into styled text
                                        // for the mail body.
                                        Intent intent = new Intent(
                                                android.content.Intent.ACTION_SEND_MULTIPLE);
                                        intent.setType("text/calendar");
                                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - Termin");
                                        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));

                                        // A chooser lets the user pick the mail or share app
                                        // instead of using a default handler.
                                        startActivity(Intent.createChooser(intent, "Teilen mit:"));

                                    } catch (Exception e) {
                                        // Any failure while building or sending is logged and
                                        // shown, and the overlay is still hidden below.
                                        Log.e("Appointment senden", "ERROR!", e);
                                        alert("Fehler", "Der Termin konnte nicht gesendet werden.", "Ok");
                                    }
                                    // The overlay closes after both a successful send and a failed
                                    // one.
                                    hideDetails();
                                }
                            }
                        });
            }
        });

        ImageButton btnAddToCal = (ImageButton) fragmentView.findViewById(R.id.btnAddToCal);
        btnAddToCal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide keyboard because we clicked on button and not on the EditTexts
                if (currentAppointment != null) {
                    hideKeyboard();

                    // The end is the start moved forward by duration minutes through Calendar; for
                    // example, 10:00 plus 45 gives 10:45.
                    Calendar endTime = Calendar.getInstance();
                    endTime.setTime(currentAppointment.date);
                    endTime.add(Calendar.MINUTE, currentAppointment.duration);
                    // ACTION_INSERT on the events URI opens the calendar app's new-event screen
                    // filled with start, end and title; nothing is stored until the user saves it
                    // there.
                    Intent intent = new Intent(Intent.ACTION_INSERT)
                            .setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, currentAppointment.date.getTime())
                            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                            .putExtra(CalendarContract.Events.TITLE, currentAppointment.description);
                    startActivity(intent);
                }

            }
        });

        mListView = (ListView) fragmentView.findViewById(R.id.listView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the filtered list of the shown day, so the item is taken
                // from the adapter and not from the full store.
                currentAppointment = (Appointment) mListView.getAdapter().getItem(position);
                view.setSelected(true);
                updateFields();
                showDetails();

            }

        });

        mCalendarView = (CompactCalendarView) fragmentView.findViewById(R.id.calendar);
        mMonthLabel = (TextView) fragmentView.findViewById(R.id.lblMonth);
        mCalendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {
                // A day click sets the filter and rebuilds the list for that day.
                mCurrentDayInCalendar = dateClicked;
                updateAdapter();
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                // Scrolling to another month relabels it and clears the selected day, so the list
                // shows no appointments until a day is clicked.
                String monthname = (String) android.text.format.DateFormat.format("MMMM yyyy", firstDayOfNewMonth);
                mCurrentDayInCalendar = null;
                mMonthLabel.setText(monthname);
            }
        });
        // The label starts at the current month, which matches mCurrentDayInCalendar starting at
        // now.
        String monthname = (String) android.text.format.DateFormat.format("MMMM yyyy", new Date());
        mMonthLabel.setText(monthname);
        mDetailOverlay = (RelativeLayout) fragmentView.findViewById(R.id.layoutDetailOverlay);
        fragmentView.setBackgroundColor(Color.TRANSPARENT);

        // Fills the calendar and list for today before the stats count reads the adapter.
        updateAdapter();

        StatsWriter.writeStats(getActivity(), "view_appointments", "count " + mListView.getAdapter().getCount());


        return fragmentView;
    }


    /**
     * Copies the selected appointment into the three fields and into chosenDate and
     * chosenDuration, or clears all of them when there is no selection; a duration of zero or less
     * shows as an empty field.
     */
    private void updateFields() {
        if (currentAppointment != null) {
            if (currentAppointment.date != null) {
                mTxtDate.setText(CommonHelper.getDateTimeFormatter().format(currentAppointment.date));
            } else {
                mTxtDate.setText("");
            }
            if (currentAppointment.duration > 0) {
                mTxtDuration.setText("" + currentAppointment.duration);
            } else {
                mTxtDuration.setText("");
            }
            if (currentAppointment.description != null) {
                mTxtDescription.setText(currentAppointment.description);
            } else {
                mTxtDescription.setText("");
            }
            // Syncing the chosen values lets a save without a new pick keep the original start and
            // duration.
            chosenDuration = currentAppointment.duration;
            chosenDate = currentAppointment.date;
        } else {
            chosenDate = null;
            // -1 fails the positive-duration check, so a later save must parse a real value from
            // the field.
            chosenDuration = -1;
            mTxtDate.setText("");
            mTxtDuration.setText("");
            mTxtDescription.setText("");

        }
    }


    /**
     * Reloads every stored appointment, rebuilds the calendar markers and shows only entries on
     * mCurrentDayInCalendar; days are compared as yyyyMMdd text, so entries at 09:00 and 18:30 on
     * the same day both match.
     */
    public void updateAdapter() {
        List<Appointment> Appointments = DiaryItemProvider.getAllItems(Appointment.class);
        // A null result from the provider is treated as an empty list.
        if (Appointments == null) {
            Appointments = new ArrayList<Appointment>();
        }

        List<Appointment> filtered = new ArrayList<Appointment>();

        // Markers are cleared first so repeated calls don't stack duplicate events on the
        // calendar.
        mCalendarView.removeAllEvents();
        if (mCurrentDayInCalendar != null) {
            for (Appointment a : Appointments) {
                // Every stored appointment must have a date here, because getTime is called on it
                // without a check.
                Event ev = new Event(getResources().getColor(R.color.accent_color), a.date.getTime(),
                        "");
                // false skips a redraw per event; the single invalidate after the loop redraws
                // once.
                mCalendarView.addEvent(ev, false);

                SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
                if (fmt.format(a.date).equals(fmt.format(mCurrentDayInCalendar))) {
                    filtered.add(a);
                }
            }
        }
        mCalendarView.invalidate();

        // A new adapter over the filtered list replaces the old one on every call.
        ArrayAdapter<Appointment> adapter =
                new ArrayAdapter<Appointment>(getActivity(),
                        R.layout.cell_diary_three_columns, R.id.text1,
                        filtered) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // The base view sets text1 from the item's toString; the lines below
                        // overwrite it with formatted values.
                        ViewGroup v = (ViewGroup) super.getView(position, convertView, parent);
                        v.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_item_bg));

                        TextView t1 = (TextView) v.findViewById(R.id.text1);
                        TextView t2 = (TextView) v.findViewById(R.id.text2);
                        TextView t3 = (TextView) v.findViewById(R.id.text3);

                        Typeface typeface = UIHelper.getRegularTypeface();
                        // Styling runs on every bind because row views can be recycled.
                        styleAllTextChildren(v, typeface, true);

                        Appointment item = getItem(position);

                        // The first column shows the start in the shared date-time format.
                        t1.setText(CommonHelper.getDateTimeFormatter().format(item.date));
                        if (item.duration > 0) {
                            t2.setText(item.duration + " min");
                        } else {
                            t3.setText("");
                        }
                        if (item.description != null) {
                            t3.setText(item.description);
                        } else {
                            t3.setText("");
                        }

                        return v;
                    }
                };
        mListView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * The flag on DiaryActivity tells the host that the appointment overlay is open; a different
     * host activity would make the cast throw.
     */
    public void showDetails() {
        mDetailOverlay.setVisibility(View.VISIBLE);
        ((DiaryActivity) getActivity()).appointmentDetailIsVisible = true;
    }

    public void hideDetails() {
        // GONE also frees the overlay's layout space, and the host flag is reset to match.
        mDetailOverlay.setVisibility(View.GONE);
        ((DiaryActivity) getActivity()).appointmentDetailIsVisible = false;
    }


}
