/*
 * Runs a search as the user types and opens the result that is tapped. Any change that leaves
 * three or more characters in the query field, and any toggle of the title-only box while the
 * field holds at least that many, calls performSearch. It runs DataManager's content, FAQ and
 * glossary searches on a worker thread and hands one combined list back to the UI thread. The
 * searchRunning field and the static DataManager.cancelSearch flag keep this fragment from
 * starting a second worker while one is running. A request during a search marks it cancelled, and
 * the finished worker then discards its results and searches again with the current text.
 */
package de.ixririo.gesundernaehrt.ui.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.datamanager.DataManager;
import de.ixririo.gesundernaehrt.model.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment {

	private ListView mListView;
	private EditText mSearchQueryInput;
	private CheckBox mCbTitleOnly;
	private ProgressBar mProgressBar;
	/**
	 * True from the start of a worker until its results reach the UI thread. It is read and
	 * written only on the UI thread.
	 */
	private boolean searchRunning = false;
	
	
	public static SearchFragment newInstance() {
		
		SearchFragment fragment = new SearchFragment();
		
		Bundle args = new Bundle();
		fragment.setArguments(args);
		
		return fragment;
	}

	public SearchFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_search, container, false);
		generateStaticElements(fragmentView, true, false, false);
		
		mListView = (ListView)fragmentView.findViewById(R.id.searchResultListView);
		mSearchQueryInput = (EditText)fragmentView.findViewById(R.id.searchQueryInput);
		mCbTitleOnly = (CheckBox)fragmentView.findViewById(R.id.checkBoxTitleOnly);
		mProgressBar = (ProgressBar)fragmentView.findViewById(R.id.progressBarSearch);
		mProgressBar.setVisibility(View.GONE);
		
		mCbTitleOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Re-runs the query with the new filter only when the text is long enough for the
				// text watcher to search as well.
				if (mSearchQueryInput.getText().length() > 2) {
					performSearch();
				}
			}
		});
		
		Typeface typeface = UIHelper.getRegularTypeface();
		mCbTitleOnly.setTypeface(typeface);
		mSearchQueryInput.setTypeface(typeface);
		mSearchQueryInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Searches only from three characters on. Shorter text leaves the previous results
				// visible.
				if (mSearchQueryInput.getText().length() > 2) {
					performSearch();
				}
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SearchResult item = (SearchResult)parent.getItemAtPosition(position);
				StatsWriter.writeStats(getActivity(), "open_search_result");
				
				// Hiding the keyboard is best effort. Any failure is swallowed, so navigation
				// still happens.
				try {
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mSearchQueryInput.getWindowToken(), 0);
				} catch (Exception e) {}
				
				// Checked in order. Detail entries open DetailFragment. Groups follow their direct
				// link when it is not blank, or else open a ListNavigationFragment. Otherwise the
				// glossary or FAQ flag picks the accordion screen, and an item matching none of
				// these does nothing.
				if (item.indexObject != null && item.indexObject.isDetail()) {
					DetailFragment detailFragment = DetailFragment.newInstance(item.indexObject.detailId, item.indexObject, -1);
					((BaseActivity)getActivity()).showFragment(SearchFragment.this, detailFragment);
				} else if (item.indexObject != null && item.indexObject.isGroup()) {
					
					if (item.indexObject.directLink != null && item.indexObject.directLink.trim().length() > 0) {
						handleLink(item.indexObject.directLink);
					} else {
						ListNavigationFragment navFragment = ListNavigationFragment.newInstance(item.indexObject.groupId, item.indexObject, -1);
						((BaseActivity)getActivity()).showFragment(SearchFragment.this, navFragment);
					}
					
				} else if (item.isGlossar) {
					openGlossar(item.accordionObject.id);
				} else if (item.isFAQ) {
					openFAQs(item.accordionObject.id);
				}
			}
		});
		
		StatsWriter.writeStats(getActivity(), "view_search");
		return fragmentView;
	}
	
	
	public void performSearch() {
		// A second request while a worker runs does not start another. It only raises the cancel
		// flag, which the running worker checks when its results arrive.
		if (searchRunning) {
			DataManager.cancelSearch = true;
		} else {
			StatsWriter.writeStats(getActivity(), "search_perform_search");
			mProgressBar.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			// Set here, before the worker starts, and cleared on the UI thread when the results
			// arrive.
			searchRunning = true;
			// The query is read here, on the UI thread, once for all three searches.
			final String query = mSearchQueryInput.getText().toString();
			
			new Thread() {
				public void run() {
					final List<SearchResult> result = new ArrayList<SearchResult>();
					// Fills result in place with the content matches. FAQ and glossary matches are
					// appended after them, so they appear at the end of the list.
					DataManager.performSearch(getActivity(), query, result, mCbTitleOnly.isChecked());
					
					final List<SearchResult> faqResults = DataManager.getInstance().searchInFAQs(query);
					result.addAll(faqResults);
					
					final List<SearchResult> glossarResults = DataManager.getInstance().searchInGlossary(query);
					result.addAll(glossarResults);
					
					
					// If the fragment is no longer attached there is no activity to post to, so
					// the results are dropped.
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mProgressBar.setVisibility(View.GONE);
								// Cleared before the cancel check, so the performSearch call below
								// takes the start branch instead of raising the cancel flag again.
								searchRunning = false;
								if (!DataManager.cancelSearch) {
									mListView.setAdapter(new ArrayAdapter<SearchResult>(getActivity(), R.layout.list_navigation_item, android.R.id.text1, result) {
										@Override
										public View getView(int position, View convertView, ViewGroup parent) {
											View v = super.getView(position, convertView, parent);
											TextView textView = (TextView)v.findViewById(android.R.id.text1);
											textView.setTypeface(UIHelper.getRegularTypeface());
											return v;
										}
									});
									mListView.setVisibility(View.VISIBLE);
								} else {
									// The cancelled search's results are discarded, and a new
									// search runs with the field's current text.
									performSearch();
								}
							}
						});
					}
				};
			}.start();
		}
	}
	
}
