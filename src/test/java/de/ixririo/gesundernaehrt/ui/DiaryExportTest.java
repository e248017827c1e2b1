/*
 * Robolectric test of the diary export layer. For each of the five days before today it stores a
 * note, a photo entry and a voice memo. The photo entry points to a small file in the cache folder
 * by full path, and the memo names its file in the audio folder by file name only. The test opens
 * the diary and the export layer, checks that a reversed date range is refused, then exports from
 * four to two days ago. It reads the shared intent: its text must hold exactly the notes of days 2
 * to 4, and its two stream URIs are zips whose entry names are listed.
 */
package de.ixririo.gesundernaehrt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.RunApp;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.model.diary.CommentItem;
import de.ixririo.gesundernaehrt.model.diary.DiaryItem;
import de.ixririo.gesundernaehrt.model.diary.PhotoItem;
import de.ixririo.gesundernaehrt.model.diary.VoiceMemoItem;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;
import de.ixririo.gesundernaehrt.ui.fragments.diary.DiaryExportFragment;

@RunWith(RobolectricTestRunner.class)
public class DiaryExportTest {

    @Rule
    public final TestRule fresh = DiaryTesting.freshApp();

    private static <T extends DiaryItem> T store(Class<T> type, T item, int daysAgo) {
        // The entry's date is set from DiaryTesting.daysAgo before storing, and the same object is
        // returned so the caller can keep using it.
        item.date = DiaryTesting.daysAgo(daysAgo).getTime();
        DiaryItemProvider.storeItem(type, item);
        return item;
    }

    private static File file(File dir, String name) throws Exception {
        File f = new File(dir, name);
        // Each file holds its own name as content, so it is non-empty and distinct from the
        // others.
        try (FileWriter w = new FileWriter(f)) {
            w.write(name);
        }
        return f;
    }

    private static List<String> zipped(DiaryActivity a, Uri zip) throws Exception {
        List<String> names = new ArrayList<>();
        // Only entry names are collected; the zip is read through the content resolver from the
        // URI that was shared.
        try (ZipInputStream in = new ZipInputStream(a.getContentResolver().openInputStream(zip))) {
            for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        return names;
    }

    @Test
    public void exportSendsEntriesPhotosAndMemosOfTheRangeBoundsIncluded() throws Exception {
        DiaryTesting.child("Mia", 60);
        for (int daysAgo = 1; daysAgo <= 5; daysAgo++) {
            CommentItem note = new CommentItem();
            note.description = "Notiz " + daysAgo;
            store(CommentItem.class, note, daysAgo);
            PhotoItem photo = new PhotoItem();
            photo.imgPath = file(MainApplication.getAppContext().getCacheDir(), "foto" + daysAgo + ".jpg").getPath();
            store(PhotoItem.class, photo, daysAgo);
            VoiceMemoItem memo = new VoiceMemoItem();
            // The memo keeps only the file name, while its file is written into the audio folder,
            // so the export has to find it there by name.
            memo.filePath = file(new File(FileHelper.getAudioFolderPath(MainApplication.getAppContext())), "memo" + daysAgo + ".3gp").getName();
            store(VoiceMemoItem.class, memo, daysAgo);
        }
        DiaryActivity diary = DiaryTesting.open(new Intent(MainApplication.getAppContext(), DiaryActivity.class));
        // Opening export must put a DiaryExportFragment in the diary layer; its view holds the
        // date fields and the export button.
        DiaryTesting.click(diary.getWindow().getDecorView(), R.id.diaryExport);
        assertTrue(diary.diaryLayerFragment instanceof DiaryExportFragment);
        View v = diary.diaryLayerFragment.getView();

        // a range that ends before it starts is refused
        DiaryTesting.pickDate(v, R.id.txtDateFrom, DiaryTesting.daysAgo(2));
        DiaryTesting.pickDate(v, R.id.txtDateTo, DiaryTesting.daysAgo(4));
        DiaryTesting.click(v, R.id.btnExport);
        assertTrue(RunApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Das Startdatum muss vor dem Enddatum liegen."));

        // from 4 to 2 days ago: both bound days are in, the days around them are out
        DiaryTesting.pickDate(v, R.id.txtDateFrom, DiaryTesting.daysAgo(4));
        DiaryTesting.pickDate(v, R.id.txtDateTo, DiaryTesting.daysAgo(2));
        DiaryTesting.click(v, R.id.btnExport);
        Intent sent = DiaryTesting.shared(diary);
        String text = sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        for (int daysAgo = 1; daysAgo <= 5; daysAgo++) {
            // Each note must appear exactly when 2 <= daysAgo <= 4, so days 1 and 5 are out and
            // both bounds are in; the full text is the failure message.
            assertEquals(text, daysAgo >= 2 && daysAgo <= 4, text.contains("Notiz " + daysAgo));
        }
        List<Uri> zips = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The test takes the first URI as the photo zip and the second as the memo zip.
        assertEquals(2, zips.size());
        List<String> photos = zipped(diary, zips.get(0)), memos = zipped(diary, zips.get(1));
        // Each zip holds 3 entries, one for each of the days 2, 3 and 4.
        assertEquals(3, photos.size());
        assertTrue(photos.contains("foto2.jpg") && photos.contains("foto4.jpg"));
        assertEquals(3, memos.size());
        assertFalse(memos.contains("memo5.3gp") || memos.contains("memo1.3gp"));
    }
}
