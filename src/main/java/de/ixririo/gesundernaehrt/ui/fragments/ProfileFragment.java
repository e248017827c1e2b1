/*
 * Edits the profile with one ViewPager page per child, keeping the pager and the dot page control
 * in step. Pages come from ProfilePagerAdapter, which caches one ProfilePageFragment per child;
 * getCurrentData reads those pages back into the profile's child list. Adding or removing a child
 * changes the list and then rebuilds the adapter through fillView, so the adapter's page count
 * always matches the list. Save writes the profile, stores the chosen child index and sends a
 * "pcChanged" broadcast; cancel asks each page to undo its edits.
 */
package de.ixririo.gesundernaehrt.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.model.ChildData;
import de.ixririo.gesundernaehrt.model.Profile;
import de.ixririo.gesundernaehrt.model.ProfileProvider;
import de.ixririo.gesundernaehrt.ui.views.PageControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile fragment with one page per child.
 */
public class ProfileFragment extends BaseFragment {
    private ViewPager mViewPager;
    private PageControl mPageControl;
    private ProfilePagerAdapter mPagerAdapter;
    /**
     * Profile loaded in onCreateView; its children list is replaced by the page contents before
     * every save or add.
     */
    Profile mProfile;
    /** Position of the chosen child in the edited list; becomes Profile.currentChildIndex on save. */
    private int mChosenChild;

    /**
     * Returns a new instance of this fragment.
     */
    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        return fragment;
    }

    public ProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mProfile = ProfileProvider.loadProfile();
        mChosenChild = Profile.currentChildIndex;

        // The pager always needs at least one page, so an empty profile gets one blank child.
        if (mProfile.children.size() == 0) {
            addEmptyChildData();
        }

        ViewGroup fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_profile, container, false);

        mViewPager = (ViewPager) fragmentView.findViewById(R.id.profilePager);
        // Only page selection matters, to move the dot in the page control.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mPageControl.setCurrentPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mPageControl = (PageControl) fragmentView.findViewById(R.id.pagecontrol);

        // Schriftart setzen
        Typeface typeface = UIHelper.getRegularTypeface();
        styleAllTextChildren(fragmentView, typeface, true);

        // false keeps the pager on its current item, which is the first page right after creation.
        fillView(false);

        fragmentView.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnSavePressed();
            }
        });
        fragmentView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnCancelPressed();
            }
        });

        fragmentView.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnSavePressed();
            }
        });
        fragmentView.findViewById(R.id.btnAddChild).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnAddChildPressed();
            }
        });
        fragmentView.findViewById(R.id.btnRemoveChild).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnRemoveChildPressed();
            }
        });

        StatsWriter.writeStats(getActivity(), "view_profile");

        return fragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Swaps in an adapter with zero pages before detaching so the pager drops its child page
        // fragments; exceptions, for instance when no view was created, are ignored.
        try {
            mViewPager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return 0;
                }

                @Override
                public boolean isViewFromObject(View view, Object o) {
                    return false;
                }
            });
        } catch (Exception e) {
        }
        super.onDetach();
    }

    /**
     * Rebuilds the child list in page order from each page fragment's fields; getItem creates a
     * fragment on demand for a page not yet created.
     */
    private void getCurrentData() {
        List<ChildData> newList = new ArrayList<>(mPagerAdapter.getCount());
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            newList.add(((ProfilePageFragment) mPagerAdapter.getItem(i)).getFilledChildData());
        }
        mProfile.children = newList;
    }

    /**
     * The page contents must be collected before saving, and the chosen index is published before
     * the broadcast so listeners see the new value.
     */
    private void btnSavePressed() {
        getCurrentData();
        ProfileProvider.saveProfile(mProfile);
        Profile.currentChildIndex = mChosenChild;
        CommonHelper.sendBroadcast(getActivity(), "pcChanged");
        getActivity().onBackPressed();
    }

    /**
     * The profile is not saved, so only the changes the page fragments undo themselves are
     * reverted.
     */
    private void btnCancelPressed() {
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            ((ProfilePageFragment) mPagerAdapter.getItem(i)).cancel();
        }
        getActivity().onBackPressed();
    }

    /**
     * Collects the edits first because fillView builds new page fragments from mProfile.children,
     * then jumps to the new last page.
     */
    private void btnAddChildPressed() {
        getCurrentData();
        addEmptyChildData();
        StatsWriter.writeStats(getActivity(), "add_child", "count " + mProfile.children.size());
        fillView(true);
    }

    /**
     * Removes the shown page's child and keeps mChosenChild pointing at the same child: with the
     * chosen child at 2, removing page 0 makes it 1; removing the chosen child itself falls back
     * to 0.
     */
    private void btnRemoveChildPressed() {
        int removed = mViewPager.getCurrentItem();
        mProfile.children.remove(removed);
        if (removed < mChosenChild) mChosenChild--;
        else if (removed == mChosenChild) mChosenChild = 0;
        if (mProfile.children.size() == 0) {
            addEmptyChildData();
        }
        StatsWriter.writeStats(getActivity(), "remove_child", "count " + mProfile.children.size());
        fillView(false);
    }

    private void addEmptyChildData() {
        ChildData c = new ChildData();
        mProfile.children.add(c);
    }

    /**
     * Builds a fresh adapter because its page cache is sized to the child count, then restores the
     * position clamped to the last page.
     */
    private void fillView(boolean gotoEnd) {
        int currPos = mViewPager.getCurrentItem();
        // 999 is clamped by Math.min below to the last index: with 3 children the pager moves to
        // page 2.
        if (gotoEnd) currPos = 999;

        mPagerAdapter = new ProfilePagerAdapter(getFragmentManager(), mProfile.children);
        mViewPager.setAdapter(mPagerAdapter);
        mPageControl.setPageCount(mProfile.children.size());
        mViewPager.setCurrentItem(Math.min(currPos, mProfile.children.size() - 1), true);
    }

    /**
     * Serves one cached ProfilePageFragment per child so repeated getItem calls return the same
     * instance the user edited.
     */
    public class ProfilePagerAdapter extends FragmentStatePagerAdapter {
        List<ChildData> children;
        ProfilePageFragment[] pageFragments;

        public ProfilePagerAdapter(FragmentManager fm, List<ChildData> children) {
            super(fm);
            this.children = children;
            // Sized once from the child count; the list must not change size while this adapter is
            // in use.
            pageFragments = new ProfilePageFragment[getCount()];
        }

        @Override
        public Fragment getItem(int position) {
            // Creates a page only on first request and links it back to this fragment.
            ProfilePageFragment tf = pageFragments[position];
            if (tf == null) {
                ChildData child = children.get(position);
                tf = ProfilePageFragment.newInstance(child);
                tf.parentFragment = ProfileFragment.this;
                pageFragments[position] = tf;
            }
            return tf;
        }

        @Override
        public int getCount() {
            return children.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            ChildData child = children.get(position);
            // Children without a name get an empty title.
            return child.name != null ? child.name.toString() : "";
        }
    }
}
