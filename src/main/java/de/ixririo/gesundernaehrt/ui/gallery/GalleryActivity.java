/*
 * Pages through every diary photo, each in its own GalleryImageFragment, starting at the position
 * given by the intent's startIndex extra. onSaveInstanceState writes the current page back under
 * the same key, and onCreate reads that key first, so a recreated activity returns to the page
 * being viewed.
 */
package de.ixririo.gesundernaehrt.ui.gallery;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.model.diary.PhotoItem;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;

import java.util.List;

public class GalleryActivity extends BaseActivity {

    double mScreenWidthInPixels;
    double mScreenHeightInPixels;

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    int startPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved state wins over the intent, whose extra defaults to page 0.
        if (savedInstanceState != null)
            startPos = savedInstanceState.getInt("startIndex");
        else
            startPos = getIntent().getIntExtra("startIndex", 0);
        setContentView(R.layout.activity_gallery);

        mViewPager = (ViewPager) findViewById(R.id.gallery_pager);
        List<PhotoItem> photos = DiaryItemProvider.getAllItems(PhotoItem.class);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager(), photos);

        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Set after the adapter, so the pager has pages to move to.
        mViewPager.setCurrentItem(startPos);
        mViewPager.setOffscreenPageLimit(0);

        Resources res = getResources();
        Configuration config = res.getConfiguration();
        DisplayMetrics displayMetrics = res.getDisplayMetrics();

        // Screen size in pixels, derived as in the other gallery screens: the width from dp times
        // density, the height from the display's aspect ratio.
        mScreenWidthInPixels = (double) config.screenWidthDp * displayMetrics.density;
        mScreenHeightInPixels = (mScreenWidthInPixels * displayMetrics.heightPixels / displayMetrics.widthPixels);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("startIndex", mViewPager.getCurrentItem());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gallery, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hands the pager one fragment per photo, created on first request and kept in an array
     * indexed by position, so a repeated request for a position returns the same instance.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        int mCount = 1;
        List<PhotoItem> allPhotos;
        GalleryImageFragment[] fragments;

        public SectionsPagerAdapter(FragmentManager fm, List<PhotoItem> allPhotos) {
            super(fm);
            // The count and cache size are fixed here from the list as it is at construction.
            mCount = allPhotos.size();
            fragments = new GalleryImageFragment[mCount];
            this.allPhotos = allPhotos;
        }

        @Override
        public Fragment getItem(int position) {
            GalleryImageFragment f = fragments[position];
            if (f == null)
            {
                // The fragment gets only the photo's id and looks the photo up itself.
                f = GalleryImageFragment.newInstance(allPhotos.get(position).id);
                fragments[position] = f;
            }
            return f;
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every page has the same title.
            return "gallery";
        }
    }
}
