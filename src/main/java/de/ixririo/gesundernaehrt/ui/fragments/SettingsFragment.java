/*
 * Builds the settings screen with toggles for a daily reminder, a code lock and statistics
 * writing, plus a close button, all backed by the private "prefs" SharedPreferences. Turning the
 * reminder on opens a time picker that stores a Reminder through DiaryItemProvider and asks
 * ReminderAlarmReceiver to schedule it. Turning it off, or cancelling the picker, removes the
 * stored Reminder and the preference. The code toggle uses two flags so that toggle resets made by
 * dialogs or setup callbacks do not start a new flow. Opening and closing the screen are logged
 * through StatsWriter.
 */
package de.ixririo.gesundernaehrt.ui.fragments;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.model.diary.Reminder;
import de.ixririo.gesundernaehrt.receiver.ReminderAlarmReceiver;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Shows editable app settings.
 *
 */
public class SettingsFragment extends BaseFragment {

	static final int dailyNotId = 99876;

	ToggleButton mToggleReminder;
	
	ToggleButton mToggleCode;
	ToggleButton mToggleStats;
	
	Button mBtnClose;
	
	/**
	 * Set while the first code entry is running and cleared by codeSetUpSuccesful or
	 * codeSetUpCancelled; while it is set, the code toggle listener ignores changes.
	 */
	boolean isNewCodeFlow = false;
	/**
	 * Set while the remove-code confirmation dialog is open; the cancel handler re-checks the
	 * toggle before clearing this flag, so that re-check lands in the do-nothing branch instead of
	 * starting a new code entry.
	 */
	boolean isDeactivationFlow = false;
	
	TextView dateReminderText;

	/**
	 * Prefix of the label built after a time is picked; getdailyReminder writes the same words
	 * itself.
	 */
	String date_time = "Täglich um";
	
	public static SettingsFragment newInstance() {
		SettingsFragment fragment = new SettingsFragment();
		return fragment;
	}
	public SettingsFragment() {
		// Default constructor required to instantiate the Fragment without any arguments.
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ViewGroup fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_settings, container, false);

		// Header
		TextView headerLabel = (TextView)fragmentView.findViewById(R.id.title_label);
		headerLabel.setText(getString(R.string.settings_title));
		headerLabel.setTypeface(UIHelper.getSemiBoldTypeface());
		
		dateReminderText = (TextView)fragmentView.findViewById(R.id.dailyReminderInputDate);
		
