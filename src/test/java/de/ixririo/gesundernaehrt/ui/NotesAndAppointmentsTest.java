/*
 * Runs the notes lane (1) and the appointments lane (4) of the diary through adding, editing,
 * sharing and deleting an entry, reading the list rows back as text after each step. Each test
 * stores a child, opens the diary on its lane through DiaryTesting and works on the layer
 * fragment's view. The freshApp rule resets app statics around each test, including the
 * FileProvider folder cache that the appointment file share goes through.
 */
package de.ixririo.gesundernaehrt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Scanner;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.common.CommonHelper;

@RunWith(RobolectricTestRunner.class)
public class NotesAndAppointmentsTest {

    @Rule
    public final TestRule fresh = DiaryTesting.freshApp();

    @Test
    public void notesAddEditInFullscreenShareAndDelete() {
        DiaryTesting.child("Mia", 60);
        DiaryActivity diary = DiaryTesting.openLane(1);
        View v = diary.diaryLayerFragment.getView();
        ListView list = v.findViewById(R.id.listView);
        // Formatted with the app's own date formatter, so it matches the date text in a row;
        // rows() joins a row's texts with " | ".
        String day = CommonHelper.getDateFormatter().format(DiaryTesting.daysAgo(1).getTime());

        // Date, text and save add exactly one row of the form "date | text".
        DiaryTesting.pickDate(v, R.id.txtDate, DiaryTesting.daysAgo(1));
        DiaryTesting.type(v, R.id.txtDescription, "Erster Brei");
        DiaryTesting.click(v, R.id.btnSave);
        assertEquals(Arrays.asList(day + " | Erster Brei"), DiaryTesting.rows(list));

        // Tapping the row loads the note into the form; fullscreen shows its text in the big
        // field.
        DiaryTesting.tapRow(list, 0);
        DiaryTesting.click(v, R.id.btnFullscreen);
        assertEquals("Erster Brei", ((TextView) v.findViewById(R.id.txtDescriptionBig)).getText().toString());
        DiaryTesting.type(v, R.id.txtDescriptionBig, "Erster Brei: Karotte");
        // The text changed in the big field is kept after closing it, since the save below stores
        // the new text.
        DiaryTesting.click(v, R.id.btnCloseFullscreen);
        assertEquals(View.GONE, v.findViewById(R.id.layoutBigEdit).getVisibility());
        DiaryTesting.click(v, R.id.btnSave);
        assertEquals(Arrays.asList(day + " | Erster Brei: Karotte"), DiaryTesting.rows(list));

        DiaryTesting.tapRow(list, 0);
        // Sharing starts a chooser; shared() takes the inner intent, and trim drops the whitespace
        // around the text.
        DiaryTesting.click(v, R.id.btnShare);
        assertEquals("Notiz vom:\n\n" + day + " : Erster Brei: Karotte",
                DiaryTesting.shared(diary).getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
        // Delete asks for confirmation first; confirm() presses its positive button.
        DiaryTesting.click(v, R.id.btnDelete);
        DiaryTesting.confirm();
        assertEquals(Collections.emptyList(), DiaryTesting.rows(list));
    }

    @Test
    public void appointmentsAddEditMarkOnCalendarSendAsIcsAndDelete() throws Exception {
        DiaryTesting.child("Mia", 60);
        DiaryActivity diary = DiaryTesting.openLane(4);
        View v = diary.diaryLayerFragment.getView();
        ListView list = v.findViewById(R.id.listView);
        CompactCalendarView calendar = v.findViewById(R.id.calendar);
        // Now, with today's time of day; only the date part is used in the checks.
        Calendar today = DiaryTesting.daysAgo(0);

        DiaryTesting.click(v, R.id.btnNew);
        assertEquals(View.VISIBLE, v.findViewById(R.id.layoutDetailOverlay).getVisibility());
        // Confirming the date opens a time picker, which becomes the latest dialog; it is set to
        // 9:30.
        DiaryTesting.pickDate(v, R.id.txtDate, today);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DiaryTesting.type(v, R.id.txtDuration, "45");
        DiaryTesting.type(v, R.id.txtDescription, "U4 beim Kinderarzt");
        DiaryTesting.click(v, R.id.btnSave);
        // The start shows as date plus " 09:30:00", followed by "45 min" and the text.
        String start = CommonHelper.getDateFormatter().format(today.getTime()) + " 09:30:00";
        assertEquals(Arrays.asList(start + " | 45 min | U4 beim Kinderarzt"), DiaryTesting.rows(list));
        assertEquals(1, calendar.getEvents(today.getTime()).size());

        // Saving a changed duration updates the one row instead of adding a second.
        DiaryTesting.tapRow(list, 0);
        DiaryTesting.type(v, R.id.txtDuration, "60");
        DiaryTesting.click(v, R.id.btnSave);
        assertEquals(Arrays.asList(start + " | 60 min | U4 beim Kinderarzt"), DiaryTesting.rows(list));

        // "Mailanhang" sends the appointment as calendar file through the FileProvider
        DiaryTesting.tapRow(list, 0);
        // Share offers a choice in an AlertDialog; the neutral button is the calendar-file option.
        DiaryTesting.click(v, R.id.btnShare);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        DiaryTesting.idle();
        Intent mail = DiaryTesting.shared(diary);
        assertEquals("text/calendar", mail.getType());
        Uri ics = mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("de.ixririo.gesundernaehrt.fileprovider", ics.getAuthority());
        try (InputStream in = diary.getContentResolver().openInputStream(ics)) {
            String text = new Scanner(in).useDelimiter("\\A").next();
            // The end is the start plus the edited 60 minutes: 09:30 + 60 min = 10:30, hence
            // "T103000" after the date in yyyyMMdd.
            assertTrue(text, text.contains("DTEND;TZID=Europe/Berlin:" + new java.text.SimpleDateFormat("yyyyMMdd").format(today.getTime()) + "T103000"));
            assertTrue(text, text.contains("SUMMARY:U4 beim Kinderarzt"));
        }

        DiaryTesting.tapRow(list, 0);
        DiaryTesting.click(v, R.id.btnDelete);
        DiaryTesting.confirm();
        assertEquals(Collections.emptyList(), DiaryTesting.rows(list));
        // Deleting also takes the appointment off the calendar view.
        assertEquals(0, calendar.getEvents(today.getTime()).size());
    }
}
