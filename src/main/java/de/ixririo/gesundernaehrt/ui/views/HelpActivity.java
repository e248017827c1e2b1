/*
 * Shows the help pages, loaded as JSON from the "hilfe" content, in a swipeable pager with a page
 * indicator. It opens at a page whose keyword contains the "KEYWORD" extra. The static pageCount
 * set in onCreate is what the adapter reports as its size, so it must be assigned before the
 * adapter is built. Any exception during setup shows an error alert, and confirming it closes the
 * activity.
 */
package de.ixririo.gesundernaehrt.ui.views;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.datamanager.DataManager;
import de.ixririo.gesundernaehrt.model.HelpPage;
import de.ixririo.gesundernaehrt.model.Questionnaire.Questionnaire;
import de.ixririo.gesundernaehrt.ui.fragments.HelpPageFragment;

import java.lang.reflect.Type;
import java.util.List;

public class HelpActivity extends BaseActivity {
	
	private ViewPager mViewPager;
	private PageControl mPageControl;
	private HelpPagerAdapter mPagerAdapter;
	/**
	 * Shared by all instances; HelpPagerAdapter.getCount returns this rather than the size of its
	 * own list.
	 */
	static int pageCount = 0;
	public String keyword;
	private Questionnaire questionnaire;
	
	public static List<HelpPage> helpPages = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		try {
			// Read before super.onCreate, so the keyword is already set while the base class's
			// onCreate runs.
			if (getIntent() != null && getIntent().hasExtra("KEYWORD")) {
				this.keyword = getIntent().getStringExtra("KEYWORD");
			}
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.activity_help);
			initTitle();
			TextView layerTitle = (TextView) findViewById(R.id.lblLayerTitle);
			
			String allPagesStr = DataManager.loadCompleteContent(this, "hilfe");
			Type collectionType = new TypeToken<List<HelpPage>>() {
			}.getType();
			List<HelpPage> helpPages = new Gson().fromJson(allPagesStr, collectionType);
			
			if (layerTitle != null) {
				layerTitle.setText("Über die App");
				layerTitle.setTypeface(UIHelper.getSemiBoldTypeface());
			}
			TextView helpHeader = (TextView) findViewById(R.id.help_header_label);
			helpHeader.setText("Über die App");
			
			
			pageCount = helpPages.size();
			
			mPagerAdapter = new HelpPagerAdapter(getFragmentManager(), helpPages);
			mViewPager = (ViewPager) findViewById(R.id.helpPager);
			mViewPager.setAdapter(mPagerAdapter);
			// Keeps one page on each side of the visible one built.
			mViewPager.setOffscreenPageLimit(1);
			mPageControl = (PageControl) findViewById(R.id.pagecontrol);
			mPageControl.setPageCount(pageCount);
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(final int newPosition) {
					mPageControl.setCurrentPage(newPosition);
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
			int i = 0;
			
			// The loop does not stop on a match, so when several pages' keywords contain the term,
			// the pager ends on the last of them.
			for (HelpPage p : helpPages) {
				if (keyword != null && p.keyword != null && p.keyword.indexOf(keyword) > -1) {
					mViewPager.setCurrentItem(i);
				}
				i++;
			}
			
			
			StatsWriter.writeStats(this, "view_help");
		}
		catch (Exception e) {
			Log.e("HelpActivity", "Exeption: ", e);
			// Confirming the alert finishes the activity instead of leaving a partly built screen.
			UIHelper.alert(this, "Fehler!", "Fehler beim Aufbauen des Fragebogens!", "Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
	}
	
	public void close(View sender) {
		finish();
	}
	
	/**
	 * Builds a new fragment for each requested position from the page list.
	 * FragmentStatePagerAdapter saves the state of pages it releases off screen.
	 */
	public class HelpPagerAdapter extends FragmentStatePagerAdapter {
		HelpPageFragment[] pageFragments;
		
		List<HelpPage> pages;
		
		public HelpPagerAdapter(FragmentManager fm, List<HelpPage> pages) {
			super(fm);
			this.pages = pages;
			pageFragments = new HelpPageFragment[getCount()];
		}
		
		@Override
		public Fragment getItem(int position) {
			HelpPage page = pages.get(position);
			HelpPageFragment fragment = HelpPageFragment.newInstance(page);
			return fragment;
		}
		
		@Override
		public int getCount() {
			return pageCount;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			
			HelpPage page = pages.get(position);
			return page.title;
		}
	}
}
