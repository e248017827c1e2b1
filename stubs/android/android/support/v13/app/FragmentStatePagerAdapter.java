// Stand-in for support-v13's FragmentStatePagerAdapter: a ViewPager adapter over framework
// android.app.Fragments. Pages are made by getItem(int) and added to the pager's container; a page
// the pager lets go of is removed, its state kept and handed back when the page is made again.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();
    private Fragment primary;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " needs an id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position < fragments.size() && fragments.get(position) != null) {
            return fragments.get(position);
        }
        Fragment fragment = getItem(position);
        // support-v13 lets setInitialSavedState throw for a fragment its manager still holds; this
        // stub skips state for an added fragment and swallows that exception.
        if (position < savedStates.size() && savedStates.get(position) != null && !fragment.isAdded()) {
            try {
                fragment.setInitialSavedState(savedStates.get(position));
            } catch (IllegalStateException stillActive) {
                // the same instance is still known to the manager: it keeps its own state
            }
        }
        while (fragments.size() <= position) fragments.add(null);
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.set(position, fragment);
        // support-v13 adds the new fragment in every case; this stub skips one that is already
        // added.
        if (!fragment.isAdded()) {
            transaction().add(container.getId(), fragment);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        while (savedStates.size() <= position) savedStates.add(null);
        Fragment.SavedState state = null;
        // support-v13 lets saveFragmentInstanceState throw for a fragment outside its manager;
        // this stub stores null instead.
        try {
            if (fragment.isAdded()) state = fragmentManager.saveFragmentInstanceState(fragment);
        } catch (IllegalStateException notInManager) {
            // nothing to keep
        }
        savedStates.set(position, state);
        if (position < fragments.size()) fragments.set(position, null);
        transaction().remove(fragment);
        if (fragment == primary) primary = null;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment == primary) return;
        if (primary != null) {
            primary.setMenuVisibility(false);
            primary.setUserVisibleHint(false);
        }
        if (fragment != null) {
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
        }
        primary = fragment;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction == null) return;
        FragmentTransaction t = transaction;
        transaction = null;
        commit(t);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        state.putParcelableArrayList("states", new ArrayList<Parcelable>(savedStates));
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f != null && f.isAdded()) {
                fragmentManager.putFragment(state, "f" + i, f);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (!(state instanceof Bundle)) return;
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);
        savedStates.clear();
        fragments.clear();
        ArrayList<Parcelable> states = bundle.getParcelableArrayList("states");
        if (states != null) {
            for (Parcelable p : states) savedStates.add((Fragment.SavedState) p);
        }
        for (String key : bundle.keySet()) {
            if (!key.startsWith("f")) continue;
            int index = Integer.parseInt(key.substring(1));
            Fragment f = fragmentManager.getFragment(bundle, key);
            if (f != null) {
                while (fragments.size() <= index) fragments.add(null);
                f.setMenuVisibility(false);
                fragments.set(index, f);
            }
        }
    }

    private FragmentTransaction transaction() {
        if (transaction == null) transaction = fragmentManager.beginTransaction();
        return transaction;
    }

    /** Runs the transaction now; while the manager is busy with other transactions, right after them. */
    static void commit(FragmentTransaction t) {
        try {
            t.commitNowAllowingStateLoss();
        } catch (IllegalStateException busy) {
            t.commitAllowingStateLoss();
        }
    }
}
