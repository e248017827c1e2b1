/*
 * Records, plays and deletes voice memos in the diary with native graphics enabled, so drawn
 * pixels can be inspected. The fresh rule resets the app, and the microphone is replaced by a sine
 * source. Recording runs on its own thread and reports late, so the test mixes real sleeps with
 * idling the main looper and polls until items appear. showsBars reads the visualiser's pixels,
 * and stored waits for the stored memo count.
 */
package de.ixririo.gesundernaehrt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.model.diary.VoiceMemoItem;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoiceMemoTest {

    @Rule
    public final TestRule fresh = DiaryTesting.freshApp();

    /** True when the view, drawn now, shows any pixel in the accent colour (the spectrum bars). */
    private static boolean showsBars(View view) {
        // The view must already be laid out: createBitmap throws IllegalArgumentException for a
        // zero width or height.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        int accent = view.getResources().getColor(R.color.accent_color);
        // The colour must match exactly, so only pixels fully covered by a bar count and
        // antialiased edges do not; the scan stops at the first match.
        for (int x = 0; x < b.getWidth(); x++) for (int y = 0; y < b.getHeight(); y++) if (b.getPixel(x, y) == accent) return true;
        return false;
    }

    @Test
    public void recordStopPlayWithSpectrumAndDeleteWithItsFile() throws Exception {
        DiaryTesting.child("Mia", 60);
        // Both permissions are granted up front so the screen records without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the microphone hears a 1 kHz tone
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // t is the running sample index, kept across reads so the wave continues smoothly from
            // one buffer to the next.
            int t;
            @Override public int readInShortArray(short[] a, int off, int size, boolean blocking) {
                // At 44100 samples per second, a 1000 Hz tone repeats every 44.1 samples; the
                // amplitude of 12000 stays within the short range. Each read fills exactly size
                // samples and reports size.
                for (int i = 0; i < size; i++) a[off + i] = (short) (12000 * Math.sin(2 * Math.PI * 1000 * t++ / 44100.0));
                return size;
            }
        });
        DiaryActivity diary = DiaryTesting.openLane(3);
        View v = diary.diaryLayerFragment.getView();
        ListView list = v.findViewById(R.id.listView);
        View visualizer = v.findViewById(R.id.visualizerView);

        DiaryTesting.click(v, R.id.btnTakeMemo);
        // The recorder runs in real time, so real time must pass; idle then runs the main-looper
        // work that redraws the visualiser.
        Thread.sleep(1300);
        DiaryTesting.idle();
        assertTrue(showsBars(visualizer));
        DiaryTesting.click(v, R.id.imgBtnStop);
        // Polls for at most 50 × 100 ms = 5 s until the stored memo reaches the list.
        for (int i = 0; i < 50 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(100); // the recording thread closes the file, then reports
            DiaryTesting.idle();
        }
        assertEquals(1, list.getAdapter().getCount());
        // About 1.3 s of recording plus thread delays gives a duration from 00:01 to 00:03 at the
        // end of the row.
        assertTrue(DiaryTesting.rows(list).get(0), DiaryTesting.rows(list).get(0).matches(".* \\| 00:0[1-3]"));
        VoiceMemoItem memo = DiaryItemProvider.getAllItems(VoiceMemoItem.class).get(0);
        File audio = new File(FileHelper.getAudioFolderPath(diary) + "/" + memo.filePath);
        assertTrue(audio.length() > 44100);

        // play: the spectrum shows while it plays, and the end resets the controls
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(1300, 0));
        DiaryTesting.tapRow(list, 0);
        DiaryTesting.click(v, R.id.imgBtnPlay);
        // 500 ms of looper time shows elapsed 00:00 against a duration of 1300 ms, which is shown
        // truncated as 00:01.
        shadowOf(diary.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("00:00 / 00:01", ((TextView) v.findViewById(R.id.lblElapsedTime)).getText().toString());
        assertTrue(showsBars(visualizer));
        // A further 1500 ms passes the 1300 ms end, so completion fires and the controls are
        // reset.
        shadowOf(diary.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.INVISIBLE, visualizer.getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.btnTakeMemo).getVisibility());

        DiaryTesting.click(v, R.id.imgBtnDelete);
        DiaryTesting.confirm();
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(audio.exists());

        // A recording is stored as its own item when its row is deleted or an older row is chosen
        // while it runs, and when the screen closes while it runs.
        DiaryTesting.click(v, R.id.btnTakeMemo);
        // The delete is confirmed while the recording is still running; the stop that follows must
        // still store it as one item.
        DiaryTesting.click(v, R.id.imgBtnDelete);
        DiaryTesting.confirm();
        DiaryTesting.click(v, R.id.imgBtnStop);
        assertEquals(1, stored(1));
        DiaryTesting.click(v, R.id.btnTakeMemo);
        DiaryTesting.tapRow(list, 0);
        DiaryTesting.click(v, R.id.imgBtnStop);
        assertEquals(2, stored(2));
        DiaryTesting.click(v, R.id.btnTakeMemo);
        // Closing the screen during a recording; the recorder thread still stores the memo, which
        // stored then waits for.
        diary.onBackPressed();
        DiaryTesting.idle();
        Thread.sleep(300);
        assertEquals(3, stored(3));
    }

    /** Waits until the given number of voice memos is stored (the recording thread reports late); returns the number stored. */
    private static int stored(int n) throws InterruptedException {
        // Gives up after about 5 s and returns the count as it stands, so the caller's
        // assertEquals reports the actual number.
        for (int i = 0; i < 50 && DiaryItemProvider.getAllItems(VoiceMemoItem.class).size() < n; i++) {
            Thread.sleep(100);
            DiaryTesting.idle();
        }
        return DiaryItemProvider.getAllItems(VoiceMemoItem.class).size();
    }
}
