/*
 * Shows the subpages of one IndexObject as swipeable SubPageFragments in a ViewPager, with a page
 * indicator, swipe arrows and a share button. newInstance packs the item id, the item and a time
 * index into the arguments, and onCreate reads them back. onCreateView then calls fillView, which
 * filters the subpages and builds the adapter. Callers may set startPageId and startAccordionId on
 * the instance before its view is created, to open a given page or accordion entry. onResume
 * rebuilds the pager while keeping the current page, and willDisappear and onDetach release the
 * pages.
 */
package de.ixririo.gesundernaehrt.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.model.IndexObject;
import de.ixririo.gesundernaehrt.model.SubpageObject;
import de.ixririo.gesundernaehrt.ui.views.PageControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DetailFragment extends BaseFragment {
    // the fragment initialization parameters
    private static final String ARG_ITEM_ID = "itemId";
    private static final String ARG_ITEM = "item";
    private static final String ARG_TIMEINDEX = "timeindex";

    /**
     * Within this class itemId serves only as the label for the stats calls.
     */
    public String itemId;
    /**
     * Index of the page to show first; FavoritesFragment sets it. Because it defaults to 0 and any
     * value above -1 is applied, an unset field opens the first page.
     */
    public int startPageId;
    public String startAccordionId;
    private IndexObject item;
    private DetailViewPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    /**
     * -1 means no time filter; onCreate replaces it with the argument value.
     */
    private int timeIndex = -1;
    private PageControl mPageControl;
    /**
     * Most recently created video page, kept so willDisappear can forward to it.
     */
    private SubPageFragmentVideo videoPage = null;

    public static DetailFragment newInstance(String itemId, IndexObject item, int timeIndex) {
        DetailFragment fragment = new DetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ITEM_ID, itemId);
        args.putSerializable(ARG_ITEM, item);
        args.putInt(ARG_TIMEINDEX, timeIndex);

        fragment.setArguments(args);
        return fragment;
    }

    public DetailFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_detail, container, false);
        generateStaticElements(fragmentView, true, true, true);
        fillView(fragmentView);

        StatsWriter.writeStats(getActivity(), "view_detail", itemId);
        return fragmentView;
    }

    /**
     * Rebuilds the pager from item, so onCreate must already have set item. A page is kept when it
     * is published and either has no zeitraum or lists the current time index among its
     * "#"-separated values. For example, zeitraum "1#3" is shown for time index 3 or -1 but not
     * for 2. If item has no subpages nothing is set up and the pager stays unset.
     */
    protected void fillView(View fragmentView) {
        List<SubpageObject> filteredPages = new ArrayList<>();

        if (item.subpages != null) {

            for (SubpageObject p : item.subpages) {
                if (p.isPublished()) {
                    if (p.zeitraum != null) {
                        ArrayList<String> zeitraeume = new ArrayList<>(Arrays.asList(p.zeitraum.split("#")));
                        if (timeIndex == -1 || p.zeitraum == null || zeitraeume.contains(timeIndex + ""))
                            filteredPages.add(p);
                    } else
                        filteredPages.add(p);
                }
            }

            mPagerAdapter = new DetailViewPagerAdapter(getFragmentManager(), filteredPages);

            mViewPager = (ViewPager) fragmentView.findViewById(R.id.detailPager);
            mViewPager.setAdapter(mPagerAdapter);
            // Keeps up to ten pages on each side of the current one alive, so swiping back and
            // forth does not recreate them.
            mViewPager.setOffscreenPageLimit(10);

            mPageControl = (PageControl) fragmentView.findViewById(R.id.pagecontrol);
            mPageControl.setPageCount(filteredPages.size());

            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // The arrows and the indicator follow each page change; the page count comes
                    // from the indicator, which was set to the filtered size above.
                    animateArrows(position, mPageControl.getPageCount());
                    mPageControl.setCurrentPage(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // Jumps without animation; ViewPager clamps an index past the last page to the last
            // page.
            if (startPageId > -1)
                mViewPager.setCurrentItem(startPageId, false);

            if (fragmentView.findViewById(R.id.btnDetaiLShare) != null)
                fragmentView.findViewById(R.id.btnDetaiLShare).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getItem creates a new SubPageFragment for the current index on each
                        // call, so the share text and the file both come from such new instances.
                        String sc = ((SubPageFragment) mPagerAdapter.getItem(mViewPager.getCurrentItem())).shareContent();

                        String template = null;
                        try {
                            template = FileHelper.loadTextFile(getActivity().getAssets().open("templates/content_template_share.html"));
                        } catch (Exception e) {
                            Log.e("SubPageFragment", "Error opening content template!", e);
                        }

                        if (template != null) {
                            // The share template wraps the text when it could be loaded; otherwise
                            // the text is shared as it is.
                            sc = template.replace("##CONTENT##", sc);
                        }

                        Uri path = ((SubPageFragment) mPagerAdapter.getItem(mViewPager.getCurrentItem())).fileUriToShare();
                        StatsWriter.writeStats(getActivity(), "share_content", itemId);
                        shareTextAndOneFile(sc, getString(R.string.app_name), path, null);
                    }
                });

            mLeftArrow = (ImageView) fragmentView.findViewById(R.id.swipeArrowLeft);
            mRightArrow = (ImageView) fragmentView.findViewById(R.id.swipeArrowRight);

            // Both arrows start hidden before animateArrows is run for the current page.
            mLeftArrow.setVisibility(View.INVISIBLE);
            mRightArrow.setVisibility(View.INVISIBLE);

            animateArrows(mViewPager.getCurrentItem(), mPageControl.getPageCount());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            itemId = getArguments().getString(ARG_ITEM_ID);
            item = (IndexObject) getArguments().getSerializable(ARG_ITEM);
            timeIndex = getArguments().getInt(ARG_TIMEINDEX);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // fillView builds a new adapter that would start at startPageId, so the page shown
            // before the pause is saved and restored. This also runs on the first resume, right
            // after onCreateView has filled the view. Exceptions are swallowed, including the one
            // raised when item had no subpages and the pager was never created.
            int tmpIndex = mViewPager.getCurrentItem();
            fillView(getView());
            mViewPager.setCurrentItem(tmpIndex, false);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        try {
            // An empty adapter replaces the real one so the pager lets go of the old sub page
            // fragments before the fragment detaches; errors such as a pager that was never
            // created are ignored.
            mViewPager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return 0;
                }


                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return false;
                }
            });
        } catch (Exception e) {
        }

        super.onDetach();
    }

    @Override
    public void willDisappear() {
        super.willDisappear();
        // Empties the page list shared with the adapter, which is the same list built in fillView.
        mPagerAdapter.destroyAll();
        try {
            if (videoPage != null) {
                videoPage.willDisappear();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adapter over the filtered pages; it keeps the list it is given rather than a copy, so
     * destroyAll also clears the list built in fillView.
     */
    public class DetailViewPagerAdapter extends FragmentStatePagerAdapter {
        List<SubpageObject> pages;
        List<SubPageFragment> fragments;

        public DetailViewPagerAdapter(FragmentManager fm, List<SubpageObject> aPages) {
            super(fm);
            pages = aPages;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a fresh fragment for the page; the page is also set on it directly,
            // and the back reference lets the sub page reach this fragment.
            SubpageObject page = pages.get(position);
            SubPageFragment tf = SubPageFragment.newInstance(page);
            tf.page = page;

            if (tf instanceof SubPageFragmentAccordion) {
                // Only accordion pages receive the start id, and only when one was set.
                if (startAccordionId != null)
                    ((SubPageFragmentAccordion) tf).startId = startAccordionId;
            }

            tf.parentFragment = DetailFragment.this;

            if (tf instanceof SubPageFragmentVideo) {
                // If there are several video pages, the field ends up holding the last one
                // created.
                videoPage = (SubPageFragmentVideo) tf;
            }


            return tf;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            SubpageObject page = pages.get(position);
            return page.names.toString();
        }

        public void destroyAll() {
            pages.clear();
        }

    }


}