		Typeface typeface = UIHelper.getRegularTypeface();
		styleAllTextChildren(fragmentView, typeface, true);
		dateReminderText.setTypeface(typeface);
		
		
		// scheduled daily reminder for input of diary data
		final SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Activity.MODE_PRIVATE);
		mToggleReminder = (ToggleButton)fragmentView.findViewById(R.id.switchDailyReminderBtn);
		// The checked state follows whether the key exists, while the label state below follows
		// its boolean value.
		boolean isDailyReminderActive = prefs.contains("dailyReminder");
		mToggleReminder.setChecked(isDailyReminderActive);
		mToggleReminder.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            // Off: commit() writes synchronously, so both preference keys are gone before the
	            // stored Reminder is removed and rescheduling runs.
	            if (!buttonView.isChecked()) {

	            	dateReminderText.setVisibility(View.GONE);
	            	
	            	Editor e = prefs.edit();
					e.remove("dailyReminder");
					e.remove("rubbingLayerLastVisit");
					e.commit();
	            	
	            	Reminder r = findDailyReminder();
	            	if (r != null) {
	            		DiaryItemProvider.removeItem(Reminder.class, r);	
					}
					scheduleDailyReminder(null);
	            	
	            } else {
	            	// On: the preference is written only once a time is actually chosen in the
	            	// picker.
	            	dateReminderText.setVisibility(View.VISIBLE);
	            	timePicker();
				}
	        }
	    });
		
		
		// The label text comes from the stored Reminder, or is empty if none is found.
		if (prefs.getBoolean("dailyReminder", false)) {
			
			mToggleReminder.setSelected(true);

			dateReminderText.setVisibility(View.VISIBLE);
			dateReminderText.setText(getdailyReminder());
        } else {
        	mToggleReminder.setSelected(false);
        	dateReminderText.setVisibility(View.GONE);
        }

		mToggleCode = (ToggleButton)fragmentView.findViewById(R.id.switchCode);
		boolean isCodeActive = prefs.contains("code");
		mToggleCode.setChecked(isCodeActive);
		mToggleCode.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	// Unchecked by the user outside a new-code flow: ask before deleting the stored
	        	// code.
	        	if (!buttonView.isChecked() && !isNewCodeFlow) {
	        		
	        		isDeactivationFlow = true; 
	        		
	        		UIHelper.confirm(getActivity(), "Achtung",
							"Durch das Deaktivieren des Schalters wird der Code entfernt. " +
							"Sie müssen danach einen neuen Code eingeben, um den Codeschutz wieder zu aktivieren.",
							"Weiter", "Abbrechen", new DialogInterface.OnClickListener() {
	        										
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Editor e = prefs.edit();
							e.remove("code");
							e.commit();
							
							isDeactivationFlow = false;
						}
					}, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Restoring the toggle fires the listener again while
							// isDeactivationFlow is still true, so nothing else happens.
							mToggleCode.setChecked(true);
							isDeactivationFlow = false;
						}
					});
				} else if (isNewCodeFlow || isDeactivationFlow) {
					// do nothing
				} else{
					// Checked by the user with no flow running: start the inherited code entry and
					// block further listener work until a setup callback arrives.
					askForFirstCodeEntry();
					isNewCodeFlow = true;
				}
	        }
	    });
		
		
		mToggleStats = (ToggleButton)fragmentView.findViewById(R.id.switchStats);
		mToggleStats.setChecked(prefs.getBoolean("writeStatistics", false));
		mToggleStats.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        		Editor e = prefs.edit();
	        		// Stores the toggle's current state on every change.
	        		e.putBoolean("writeStatistics", buttonView.isChecked());
					e.commit();
	        }
	    });
		
		
		mBtnClose = (Button)fragmentView.findViewById(R.id.btnClose);
		mBtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatsWriter.writeStats(getActivity(), "close_settings", null);
				getActivity().finish();
			}
		});
		
		StatsWriter.writeStats(getActivity(), "view_settings", null);
		
		
		return fragmentView;
	}
	
	/**
	 * Picked or preselected time; timePicker resets both to the current time before opening the
	 * dialog.
	 */
	int mHour;
	int mMinute;

	/**
	 * Opens a 24-hour picker preset to now; choosing a time stores the reminder and schedules it,
	 * while cancelling undoes the reminder.
	 */
	private void timePicker(){
			// preselect the current time
			Calendar c = Calendar.getInstance();
			mHour = c.get(Calendar.HOUR_OF_DAY);
			mMinute = c.get(Calendar.MINUTE);
			
			final TimePickerDialog timePickerDialog =  new TimePickerDialog(getActivity(),
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					        SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Activity.MODE_PRIVATE);
					        Editor e = prefs.edit();
					        e.putBoolean("dailyReminder", true);
					        e.commit();

							Reminder dailyReminder = new Reminder();
					        dailyReminder.id = "dailyReminderID";
					        dailyReminder.description = getString(R.string.daily_tipp_desc);

					        mHour = hourOfDay;
				            mMinute = minute;

				            Calendar calendar = Calendar.getInstance();
				            calendar.setTimeInMillis(System.currentTimeMillis());
				            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				            calendar.set(Calendar.MINUTE, minute);
				            calendar.set(Calendar.SECOND, 0);
				            dailyReminder.date = calendar.getTime();    // next fire event
				            // A time already past today moves to tomorrow: at 14:30, picking 09:15
				            // gives today 09:15, which is before now, so it becomes tomorrow
				            // 09:15; picking 18:00 stays today.
				            if (dailyReminder.date.before(new Date())) {
				            	calendar.add(Calendar.DATE, 1);
				            	dailyReminder.date = calendar.getTime(); 
							}
				            Log.d("ALARM", "first fire timestamp: " + dailyReminder.date);
				            dailyReminder.frequency = 1;
				            DiaryItemProvider.storeItem(Reminder.class, dailyReminder);
				            scheduleDailyReminder(dailyReminder);
				            
				            // Minutes below ten get a leading zero, so hour 7 and minute 5 show as
				            // 7:05 Uhr.
				            dateReminderText.setText(date_time + " "  
				            		+ hourOfDay + ":" + 
				            		(minute<10?"0"+minute:minute) + " Uhr");
						}
					}, mHour, mMinute, true);

			timePickerDialog.show();
	        // Cancel removes the stored Reminder, reschedules, hides the label and drops the
	        // preference; unchecking the toggle at the end fires its listener, which runs the same
	        // removal again.
	        timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {

                    Reminder r = findDailyReminder();
                    if (r != null) {
                        DiaryItemProvider.removeItem(Reminder.class, r);
                    }
                    scheduleDailyReminder(null);

                    dateReminderText.setVisibility(View.GONE);
                    SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Activity.MODE_PRIVATE);
                    Editor e = prefs.edit();
                    e.remove("dailyReminder");
                    e.commit();

                    mToggleReminder.setChecked(false);
                }
            });

		
	}
	
	/**
	 * Delegates scheduling to ReminderAlarmReceiver with the hosting activity.
	 */
	private void  scheduleDailyReminder(Reminder nextReminder) {
		ReminderAlarmReceiver.scheduleNextRemider(getActivity());
	}
	
	
	/**
	 * Setup callback: the code was stored, so the toggle stays checked and the flow ends.
	 */
	@Override
	protected void codeSetUpSuccesful() {
		isNewCodeFlow = false;
	}
	/**
	 * Setup was abandoned: the toggle is unchecked before the flag is cleared, so the resulting
	 * listener call is ignored.
	 */
	@Override
	protected void codeSetUpCancelled() {
		mToggleCode.setChecked(false);
		isNewCodeFlow = false;
	}
	/**
	 * Scans all stored reminders for the fixed id written by timePicker and returns the first
	 * match, or null when the list is null, empty or has no match.
	 */
	private static Reminder findDailyReminder() {
		List<Reminder> allReminders = DiaryItemProvider.getAllItems(Reminder.class);
        if (allReminders != null && allReminders.size() > 0) {
        	for (Reminder reminder : allReminders) {
        		if (reminder.id.equals("dailyReminderID")) {
        			return reminder;
				}
			}
		}
        return null;
	}

	/**
	 * Rebuilds the label from the stored date's hour and minute, padding minutes below ten, e.g.
	 * 8:05; returns an empty string when no reminder is stored.
	 */
	public String getdailyReminder(){
		Reminder dailyReminder;
		dailyReminder = findDailyReminder();

		String returnReminder = "";
		if (dailyReminder != null) {
			Calendar cal = Calendar.getInstance();
			 cal.setTime(dailyReminder.date);
			int hours = cal.get(Calendar.HOUR_OF_DAY);
			int minutes = cal.get(Calendar.MINUTE);
			returnReminder = "Täglich um " + hours + ":"
					+ ((minutes < 10) ? "0" : "") + minutes;
          }
        return returnReminder;
    }

}
