/*
 * Keeps dated text notes: a form with a date field and a description edits one selected note, and
 * a list below shows all stored notes. A list click copies the row into currentCommentItem and the
 * form; save writes the form back into that item or a new one through DiaryItemProvider, reloads
 * the list and clears the selection. currentCommentItem and chosenDate are shared by the date
 * picker, list clicks and the new, save, delete and share buttons. A fullscreen editor copies the
 * text in when it opens and back when it closes. Showing the view, save, delete, share and opening
 * fullscreen are logged through StatsWriter.
 */
package de.ixririo.gesundernaehrt.ui.fragments.diary;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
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
import android.widget.TextView;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.model.diary.CommentItem;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentsFragment extends BaseFragment {

	EditText mTxtDescription;
	EditText mTxtDescriptionBig;
	EditText mTxtDate;
	/**
	 * Starts at the current time, so a save before any pick or selection uses now. After
	 * updateFields runs with no selection it becomes null, and save is refused until a date is
	 * picked.
	 */
	Date chosenDate = new Date();

	ListView mListView;

	/**
	 * The note being edited. Null means save creates a new item, and delete and share do nothing.
	 */
	CommentItem currentCommentItem;
	/**
	 * Overlay holding mTxtDescriptionBig and its close button. It is shown or hidden only by
	 * changing its visibility.
	 */
	View mLargeLayout;
	

	/**
	 * Use this factory method to create a new instance of this fragment.
	 * 
	 * @return A new instance of fragment CommentsFragment.
	 */
	public static CommentsFragment newInstance() {
		CommentsFragment fragment = new CommentsFragment();
		return fragment;
	}


	public CommentsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		}
	}

	@Override
	protected void datePicked(Date pickedDate) {
		super.datePicked(pickedDate);
		// The picked date becomes the date the next save writes into the note.
		chosenDate = pickedDate;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final ViewGroup fragmentView = (ViewGroup) inflater.inflate(
				R.layout.fragment_diary_comment, container, false);

		// Get the typeface
		Typeface typeface = UIHelper.getRegularTypeface();

		styleAllTextChildren(fragmentView, typeface, true);

		mTxtDate = (EditText) fragmentView.findViewById(R.id.txtDate);

		mTxtDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker starts from chosenDate, which is null after New, after a save or
				// after a delete.
				showDatePicker(mTxtDate, chosenDate);

			}
		});

		mTxtDescription = (EditText) fragmentView
				.findViewById(R.id.txtDescription);
		mTxtDescriptionBig = (EditText) fragmentView
				.findViewById(R.id.txtDescriptionBig);

		mLargeLayout = fragmentView.findViewById(R.id.layoutBigEdit);

		// ListView clicking done at bottom
		mTxtDescription.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean hideKeyboard = false;
				// Enter on key-down hides the keyboard and returns true, which consumes the event.
				// Other keys and key-up events return false and are handled normally by the field.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						hideKeyboard();
						hideKeyboard = true;
						break;
					}
				}

				return hideKeyboard;
			}
		});

		LinearLayout listViewHeader = (LinearLayout) fragmentView
				.findViewById(R.id.listview_header);

		TextView header1 = (TextView) listViewHeader.findViewById(R.id.text1);
		TextView header2 = (TextView) listViewHeader.findViewById(R.id.text2);

		header1.setText(getString(R.string.diary_lblDate));
		header2.setText(getString(R.string.diary_lblComment));

		Button btnSave = (Button) fragmentView.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard();
				try {
					// check the content
					String desc = mTxtDescription.getText().toString();

					// Empty or whitespace-only text is rejected, and so is a missing date, for
					// example after pressing New without picking one.
					if (desc == null
							|| desc.trim().length() <= 0
							|| chosenDate == null) {
						UIHelper.alert(
								getActivity(),
								"Fehler",
								"Bitte f\u00fcllen Sie alle Felder aus.",
								"Ok");
					}

					else {
						// ok
						CommentItem item = currentCommentItem;
						// Reusing the selected object makes save edit that note. With no
						// selection, a fresh CommentItem is filled and stored.
						if (item == null)
							item = new CommentItem();

						item.date = chosenDate;
						item.description = desc;

						DiaryItemProvider.storeItem(CommentItem.class, item);
						// Reloading the list shows the stored change. Clearing the selection
						// afterwards means the next save starts a new note.
						updateAdapter();
						currentCommentItem = null; // prevent "modify" when
													// pressing save on a new
													// entry
						updateFields();
						StatsWriter.writeStats(getActivity(),
								"save_text_memo",
								"count "+mListView.getAdapter().getCount());
					}
				} catch (Exception e) {
					// Any exception while storing or refreshing ends here with a generic alert
					// instead of crashing the fragment.
					UIHelper.alert(
							getActivity(),
							"Fehler",
							"Bitte f\u00fcllen Sie alle Felder korrekt aus.",
							"Ok");
				}

			}
		});

		Button btnNew = (Button) fragmentView.findViewById(R.id.btnNew);
		btnNew.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard();
				currentCommentItem = null;
				updateFields();

			}
		});

		ImageButton btnDelete = (ImageButton) fragmentView
				.findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard();
				// Without a selection, delete does nothing. Removal runs only inside the listener
				// handed to UIHelper.confirm.
				if (currentCommentItem != null) {
					// Confirm
					UIHelper.confirm(
							getActivity(),
							"Eintrag l" + ((char) 246) + "schen",
							"Soll der gew" + ((char) 228)
									+ "hlte Eintrag wirklich gel"
									+ ((char) 246) + "scht werden?",
							"Ja",
							"Nein",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// This reads currentCommentItem when the dialog button is
									// pressed, not when the delete button was pressed.
									DiaryItemProvider.removeItem(CommentItem.class,currentCommentItem);
									updateAdapter();
									currentCommentItem = null;
									updateFields();
									StatsWriter.writeStats(getActivity(),
											"delete_text_memo",
											"count "+mListView.getAdapter().getCount());

								}
							});
				}
			}
		});
		

		ImageButton btnShare = (ImageButton) fragmentView.findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (currentCommentItem!=null) {
					String shareString = "";
					// The shared HTML holds a bold "Notiz vom:" line, then the formatted date, " :
					// " and the note text.
					shareString = CommonHelper.getDateFormatter().format(currentCommentItem.date);
					
					String shareHtml = "<html><body><b>Notiz vom:</b><br/><p>"+
							shareString+" : "+
							currentCommentItem.description+"</p></body></html>";
					
					shareTextAndFile(shareHtml, getString(R.string.app_name), null, null);
					StatsWriter.writeStats(getActivity(),
							"share_text_memo", "count "+
							mListView.getAdapter().getCount());
				
				
			}}
		});
		
		ImageButton btnFullscreen = (ImageButton) fragmentView.findViewById(R.id.btnFullscreen);
		btnFullscreen.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Fullscreen edits reach the small field only when the close button copies them
				// back.
				mTxtDescriptionBig.setText(mTxtDescription.getText());
				mLargeLayout.setVisibility(View.VISIBLE);
				StatsWriter.writeStats(getActivity(),
						"text_memo_open_fullscreen");
			}
		});
		
		Button btnCloseFullscreen = (Button) mLargeLayout.findViewById(R.id.btnCloseFullscreen);
		btnCloseFullscreen.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTxtDescription.setText(mTxtDescriptionBig.getText());
				mLargeLayout.setVisibility(View.GONE);
				
			}
		});
		

		// Define list view
		mListView = (ListView) fragmentView.findViewById(R.id.listView);
		// mListView must be assigned before this call, because updateAdapter sets its adapter.
		updateAdapter();

		// ListView clicking
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				view.setSelected(true);
				// The clicked row's item becomes the selection, and the form is refilled from it.
				currentCommentItem = (CommentItem) mListView
						.getAdapter().getItem(pos);
				updateFields();

			}
		});

		StatsWriter.writeStats(getActivity(), "view_text_memos",
				"count " + mListView.getAdapter().getCount());
		return fragmentView;
	}

	/**
	 * Mirrors currentCommentItem into the form, showing null fields as empty. With no selection,
	 * it clears both fields and sets chosenDate to null, so the next save needs a freshly picked
	 * date.
	 */
	private void updateFields() {
		if (currentCommentItem != null) {
			if (currentCommentItem.date!=null) {
				mTxtDate.setText(CommonHelper.getDateFormatter().format(
						currentCommentItem.date));
			} else {
				mTxtDate.setText("");
			}
			if (currentCommentItem.description!=null) {
				mTxtDescription.setText(currentCommentItem.description);
			} else {
				mTxtDescription.setText("");
			}
			chosenDate = currentCommentItem.date;
		} else {
			chosenDate = null;
			mTxtDate.setText("");
			mTxtDescription.setText("");
		}
	}

	/**
	 * Updates the list view with the new values from database.
	 */
	public void updateAdapter() {
		// Each call loads all notes again and builds a new adapter. A null result becomes an empty
		// list, so the list simply shows no rows.
		List<CommentItem> CommentItems = DiaryItemProvider.getAllItems(CommentItem.class);
		if (CommentItems==null) CommentItems = new ArrayList<CommentItem>();

		ArrayAdapter<CommentItem> adapter = new ArrayAdapter<CommentItem>(
				getActivity(), R.layout.cell_diary_two_columns,
				R.id.text1, CommentItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewGroup v = (ViewGroup) super.getView(position, convertView,
						parent);

				TextView t1 = (TextView) v.findViewById(R.id.text1);
				TextView t2 = (TextView) v.findViewById(R.id.text2);

				// Get the typeface
				Typeface typeface = UIHelper.getRegularTypeface();
				// Styling runs on every getView call because rows may be recycled views.
				styleAllTextChildren(v, typeface, true);

				CommentItem item = this.getItem(position);
				// The first column shows the formatted date and the second shows the note text, or
				// nothing when the text is null.
				t1.setText(CommonHelper.getDateFormatter().format(item.date));
				if (item.description != null) {
					t2.setText(item.description);
				} else {
					t2.setText("");
				}
				
				// The row background is set again each time so recycled rows keep the list item
				// look.
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_item_bg));

				return v;
			}
		};

		mListView.setAdapter(adapter);
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	

}
