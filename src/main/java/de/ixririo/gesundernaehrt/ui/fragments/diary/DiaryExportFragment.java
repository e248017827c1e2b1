/*
 * Collects the diary entries of a chosen date range and passes them to the share chooser as an
 * HTML message, with optional zip attachments. Each date field opens the inherited date picker,
 * and mPickingFrom records which field asked, so datePicked stores the picked date in mFrom or
 * mTo. export widens the range to whole days and builds one paragraph per entry type through
 * appendEntries. It then has addZip pack photos and memos into files/tmp and collect their content
 * URIs. Nothing is shared when the range is reversed, a zip fails, or neither text nor attachments
 * result.
 */
package de.ixririo.gesundernaehrt.ui.fragments.diary;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.model.ProfileProvider;
import de.ixririo.gesundernaehrt.model.diary.ActivityItem;
import de.ixririo.gesundernaehrt.model.diary.Appointment;
import de.ixririo.gesundernaehrt.model.diary.CommentItem;
import de.ixririo.gesundernaehrt.model.diary.DiaryItem;
import de.ixririo.gesundernaehrt.model.diary.WeightItem;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Exports the diary entries of a date range: weights, activities, notes and appointments as text,
 * photos and voice memos as zip attachments, sent through the share chooser.
 */
public class DiaryExportFragment extends BaseFragment {

	private EditText mTxtFrom, mTxtTo;
	private CheckBox mChkPhotos, mChkMemos;
	private Date mFrom, mTo = new Date();
	/**
	 * Each date field's click handler sets this before it opens the picker, so the shared
	 * datePicked callback knows which bound to replace.
	 */
	private boolean mPickingFrom;

	public static DiaryExportFragment newInstance() {
		DiaryExportFragment fragment = new DiaryExportFragment();
		return fragment;
	}

	public DiaryExportFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_diary_export, container, false);
		styleAllTextChildren(fragmentView, UIHelper.getRegularTypeface(), true);

		// The whole diary by default: it can only be opened once a birth date is set.
		mFrom = ProfileProvider.getBirthDate();
		// Without a birth date, the range starts today.
		if (mFrom == null) mFrom = new Date();

		mTxtFrom = (EditText) fragmentView.findViewById(R.id.txtDateFrom);
		mTxtTo = (EditText) fragmentView.findViewById(R.id.txtDateTo);
		mChkPhotos = (CheckBox) fragmentView.findViewById(R.id.chkPhotos);
		mChkMemos = (CheckBox) fragmentView.findViewById(R.id.chkMemos);
		mTxtFrom.setText(CommonHelper.getDateFormatter().format(mFrom));
		mTxtTo.setText(CommonHelper.getDateFormatter().format(mTo));

		mTxtFrom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPickingFrom = true;
				showDatePicker(mTxtFrom, mFrom);
			}
		});
		mTxtTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPickingFrom = false;
				showDatePicker(mTxtTo, mTo);
			}
		});
		fragmentView.findViewById(R.id.btnExport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				export();
			}
		});
		return fragmentView;
	}

	@Override
	protected void datePicked(Date date) {
		super.datePicked(date);
		if (mPickingFrom) mFrom = date;
		else mTo = date;
	}

	private void export() {
		// The range is widened to whole days. For example, a from of 23.10.2015 13:45 becomes
		// 00:00:00.000 and a to of 23.10.2015 08:00 becomes 23:59:59.000, so a one-day range
		// passes the check below and covers all of that day.
		Date from = CommonHelper.normalizeDate(mFrom, 0, 0, 0);
		Date to = CommonHelper.normalizeDate(mTo, 23, 59, 59);
		if (from.after(to)) {
			alert("Hinweis", "Das Startdatum muss vor dem Enddatum liegen.", "Ok");
			return;
		}

		StringBuilder entries = new StringBuilder();
		appendEntries(entries, "Gewicht", WeightItem.class, from, to);
		appendEntries(entries, "Aktivitäten", ActivityItem.class, from, to);
		appendEntries(entries, "Notizen", CommentItem.class, from, to);
		appendEntries(entries, "Termine", Appointment.class, from, to);

		// Zips go to files/tmp, the folder the app's FileProvider serves.
		ArrayList<Uri> files = new ArrayList<>();
		File dir = new File(getActivity().getFilesDir(), "tmp");
		dir.mkdirs();
		// Any zip failure ends the export with an alert, before stats are written or anything is
		// shared.
		try {
			if (mChkPhotos.isChecked()) {
				addZip(files, new File(dir, "Fotos.zip"), true);
			}
			if (mChkMemos.isChecked()) {
				addZip(files, new File(dir, "Sprachaufzeichnungen.zip"), false);
			}
		} catch (Exception e) {
			Log.e("DiaryExportFragment", "Error zipping files!", e);
			alert("Fehler!", "Beim Erstellen des Exports ist ein Fehler aufgetreten.", "Ok");
			return;
		}

		// entries is still empty here because appendEntries adds a paragraph only for types that
		// have matching lines, so this check detects a range with nothing to export.
		if (entries.length() == 0 && files.isEmpty()) {
			alert("Hinweis", "Im gewählten Zeitraum gibt es keine Einträge.", "Ok");
			return;
		}

		String html = "<html><body><b>Tagebuch vom " + CommonHelper.getDateFormatter().format(from)
				+ " bis " + CommonHelper.getDateFormatter().format(to) + "</b><br/>" + entries + "</body></html>";
		StatsWriter.writeStats(getActivity(), "export_diary", "files " + files.size());
		// A null list is passed instead of an empty one when there are no attachments.
		shareTextAndFile(html, getString(R.string.app_name) + " - Tagebuch", files.isEmpty() ? null : files, null);
	}

	/**
	 * Adds one paragraph with the German text lines of all entries of a type in the range.
	 */
	private <T extends DiaryItem> void appendEntries(StringBuilder sb, String title, Class<T> clazz, Date from, Date to) {
		List<T> items = DiaryItemProvider.getAllItems(clazz);
		if (items == null) return;
		StringBuilder lines = new StringBuilder();
		for (T item : items) {
			// Entries without a date are skipped. The others are HTML-escaped so that characters
			// like < and & show as text, and line breaks in multi-line texts become <br/>.
			if (item.date != null && item.isInTimeframe(from, to)) {
				lines.append(TextUtils.htmlEncode(item.toString()).replace("\n", "<br/>")).append("<br/>");
			}
		}
		if (lines.length() > 0) {
			sb.append("<p><b>").append(title).append("</b><br/>").append(lines).append("</p>");
		}
	}

	/**
	 * An empty range adds nothing; a failed zip throws.
	 */
	private void addZip(List<Uri> files, File zip, boolean photos) throws Exception {
		// The zips use the picker dates mFrom and mTo as they are, not the day-widened from and to
		// of export.
		int status = photos
				? FileHelper.zipFotos(mFrom, mTo, zip.getAbsolutePath())
				: FileHelper.zipMemos(mFrom, mTo, zip.getAbsolutePath(), getActivity());
		if (status == FileHelper.ZIP_STATUS_ERROR) {
			throw new Exception("zip failed: " + zip);
		}
		// Any status other than OK or ERROR adds no attachment and raises no error.
		if (status == FileHelper.ZIP_STATUS_OK) {
			// The content URI lets the app chosen in the share chooser read the zip from
			// files/tmp.
			files.add(FileProvider.getUriForFile(getActivity(), "de.ixririo.gesundernaehrt.fileprovider", zip));
		}
	}
}
