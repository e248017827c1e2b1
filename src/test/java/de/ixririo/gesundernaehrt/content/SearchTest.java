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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.RunApp;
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
        assertNull(results.getAdapter());

        query.setText("Brei");
        Screens.waitFor(() -> results.getAdapter() != null);
        assertEquals(Arrays.asList("Der erste Brei", "Hirse-Obst-Brei", "Getränke",
                "FAQ: Wie viel Brei ist genug?", "Glossar: Beikost", "Glossar: Eisen"), Screens.items(results));

        Screens.clickItem(results, "Hirse-Obst-Brei");
        assertTrue(Screens.active(search) instanceof DetailFragment);
        search.onBackPressed();
        RunApp.settle(500);
        view = Screens.fragments(search, SearchFragment.class).get(0).getView();
        final ListView againResults = (ListView) view.findViewById(R.id.searchResultListView);
        ((EditText) view.findViewById(R.id.searchQueryInput)).setText("Honig");
        Screens.waitFor(() -> Screens.items(againResults).equals(Arrays.asList("FAQ: Darf mein Kind Honig essen?")));
        Screens.clickItem(againResults, "FAQ: Darf mein Kind Honig essen?");
        Intent faq = shadowOf(search).getNextStartedActivity();
        assertEquals(LayeredActivity.LayerFragmentType.Faq.ordinal(), faq.getIntExtra("LAYER_TYPE", -1));
        assertEquals("f3", faq.getStringExtra("ITEM_ID"));
        assertTrue(search.isFinishing());
    }

    @Test
    public void titlesMatchAlwaysPageTextsOnlyInFullTextAndOnlyWhenPublished() throws Exception {
        Screens.reset();
        Activity main = RunApp.launch();
        assertEquals(Arrays.asList("Der erste Brei"), search(main, "Checkliste", true));
        assertEquals(Arrays.asList(), search(main, "Rapsöl", true));
        assertEquals(Arrays.asList("Der erste Brei"), search(main, "Rapsöl", false));
        assertEquals(Arrays.asList("Fingerfood"), search(main, "Banane", false));
        assertEquals(Arrays.asList(), search(main, "freigegeben", false));
        assertEquals("FAQ: Wie viel Brei ist genug?", DataManager.getInstance().searchInFAQs("SATT").get(0).title);
    }

    private static List<String> search(Activity activity, String query, boolean titleOnly) {
        List<SearchResult> results = new ArrayList<>();
        DataManager.performSearch(activity, query, results, titleOnly);
        List<String> titles = new ArrayList<>();
        for (SearchResult r : results) titles.add(r.title);
        return titles;
    }
}
