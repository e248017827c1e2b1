/*
 * Lets the user create, edit, delete and share reminders, and lists the stored ones. The three
 * input fields, chosenDate and chosenFrequency form the edit state, and currentReminder is the
 * list entry being edited, or null for a new one. Tapping a row copies that reminder into the edit
 * state through updateFields. Save and delete write through DiaryItemProvider, rebuild the list
 * with updateAdapter, clear the form and reschedule the next alarm via ReminderAlarmReceiver. A
 * nested dialog fragment supplies the frequency as an index into the reminder_frequency string
 * array.
 */
package de.ixririo.gesundernaehrt.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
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
import android.widget.TextView;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.model.diary.Reminder;
import de.ixririo.gesundernaehrt.receiver.ReminderAlarmReceiver;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RemindersFragment extends BaseFragment {

	ListView mListView;
	EditText mTxtDescription;
	EditText mTxtFrequency;
	EditText mTxtDate;
	/**
	 * Reminder being edited, or null, in which case Save creates a new one. A row tap sets it, and
	 * saving, deleting or New clears it.
	 */
	Reminder currentReminder;
	
	/**
	 * Starts at the current time, but updateFields sets it to null whenever the form is cleared.
	 * After the first save, delete or New, a date must be picked again before Save passes its
	 * check.
	 */
	Date chosenDate = new Date();
	/**
	 * Index into R.array.reminder_frequency. The value -1 means no frequency is chosen, and Save
	 * then refuses.
	 */
	int chosenFrequency = -1; 
	
	public static RemindersFragment newInstance() {
		RemindersFragment fragment = new RemindersFragment();
		return fragment;
	}
	
	public RemindersFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getArguments() != null) {
		}
	}
	
	/**
	 * Gives the date field a day.month.year hour:minute pattern with a 24-hour clock. Every other
	 * field falls back to the base class format.
	 */
	protected DateFormat getDateFormatterForField(TextView tv) {
		if (tv == mTxtDate) {
			return new SimpleDateFormat("dd.MM.yyyy HH:mm");
		}
		return super.getDateFormatterForField(tv);
	}
	
	
	/**
	 * Copies the picked value into chosenDate, so Save and the next opening of the picker use it.
	 */
	protected void timePicked(Date pickedDate) {
		super.timePicked(pickedDate);
		chosenDate = pickedDate;
	}
	

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_reminders, container, false);
		Typeface typeface = UIHelper.getRegularTypeface();
		styleAllTextChildren(fragmentView, typeface, true);
		
		mTxtDate = (EditText)fragmentView.findViewById(R.id.txtDate);
		mTxtDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateTimePicker(mTxtDate, chosenDate);
			}
		});
		
		mTxtFrequency = (EditText) fragmentView.findViewById(R.id.txtFrequency);
		mTxtFrequency.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChooseFrequencyDialogFragment newFragment = ChooseFrequencyDialogFragment.newInstance();
				newFragment.show(getFragmentManager(), "chooseFrequency");
				// The callback is assigned after show(). This works because the dialog reads it
				// only when an item is tapped.
				newFragment.callback = new ChooseFrequencyDialogFragment.FrequencyChooseCallback() {
					
					@Override
					public void indexChosen(int index) {
						CharSequence[] strings = getActivity().getResources().getTextArray(R.array.reminder_frequency);						
						mTxtFrequency.setText(strings[index]);
						// Keeps the index, not the label, because the reminder stores the position
						// in the array.
						chosenFrequency = index;
					}
				};
			}
		});
		
		mTxtDescription = (EditText) fragmentView.findViewById(R.id.txtDescription);
		
		LinearLayout listViewHeader = (LinearLayout) fragmentView.findViewById(R.id.listview_header);
		TextView header1 = (TextView) listViewHeader.findViewById(R.id.text1);
		TextView header2 = (TextView) listViewHeader.findViewById(R.id.text2);
		TextView header3 = (TextView) listViewHeader.findViewById(R.id.text3);

		header1.setText(getString(R.string.diary_lblDate));
		header2.setText(getString(R.string.diary_lblFrequency));
		header3.setText(getString(R.string.diary_lblDescription));

		Button btnSave = (Button)fragmentView.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
				// All three inputs are required: a frequency index of 0 or more, a date, and a
				// description that is not blank after trimming. Whitespace-only text fails, though
				// the untrimmed text is what gets stored.
				if (chosenFrequency > -1 && chosenDate != null && mTxtDescription.getText().toString().trim().length() > 0) {
					// When editing, the selected object itself is filled and passed to storeItem.
					// Otherwise a fresh Reminder is filled.
					Reminder r = currentReminder == null ? new Reminder() : currentReminder;
					r.date = chosenDate;
					r.description = mTxtDescription.getText().toString();
					r.frequency = chosenFrequency;
					
					DiaryItemProvider.storeItem(Reminder.class, r);
					// The list is rebuilt before the form is cleared, and the stats count below
					// reads the new adapter. The count therefore reflects the list after the save.
					updateAdapter();
					
					currentReminder = null;
					updateFields();
					
					// Rescheduled after every store and every removal, so the pending alarm
					// follows the current set of stored reminders.
					ReminderAlarmReceiver.scheduleNextRemider(getActivity());
					StatsWriter.writeStats(getActivity(), "save_reminder", "count "+mListView.getAdapter().getCount());
				} else {
					UIHelper.alert(getActivity(), "Fehler", "Bitte f\u00fcllen Sie alle Felder aus.", "Ok");
				}
			}
		});
		
		Button btnNew = (Button)fragmentView.findViewById(R.id.btnNew);
		btnNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentReminder = null;
				updateFields();
			}
		});
		
		
		ImageButton btnDelete = (ImageButton)fragmentView.findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing without a selection. The removal runs only when the user confirms.
				if (currentReminder != null) {
					UIHelper.confirm(getActivity(), "Erinnerung l\u00f6schen", "Soll die gew\u00e4hlte Erinnerung wirklich gel\u00f6scht werden?", "Ja", "Nein", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DiaryItemProvider.removeItem(Reminder.class, currentReminder);
							updateAdapter();
							
							currentReminder = null;
							updateFields();
							
							ReminderAlarmReceiver.scheduleNextRemider(getActivity());
							StatsWriter.writeStats(getActivity(), "delete_reminder", "count "+mListView.getAdapter().getCount());
						}
					});
				}
			}
		});
		
		ImageButton btnShare = (ImageButton)fragmentView.findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentReminder != null) {
					String date = CommonHelper.getDateTimeFormatter().format(currentReminder.date);
					CharSequence[] strings = getActivity().getResources().getTextArray(R.array.reminder_frequency);
					
					// The frequency label is looked up by the stored index.
					String text = "<html><body><b>Erinnerung:</b><br/><p>" + date + " : " + currentReminder.description + " ("+strings[currentReminder.frequency]+")</p></body></html>";
					
					shareTextAndFile(text, getString(R.string.app_name), null, null);
					StatsWriter.writeStats(getActivity(), "share_reminder", "count "+mListView.getAdapter().getCount());
				}
			}
		});
		
		
		mListView = (ListView) fragmentView.findViewById(R.id.listView);
		updateAdapter();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter holds Reminder objects, so the row's item is the stored reminder
				// itself, and it becomes the edit target.
				currentReminder = (Reminder)mListView.getAdapter().getItem(position);
				updateFields();
			}
		});
		StatsWriter.writeStats(getActivity(), "show_reminders", "count "+mListView.getAdapter().getCount());
		return fragmentView;
	}

	
	/**
	 * Copies currentReminder into the inputs and the chosen fields, or resets everything when it
	 * is null. A frequency outside the array, such as 5 with five labels, shows an empty field but
	 * is still kept as chosenFrequency.
	 */
	private void updateFields() {
		
		if (currentReminder != null) {
			CharSequence[] strings = getActivity().getResources().getTextArray(R.array.reminder_frequency);
			if (currentReminder.frequency >= 0 && currentReminder.frequency < strings.length) {
				mTxtFrequency.setText(strings[currentReminder.frequency]);
			} else {
				mTxtFrequency.setText("");
			}
			mTxtDate.setText(CommonHelper.getDateTimeFormatter().format(currentReminder.date));
			mTxtDescription.setText(currentReminder.description);
			
			chosenDate = currentReminder.date;
			chosenFrequency = currentReminder.frequency;
		} else {
			CharSequence[] strings = getActivity().getResources().getTextArray(R.array.reminder_frequency);
			
			chosenDate = null;
			chosenFrequency = -1;
			
			mTxtFrequency.setText("");
			mTxtDate.setText("");
			mTxtDescription.setText("");
		}
	}
	
	
	/**
	 * Reloads all reminders from DiaryItemProvider and sets a new adapter on every call. A null
	 * result becomes an empty list.
	 */
	public void updateAdapter() {
		List<Reminder> reminders = DiaryItemProvider.getAllItems(Reminder.class);
		
		if (reminders == null) {
			reminders = new ArrayList<Reminder>();
		}
		
		// Hides the entry whose id is dailyReminderID. The loop stops right after the removal,
		// because going on with a for-each over a list changed by remove would throw
		// ConcurrentModificationException. Only the first match is removed.
		for (Reminder r : reminders) {
			if ("dailyReminderID".equals(r.id)) {
				reminders.remove(r);
				break;
			}
		}
		
		ArrayAdapter<Reminder> adapter = new ArrayAdapter<Reminder>(getActivity(), R.layout.cell_diary_three_columns, R.id.text1, reminders) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView inflates the three-column cell and writes the item's toString into
				// text1, which is overwritten below.
				ViewGroup v = (ViewGroup) super.getView(position, convertView, parent);
				v.setBackgroundDrawable(RemindersFragment.this.getResources().getDrawable(R.drawable.list_item_bg));
				
				TextView t1 = (TextView)v.findViewById(R.id.text1);
				TextView t2 = (TextView)v.findViewById(R.id.text2);
				TextView t3 = (TextView)v.findViewById(R.id.text3);
				Typeface typeface = UIHelper.getRegularTypeface();
				RemindersFragment.this.styleAllTextChildren(v, typeface, true);
				
				Reminder r = getItem(position);
				t1.setText(CommonHelper.getDateTimeFormatter().format(r.date));
				
				CharSequence[] strings = getActivity().getResources().getTextArray(R.array.reminder_frequency);
				// Same bounds check as in updateFields: an unknown index leaves the column empty.
				if (r.frequency >= 0 && r.frequency < strings.length) {
					t2.setText(strings[r.frequency]);
				} else {
					t2.setText("");
				}
				
				t3.setText(r.description);
				
				return v;
			}
		};
		mListView.setAdapter(adapter);
	}
	

	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	
	// 
	// DIALOG FRAGMENT FOR CHOOSING FREQUENCY
	//
	@SuppressLint("ValidFragment") 
	public static class ChooseFrequencyDialogFragment extends DialogFragment {
		
		public static ChooseFrequencyDialogFragment newInstance() {
			ChooseFrequencyDialogFragment f = new ChooseFrequencyDialogFragment();
			Bundle args = new Bundle();
			f.setArguments(args);
			return f;
		}

		public FrequencyChooseCallback callback = null;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Each tap reports the tapped position, which is the same index into
			// reminder_frequency that the fragment stores.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.diary_lblChooseFrequency)
					.setItems(R.array.reminder_frequency, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Without a callback the choice is ignored, and the dialog still
							// closes.
							if (callback != null) {
								callback.indexChosen(which);
							}
						}
					});
			return builder.create();
		}
		public interface FrequencyChooseCallback {
			public void indexChosen(int index);
		}
	}
}
