/*
 * Checks the app's search against the bundled content. It covers the live result list on the
 * search screen and how DataManager.performSearch matches titles, page texts and unpublished
 * items. It also checks that searches and lookups return empty or null, without throwing, once the
 * data directory and the DataManager singleton are gone. The first test works through the UI and
 * polls for results that are built off the main thread. The other two call DataManager directly
 * through the private search helper, which keeps only the result titles.
 */
package de.ixririo.gesundernaehrt.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.RunApp;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.datamanager.DataManager;
import de.ixririo.gesundernaehrt.model.SearchResult;
import de.ixririo.gesundernaehrt.ui.LayeredActivity;
import de.ixririo.gesundernaehrt.ui.fragments.DetailFragment;
import de.ixririo.gesundernaehrt.ui.fragments.SearchFragment;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchFindsContentFaqsAndGlossaryFromThreeCharactersAndOpensResults() throws Exception {
        Screens.reset();
        Activity main = RunApp.launch();
        Screens.click(Screens.active(main).getView().findViewById(R.id.searchBtn));
        Activity search = Screens.follow(main);
        View view = Screens.active(search).getView();
        EditText query = (EditText) view.findViewById(R.id.searchQueryInput);
        final ListView results = (ListView) view.findViewById(R.id.searchResultListView);

        query.setText("Br");
        RunApp.settle(500);
        // Two characters start no search, so even after half a second the list has no adapter at
        // all.
        assertNull(results.getAdapter());

        query.setText("Brei");
        // Results come from background work, so the test polls until an adapter is set instead of
        // settling for a fixed time.
        Screens.waitFor(() -> results.getAdapter() != null);
        // Content titles come first, then FAQ and glossary entries with their prefixes, in the
        // order the adapter holds them.
        assertEquals(Arrays.asList("Der erste Brei", "Hirse-Obst-Brei", "Getränke",
                "FAQ: Wie viel Brei ist genug?", "Glossar: Beikost", "Glossar: Eisen"), Screens.items(results));

        Screens.clickItem(results, "Hirse-Obst-Brei");
        assertTrue(Screens.active(search) instanceof DetailFragment);
        search.onBackPressed();
        RunApp.settle(500);
        // The view is taken again from the SearchFragment that the activity holds, and the second
        // query is typed into that fragment.
        view = Screens.fragments(search, SearchFragment.class).get(0).getView();
        final ListView againResults = (ListView) view.findViewById(R.id.searchResultListView);
        ((EditText) view.findViewById(R.id.searchQueryInput)).setText("Honig");
        Screens.waitFor(() -> Screens.items(againResults).equals(Arrays.asList("FAQ: Darf mein Kind Honig essen?")));
        Screens.clickItem(againResults, "FAQ: Darf mein Kind Honig essen?");
        // An FAQ result is not opened here: a layered screen is started with the Faq type's
        // ordinal and the item id as extras, and the search activity finishes.
        Intent faq = shadowOf(search).getNextStartedActivity();
        assertEquals(LayeredActivity.LayerFragmentType.Faq.ordinal(), faq.getIntExtra("LAYER_TYPE", -1));
        assertEquals("f3", faq.getStringExtra("ITEM_ID"));
        assertTrue(search.isFinishing());
    }

    @Test
    public void titlesMatchAlwaysPageTextsOnlyInFullTextAndOnlyWhenPublished() throws Exception {
        Screens.reset();
        Activity main = RunApp.launch();
        // With titleOnly true, "Checkliste" still yields "Der erste Brei" while "Rapsöl" yields
        // nothing; with false, the page texts are searched as well.
        assertEquals(Arrays.asList("Der erste Brei"), search(main, "Checkliste", true));
        assertEquals(Arrays.asList(), search(main, "Rapsöl", true));
        assertEquals(Arrays.asList("Der erste Brei"), search(main, "Rapsöl", false));
        assertEquals(Arrays.asList("Fingerfood"), search(main, "Banane", false));
        // With SHOW_UNPUBLISHED reset to false, this empty result checks the "only when published"
        // part of the test name.
        assertEquals(Arrays.asList(), search(main, "freigegeben", false));
        // searchInFAQs receives the query exactly as given, here in upper case, and the first
        // hit's title is checked.
        assertEquals("FAQ: Wie viel Brei ist genug?", DataManager.getInstance().searchInFAQs("SATT").get(0).title);
    }

    @Test
    public void groupsByTimeSearchesLeaveNoFileOpenAndNoResultsWithoutAnIndex() throws Exception {
        Screens.reset();
        Activity main = RunApp.launch();
        // the bundled groups for the times "0#1#2" and "1#2"
        assertEquals(2, DataManager.getInstance().getIndexObjectsForTime(2).size());
        // full-text searches read the page files and leave none of them open
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) search(main, "Brei", false);
        // /proc/self/fd lists this process's open descriptors on Linux, so leaving one file open
        // per search would add 20 and fail the check.
        assertTrue(new File("/proc/self/fd").list().length < open + 20);

        // as after a failed first unzip: no data directory, no index read yet
        File data = new File(FileHelper.getDataDirectory(main));
        FileHelper.deleteDir(data);
        // Clearing the static instance field makes the next getInstance() build a DataManager with
        // no data directory and no index read.
        ReflectionHelpers.setStaticField(DataManager.class, "instance", null);
        // Every lookup after this point returns an empty list or null rather than throwing.
        assertEquals(Arrays.asList(), search(main, "Brei", true));
        assertNull(DataManager.getInstance().findGroupById("g1", null));
        assertNull(DataManager.getInstance().findDetailById("d1", null));
        assertTrue(DataManager.getInstance().getIndexObjectsForTime(2).isEmpty());
        // The clean-up is repeated because the lookups may have created the directory or instance
        // again; later tests in this JVM then start fresh.
        FileHelper.deleteDir(data);
        ReflectionHelpers.setStaticField(DataManager.class, "instance", null);
    }

    /**
     * Runs performSearch into a new list and returns only the titles, in result order; titleOnly
     * picks title matching over full text.
     */
    private static List<String> search(Activity activity, String query, boolean titleOnly) {
        List<SearchResult> results = new ArrayList<>();
        DataManager.performSearch(activity, query, results, titleOnly);
        List<String> titles = new ArrayList<>();
        for (SearchResult r : results) titles.add(r.title);
        return titles;
    }
}
