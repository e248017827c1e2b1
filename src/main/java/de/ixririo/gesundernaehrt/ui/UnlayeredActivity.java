/*
 * Hosts one fragment in the plain wrapper layout. The fragment is chosen by the ordinal of an
 * UnlayeredFragmentType in the LAYER_TYPE extra and shown through BaseActivity.showFragment.
 */
package de.ixririo.gesundernaehrt.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.ui.fragments.FavoritesFragment;
import de.ixririo.gesundernaehrt.ui.fragments.ImpressumFragment;
import de.ixririo.gesundernaehrt.ui.fragments.ListNearByResultsFragment;
import de.ixririo.gesundernaehrt.ui.fragments.NewsListFragment;
import de.ixririo.gesundernaehrt.ui.fragments.SearchFragment;

public class UnlayeredActivity extends BaseActivity {

    /**
     * Callers pass ordinals, so the order of these constants decides which fragment each number
     * opens.
     */
    public enum UnlayeredFragmentType {
        Search,
        Favorites,
        Doctors,
        News,
        Imprint
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_wrapper);
        initTitle();

        Fragment toShow = null;

        try {
            // Without the extra the ordinal is -1 and indexing throws; the catch logs it, and
            // nothing is shown.
            int typeOrdinal = getIntent().getIntExtra("LAYER_TYPE", -1);
            UnlayeredFragmentType type = UnlayeredFragmentType.values()[typeOrdinal];
            switch (type) {
                case Search:
                    toShow = SearchFragment.newInstance();
                    break;
                case Favorites:
                    toShow = FavoritesFragment.newInstance();
                    break;
                case Doctors:
                    // Doctors uses the no-argument factory, with no NearByResult.Type.
                    toShow = ListNearByResultsFragment.newInstance();
                    break;
                case News:
                    toShow = NewsListFragment.newInstance(null);
                    break;
                case Imprint:
                    toShow = ImpressumFragment.newInstance();
                    break;
            }
        } catch (Exception e) {
            Log.e("UnlayeredActivity", "Error!", e);
        }
        // Only a successfully chosen fragment is shown; otherwise the activity stays empty.
        if (toShow != null)
            showFragment(null, toShow, false);
    }
}
