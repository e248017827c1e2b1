/*
 * Lets the user record short voice memos, list the stored ones, and play or delete a selected one.
 * onCreateView wires up the buttons and the list. Tapping a row sets currentItem and the static
 * mFileName path, which startPlaying then passes to an AudioPlaybackManager. startRecording
 * creates a new item with a random file name and records into that file on an
 * AudioRecordingThread. When the thread reports success, the item is stored through
 * DiaryItemProvider and the list is rebuilt. The playing and recording flags gate the button
 * handlers, and while either is set, a runnable that reposts itself on mHandler refreshes the
 * elapsed-time label once a second.
 */
package de.ixririo.gesundernaehrt.ui.fragments.diary;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.skd.androidrecording.audio.AudioPlaybackManager;
import com.skd.androidrecording.audio.AudioRecordingHandler;
import com.skd.androidrecording.audio.AudioRecordingThread;
import com.skd.androidrecording.video.PlaybackHandler;
import com.skd.androidrecording.visualizer.VisualizerView;
import com.skd.androidrecording.visualizer.renderer.BarGraphRenderer;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.CryptoHelper;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.model.diary.VoiceMemoItem;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VoiceMemoFragment extends BaseFragment {
	private static final String LOG_TAG = "VoiceMemoFragment";
	/**
	 * Full path of the memo to play or record. It is set by updateFields for a selected row and by
	 * startRecording for a new file. Being static, it is shared by every instance of this
	 * fragment.
	 */
	private static String mFileName = null;
	VoiceMemoItem currentItem;
	TextView lblDate;
	ImageView btnRecord;
	ImageButton btnPlay, btnStop;
	TextView lblTakeMemo, lblElapsedTime;
	ListView mListView;
	/**
	 * Formats dates as day.month.year hours:minutes, both for the header label and for the list
	 * rows.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	/**
	 * Created on the thread that builds the fragment. Recording callbacks post through it so that
	 * view updates run there.
	 */
	Handler mHandler = new Handler();
	private boolean playing;
	AudioPlaybackManager playbackManager;
	private boolean recording;
	AudioRecordingThread recordingThread;
	VisualizerView visualizerView;
	/**
	 * Wall-clock milliseconds when the current recording began. It drives both the live counter
	 * and the stored duration.
	 */
	long recStartTime;

	public static VoiceMemoFragment newInstance() {
		VoiceMemoFragment fragment = new VoiceMemoFragment();

		return fragment;
	}

	public VoiceMemoFragment() {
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
		ViewGroup fragmentView =  (ViewGroup)inflater.inflate(
				R.layout.fragment_diary_voice, container, false);
		Typeface typeface = UIHelper.getRegularTypeface();
		styleAllTextChildren(fragmentView, typeface, true);

		btnPlay = (ImageButton) fragmentView.findViewById(R.id.imgBtnPlay);
		btnStop = (ImageButton) fragmentView.findViewById(R.id.imgBtnStop);
		btnRecord = (ImageView) fragmentView.findViewById(R.id.btnTakeMemo);
		lblTakeMemo = (TextView) fragmentView.findViewById(R.id.lblTakeMemo);
		lblElapsedTime = (TextView) fragmentView.findViewById(R.id.lblElapsedTime);
		lblDate = (TextView) fragmentView.findViewById(R.id.lblVoiceRecorderDate);



		// The take-memo hint is hidden here and in every start and stop path below.
		lblTakeMemo.setVisibility(View.GONE);
		btnRecord.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startRecording();
			}
		});

		btnPlay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Play is ignored while recording, because both actions share the visualizer and
				// the elapsed-time label.
				if (!recording)
					startPlaying();
			}
		});

		btnStop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// One stop button serves both modes, so each active mode is ended.
				if (playing)
					stopPlaying();
				if (recording)
					stopRecording();
			}
		});

		LinearLayout listViewHeader = (LinearLayout) fragmentView.findViewById(R.id.listview_header);
		TextView header1 = (TextView) listViewHeader.findViewById(R.id.text1);
		TextView header2 = (TextView) listViewHeader.findViewById(R.id.text2);
		header1.setText(getString(R.string.diary_lblDate));
		header2.setText(getString(R.string.diary_lblLength));


		ImageButton btnDelete = (ImageButton)fragmentView.findViewById(R.id.imgBtnDelete);
		btnDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick (View v){
				if (currentItem != null){
					UIHelper.confirm(getActivity(), "Sprachaufzeichnung löschen", "Soll die gewählte Sprachaufzeichnung wirklich gelöscht werden?", "Ja", "Nein", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DiaryItemProvider.removeItem(VoiceMemoItem.class, currentItem);
							// The list is reloaded before currentItem is cleared. updateFields
							// does nothing for null, so the date label keeps showing the deleted
							// memo's date.
							updateAdapter();
							currentItem = null;
							updateFields();
							// Logs the count after removal, read from the adapter that
							// updateAdapter just replaced.
							StatsWriter.writeStats(getActivity(), "delete_voice_memo", "count "+mListView.getAdapter().getCount());

						}
					});


				}
			}
		});

		mListView = (ListView) fragmentView.findViewById(R.id.listView);
		updateAdapter();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only selects the row. Playback starts with the play button, which uses the path
				// that updateFields derives.
				currentItem = (VoiceMemoItem) mListView.getAdapter().getItem(position);
				view.setSelected(true);
				updateFields();

			}
		});
		visualizerView = (VisualizerView)fragmentView.findViewById(R.id.visualizerView);
		visualizerView.setVisibility(View.INVISIBLE);
		setupVisualizer();
		// updateAdapter has already run, so the adapter is set and the count is the number of
		// stored memos.
		StatsWriter.writeStats(getActivity(), "view_voice_memos", "count "+mListView.getAdapter().getCount());

		lblDate.setText(sdf.format(new Date()));
		UIHelper.animateButton(btnRecord);
		return fragmentView;
	}

	private void updateFields() {
		if (currentItem != null){
			lblDate.setText(sdf.format(currentItem.date));
			mFileName = FileHelper.getAudioFolderPath(getActivity());
			mFileName += "/" + currentItem.filePath;
		}
	}

	/**
	 * Builds a fresh adapter from all stored memos on every call and replaces the previous one. A
	 * null result from the provider is shown as an empty list.
	 */
	public void updateAdapter(){
		List<VoiceMemoItem> VoiceMemoItems = DiaryItemProvider.getAllItems(VoiceMemoItem.class);
		if (VoiceMemoItems == null) {
			VoiceMemoItems = new ArrayList<>();
		}
		ArrayAdapter adapter = new ArrayAdapter<VoiceMemoItem>(getActivity(), R.layout.cell_diary_two_columns, R.id.text1, VoiceMemoItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewGroup v = (ViewGroup) super.getView(position, convertView, parent);
				// The row view may be recycled through convertView, so its background and fonts
				// are reapplied on each call.
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_item_bg));
				TextView t1 = (TextView) v.findViewById(R.id.text1);
				TextView t2 = (TextView) v.findViewById(R.id.text2);
				Typeface typeface = UIHelper.getRegularTypeface();
				styleAllTextChildren(v, typeface, true);
				VoiceMemoItem item = getItem(position);
				t1.setText(sdf.format(item.date));
				// Duration is stored in whole seconds and converted to milliseconds for
				// formatMilliseconds, so 65 gives "01:05".
				t2.setText(formatMilliseconds(item.duration * 1000));
				return v;
			}
		};
		mListView.setAdapter(adapter);

	}

	private void startPlaying() {
		if (currentItem != null && !recording) {
			StatsWriter.writeStats(getActivity(), "play_voice_memo");
			lblElapsedTime.setVisibility(View.VISIBLE);
			lblTakeMemo.setVisibility(View.GONE);
			btnRecord.setVisibility(View.INVISIBLE);
			visualizerView.setVisibility(View.VISIBLE);
			// A second tap during the same session toggles between pause and resume on the
			// existing manager instead of reloading the file.
			if (playing) {
				if (playbackManager.isPlaying()) {
					playbackManager.pause();
					btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.play));
				}else {
					btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.pause));
					playbackManager.start();
				}
			} else {
				// The flag is set before the manager is created. The ticker below checks it to
				// decide whether to reschedule itself.
				playing = true;
				playbackManager = new AudioPlaybackManager(getActivity(), visualizerView, new PlaybackHandler() {
					@Override
					public void onPreparePlayback() {

					}

					@Override
					public void onComplete() {
						// Reaching the end of the file runs the same cleanup as the stop button.
						stopPlaying();
					}
				});
				playbackManager.setupPlayback(mFileName);
				playbackManager.start();

				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// The ticker ends itself once stopPlaying clears the flag. The null check
						// covers the moment after dispose, when the manager is gone.
						if (playing) {
							if (playbackManager != null) {
								lblElapsedTime.setText(formatMilliseconds(playbackManager.getCurrentPosition()) + " / " + formatMilliseconds(playbackManager.getDuration()));
							}
							mHandler.postDelayed(this, 1000);
						}
					}
				};
				mHandler.post(runnable);

				btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.pause));
			}
		}
	}

	private void stopPlaying() {
		lblElapsedTime.setVisibility(View.INVISIBLE);
		visualizerView.setVisibility(View.INVISIBLE);
		lblTakeMemo.setVisibility(View.GONE);
		btnRecord.setVisibility(View.VISIBLE);
		btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.play));
		// Cleared before the manager is disposed, so a pending ticker run stops at its flag check.
		playing = false;
		if (playbackManager != null) {
			playbackManager.dispose();
			playbackManager = null;
		}
	}


	public void startRecording() {

		// Runtime permission checks apply from API 23 on. Each missing permission triggers a
		// request, and the method returns without recording, so the user has to tap record again
		// once access is granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//Zugriff auf externen Speicher muss erlaubt sein
			if (ContextCompat.checkSelfPermission(getContext(),
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {

				ActivityCompat.requestPermissions((Activity)getContext(),
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						1);

				return;
			}
			if (ContextCompat.checkSelfPermission(getContext(),
					Manifest.permission.RECORD_AUDIO)
					!= PackageManager.PERMISSION_GRANTED) {

				ActivityCompat.requestPermissions((Activity)getContext(),
						new String[]{Manifest.permission.RECORD_AUDIO},
						1);

				return;
			}
		}

		// A second tap while recording does nothing, because only the stop button ends a
		// recording.
		if (!recording) {
			StatsWriter.writeStats(getActivity(), "record_voice_memo", "count "+mListView.getAdapter().getCount());
			btnPlay.setEnabled(false);
			lblElapsedTime.setVisibility(View.VISIBLE);
			lblTakeMemo.setVisibility(View.GONE);
			btnRecord.setImageDrawable(getResources().getDrawable(R.drawable.record_big));
			btnRecord.setAlpha(0.4f);
			visualizerView.setVisibility(View.VISIBLE);
			recording = true;
			currentItem = new VoiceMemoItem();
			currentItem.date = new Date();
			// Only the bare file name is kept on the item. updateFields later rebuilds the full
			// path from the audio folder.
			currentItem.filePath = CryptoHelper.getRandomString(5) + ".3gp";
			lblDate.setText(
					sdf.format(currentItem.date)
			);
			mFileName = FileHelper.getAudioFolderPath(getActivity());
			mFileName += "/" + currentItem.filePath;
			// The new item is captured now, so the success callback stores it even if currentItem
			// is replaced or cleared in the meantime.
			final VoiceMemoItem recordedItem = currentItem;
			recordingThread = new AudioRecordingThread(mFileName, new AudioRecordingHandler() {
				@Override
				public void onFftDataCapture(final byte[] bytes) {
					// FFT frames arrive from the recording thread and are handed to the main
					// thread before they touch the visualizer.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (visualizerView != null) {
								visualizerView.updateVisualizerFFT(bytes);
							}
						}
					});

				}

				@Override
				public void onRecordSuccess() {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Elapsed wall time is truncated to whole seconds, so 65400 ms gives
							// 65.
							recordedItem.duration = (int) (System.currentTimeMillis() - recStartTime) / 1000;
							// Stores the item this recording started with, whatever row is
							// selected now. After the screen has closed, there is no list to update.
							DiaryItemProvider.storeItem(VoiceMemoItem.class, recordedItem);
							if (getActivity() != null) updateAdapter();
						}
					});
				}

				@Override
				public void onRecordingError() {
					// Only an alert is shown here. The flags and buttons keep their recording
					// state until stop is pressed.
					alert("Fehler", "Fehler beim Aufnehmen.", "Ok");
				}

				@Override
				public void onRecordSaveError() {
					alert("Fehler", "Die Aufnahme konnte nicht gesepichert werden! Vielleicht ist kein Platz mehr?", "Ok");
				}
			});

			recordingThread.start();
			// The start time is taken after the thread starts, so the counter and the stored
			// duration both measure from this point.
			recStartTime = System.currentTimeMillis();
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					if (recording) {
						// Shows elapsed time next to a fixed one-minute mark, for example "00:12/
						// 01:00".
						lblElapsedTime.setText(formatMilliseconds(System.currentTimeMillis() - recStartTime) + "/ 01:00");
						mHandler.postDelayed(this, 1000);
					}
				}
			};
			mHandler.post(runnable);


		}
	}

	/**
	 * Splits the value into whole minutes and leftover seconds, each padded to two digits. For
	 * example, 65400 ms gives min 1 and secs 65 - 60 = 5, so "01:05". Minutes are not wrapped into
	 * hours, so 3725000 ms gives "62:05".
	 */
	private String formatMilliseconds(long msecs) {

		int min = (int) (msecs / 1000 / 60);
		int secs =  (int)(msecs/1000 - min * 60);
		return (min < 10 ? "0" :"") + min + ":" + (secs < 10 ? "0" :"") + secs;
	}

	private void stopRecording() {
		btnPlay.setEnabled(true);
		lblElapsedTime.setVisibility(View.INVISIBLE);
		visualizerView.setVisibility(View.INVISIBLE);
		lblTakeMemo.setVisibility(View.GONE);
		btnRecord.setVisibility(View.VISIBLE);
		btnRecord.setImageDrawable(getResources().getDrawable(R.drawable.voice_big));
		btnRecord.setAlpha(1.0f);

		if (recordingThread != null) {
			// Clearing the flag also ends the recording ticker at its next check.
			recording = false;
			recordingThread.stopRecording();
			recordingThread = null;
		}
	}

	private void setupVisualizer() {
		// A single bar-graph renderer drawn in the accent colour. This is set up once per view,
		// before anything plays or records.
		Paint paint = new Paint();
		paint.setStrokeWidth(5f);
		paint.setAntiAlias(true);
		paint.setColor(getResources().getColor(R.color.accent_color));

		BarGraphRenderer barGraphRendererBottom = new BarGraphRenderer(2, paint, false);
		visualizerView.addRenderer(barGraphRendererBottom);

	}


	@Override
	public void onDestroyView() {
		// Leaving the screen ends playback and recording as the stop button does; the recording
		// is still stored.
		if (playing)
			stopPlaying();
		if (recording)
			stopRecording();
		super.onDestroyView();
	}

	@Override
	public void onAttach (Activity activity){
		super.onAttach(activity);
	}

}
