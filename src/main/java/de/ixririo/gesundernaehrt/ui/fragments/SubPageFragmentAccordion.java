/*
 * Shows a list of titled rows built from a JSON list of accordion objects, and swaps the list for
 * a detail view of one row with its HTML content when that row is tapped. The JSON comes either
 * from the page's base64 "accordionContents" entry or, with no page, from a raw string given to
 * newInstance. fillView builds the rows, and createRow registers each opening listener in
 * mId2Listener. Reopening after recreation, accordion links and closing by back button or arrow
 * all go through that map and the active-row fields. On checklist pages, checked row ids live as a
 * string set in shared preferences, read by loadCheckedItems and toggled by itemCheckmarkTapped,
 * and shareContent rebuilds the same data as one HTML string.
 */
package de.ixririo.gesundernaehrt.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BackButtonListener;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.common.Base64Helper;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.model.AccordionObject;
import de.ixririo.gesundernaehrt.model.SubpageObject;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SubPageFragmentAccordion extends SubPageFragment {
	protected final static String ARG_CONTENT = "content";

	/**
	 * Index of the row shown in the detail wrapper, or -1 while the list is shown; set on open and
	 * reset by closeCurrentRow.
	 */
	public int currentIndex = -1;

	/**
	 * The list row (not its expanded copy) that is open; while non-null the back button closes the
	 * detail instead of leaving, and itemCheckmarkTapped mirrors checkmark changes onto it.
	 */
	private LinearLayout mCurrentActiveRow = null;
	private LinearLayout mAccordionWrapper = null;
	private LinearLayout mDetailWrapper;
	private ViewGroup mScrollerWrapper;
	/**
	 * Id of the open row; written to saved state as "active_row_id", and moved to startId when a
	 * page-less view is rebuilt so fillView reopens it.
	 */
	private String mCurrentActiveId = null;

	/**
	 * Raw JSON from newInstance; read only when page is null and never base64-decoded.
	 */
	private String accordionContent = null;

	@Override
	protected int getLayoutId() {
		// Pages get the bordered layout; page-less instances from newInstance get the borderless
		// one.
		return (page != null?R.layout.fragment_subpage_accordion:R.layout.fragment_subpage_accordion_without_border);
	}
	
	/**
	 * Builds a page-less instance; the string must be a plain JSON array of accordion objects,
	 * since fillView parses it without base64 decoding.
	 */
	public static SubPageFragment newInstance(String accordionContent) {
		  SubPageFragmentAccordion fragment = new SubPageFragmentAccordion();
		  Bundle args = new Bundle();
		  args.putString(ARG_CONTENT, accordionContent);
		  fragment.setArguments(args);
		  return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// page stays null when the arguments hold no page, which selects the page-less
			// branches in every method.
			page = (SubpageObject)getArguments().getSerializable(ARG_PAGE);
			this.accordionContent = getArguments().getString(ARG_CONTENT);
		}
		if (savedInstanceState != null && savedInstanceState.containsKey("active_row_id")) {
			startId = savedInstanceState.getString("active_row_id");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View v = super.onCreateView(inflater, container, savedInstanceState);
		if (page == null) {
			v.findViewById(R.id.detail_header_label).setVisibility(View.GONE);
			// When the view is rebuilt on the same instance, the open row id is still in this
			// field; it is moved to startId for reopening and cleared, so only the reopen sets it
			// again.
			if (mCurrentActiveId != null) {
				startId = mCurrentActiveId;
				mCurrentActiveId = null;
			}
		}
	    return v;
	}

	@Override
	protected void fillView(View fragmentView) {
		mAccordionWrapper = (LinearLayout)fragmentView.findViewById(R.id.subpage_accordion_wrapper);
		mScrollerWrapper = (ViewGroup)fragmentView.findViewById(R.id.subpage_accordion_scroller_wrapper);
		mDetailWrapper = (LinearLayout)fragmentView.findViewById(R.id.subpage_accordion_detail_wrapper);
		// The detail starts hidden so the list shows until a row is opened.
		mDetailWrapper.setVisibility(View.GONE);
		try {
			String accordionContentStr = null;
			if (page != null) {
				String contentString = loadCompleteContentString("accordionContents");
				accordionContentStr = Base64Helper.decodeBase64(contentString);
			} else {
				if (this.accordionContent != null) {
					accordionContentStr = this.accordionContent;
				}
			}
			if (accordionContentStr != null) {
				// The TypeToken hands Gson the generic element type so each element becomes an
				// AccordionObject rather than a map.
				Type collectionType = new TypeToken<List<AccordionObject>>(){}.getType();
				List<AccordionObject> accordionContent = new Gson().fromJson(accordionContentStr, collectionType);
				if (accordionContent != null) {
					// index counts every row, including rows without content, so it equals the
					// row's position in the JSON array.
					int index = 0;
					for (AccordionObject ao: accordionContent) {
						LinearLayout row = this.createRow(ao,  index, false);
						mAccordionWrapper.addView(row);
						index++;
					}
				}
			}
		} catch (Exception e) {
			// Bad base64 or malformed JSON lands here; rows added before the failure stay, and the
			// intro and reopen steps below still run.
			Log.e("SubPageFragmentAccord", "Error filling view", e);
		}

		if (page != null) {
			String contentString = loadCompleteContentString("contents");
			if (contentString != null) {
				contentString = Base64Helper.decodeBase64(contentString);
			}
			// The intro WebView is shown only for non-blank content that is not a lone break tag;
			// for example " <br> " trims to "<br>" and is skipped.
			if (contentString != null && contentString.trim().length() > 0 && !"<br>".equals(contentString.trim())) {
				final WebView webView = (WebView)fragmentView.findViewById(R.id.subpage_accordion_intro_webview);
				webView.setVisibility(View.VISIBLE);
				webView.setWebViewClient(this.getDefaultWebViewClient());

				String template = null;
				try {
					template = FileHelper.loadTextFile(getActivity().getAssets().open("templates/content_template.html"));
				} catch (Exception e) {
					Log.e("SubPageFragment", "Error opening content template!", e);
				}
				if (contentString != null && template != null) {
					contentString = template.replace("##CONTENT##", contentString);
					final String htmlContent = contentString;
					webView.setBackgroundColor(Color.TRANSPARENT);
					webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					}
					// The WebView width is known only after layout, so the HTML is loaded on the
					// first global layout pass with every "##WIDTH##" replaced by that width in
					// pixels; the listener removes itself so this runs once.
					fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							fragmentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							if (! layoutApplied) {
								String tmp = htmlContent.replaceAll("##WIDTH##", "" + webView.getWidth());
								webView.loadDataWithBaseURL("file:///android_asset/", tmp, "text/html", "utf-8", null);
							}
						}
					});
				} else {
					webView.setVisibility(View.GONE);
				}
			}
		}
		// reopen the row that was active before the view was recreated
		if (startId != null && mId2Listener.containsKey(startId)) {
			// The null view is fine because the row listeners never read their argument.
			mId2Listener.get(startId).onClick(null);
			startId = null;
		}
	}

	/**
	 * Row id to open on the next fillView; set from saved state or from mCurrentActiveId and
	 * cleared once used.
	 */
	public String startId = null;
	
	/**
	 * Maps row id to the list row's click listener, only for rows with content. With duplicate ids
	 * the last row wins. The expanded copy's listener, which closes the row, is not kept here.
	 */
	public HashMap<String, OnClickListener> mId2Listener = new HashMap<String, OnClickListener>();
	
	/**
	 * With withContent false this builds a list row whose tap opens a fresh withContent copy in
	 * the detail wrapper; with withContent true it builds that copy, whose tap and up arrow close
	 * it and whose WebView shows the content. Rows with blank decoded content get no listener and
	 * no arrow.
	 */
	private LinearLayout createRow(final AccordionObject ao, final int index, final boolean withContent) {
		final LinearLayout row = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.accordion_cell, null);
		TextView titleTextView = (TextView)row.findViewById(R.id.accordion_cell_title);
		String contentString = "";
		if (ao.inhalt != null) {
			contentString = Base64Helper.decodeBase64(ao.inhalt);
		}
		// contentString stays "" when inhalt is null, and a null decode result also fails this
		// test, so both count as rows without content.
		if (contentString != null && contentString.trim().length() > 0) {
			OnClickListener l = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (withContent) {
						closeCurrentRow();
					} else {
						// The copy must be built before the detail is filled and shown, because
						// createRow ends by emptying and hiding the detail wrapper; reversing
						// these steps would leave the list showing.
						currentIndex = index;
						mCurrentActiveRow = row;
						mCurrentActiveId = ao.id;
						LinearLayout ll = createRow(ao, index, true);
						mDetailWrapper.removeAllViews();
						mDetailWrapper.addView(ll);
						mScrollerWrapper.setVisibility(View.GONE);
						mDetailWrapper.setVisibility(View.VISIBLE);
					}
				}
			};
			// Only list rows register, so every id maps to an opening listener.
			if (!withContent)
				mId2Listener.put(ao.id, l);
			row.setOnClickListener(l);
		} else {
			row.findViewById(R.id.accordion_arrow_layout).setVisibility(View.GONE);
		}
		if (withContent) {
			ImageView imgArr = (ImageView)row.findViewById(R.id.accordion_arrow);
			if (imgArr != null) {
				imgArr.setImageDrawable(getResources().getDrawable(R.drawable.up));
				imgArr.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						closeCurrentRow();
					}
				});
			}
		}

		RelativeLayout checkmarkLayout = (RelativeLayout)row.findViewById(R.id.accordion_checkmark_layout);
		// isChecklist is a Boolean that may be null; null counts as not a checklist.
		if (page != null && page.isChecklist != null && page.isChecklist == true) {
			ImageView checkmark = (ImageView)row.findViewById(R.id.accordion_checkmark);
			// The stored set is read once per row, so the checkmark reflects preferences at the
			// moment the row is built.
			Set<String> checkedItems = this.loadCheckedItems();
			if (checkedItems.contains(ao.id)) {
				checkmark.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_on));
			}
			checkmark.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row id is the key, so rows sharing an id share one checked state.
					itemCheckmarkTapped((ImageView)v, ao.id);
				}
			});
		} else {
			checkmarkLayout.setVisibility(View.GONE);
		}
		if (withContent) {
			final WebView contentWebView = (WebView) row.findViewById(R.id.subpage_accordion_cell_webview);

			String template = null;
			try {
				template = FileHelper.loadTextFile(getActivity().getAssets().open("templates/content_template.html"));
			} catch (Exception e) {
				Log.e("SubPageFragment", "Error opening content template!", e);
			}
			String htmlContent = null;
			// An opened row always has non-blank content, so this branch fails only when the
			// template could not be read.
			if (ao.inhalt != null && template != null) {
				contentString = template.replace("##CONTENT##", contentString);
				htmlContent = contentString;
				contentWebView.setBackgroundColor(getResources().getColor(android.R.color.white));
				contentWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				contentWebView.loadDataWithBaseURL("file:///android_asset/", htmlContent, "text/html", "utf-8", null);
				contentWebView.setVisibility(View.VISIBLE);
				contentWebView.setWebViewClient(this.getDefaultWebViewClient());
			} else {
				// Without a template the WebView is blanked and hidden, leaving only the title.
				contentWebView.loadDataWithBaseURL("file:///android_asset/", "", "text/html", "utf-8", null);
				contentWebView.setVisibility(View.GONE);
			}
		}
		// Every createRow call resets to the list view with an empty, hidden detail; callers that
		// show the detail must do so after it returns.
		mScrollerWrapper.setVisibility(View.VISIBLE);
		mDetailWrapper.removeAllViews();
		mDetailWrapper.setVisibility(View.GONE);
		titleTextView.setText(ao.titel);
		titleTextView.setTypeface(UIHelper.getRegularTypeface());

		// Full width, content height, 10dp margins left, right and below; at density 2.0, 10dp
		// becomes 20px.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int dp_10 = (int)CommonHelper.dipToPixels(getActivity(), 10);
		lp.setMargins(dp_10,0,dp_10,dp_10);
		row.setLayoutParams(lp);

		return row;
	}

@Override
	public void onResume() {
		super.onResume();
		((BaseActivity)getActivity()).currentBackButtonListener = new BackButtonListener() {
			
			@Override
			public void backButtonPressed() {
				// Back closes an open row unless the activity's closeOnBack flag is set; otherwise
				// the activity's own back handling runs.
				if (mCurrentActiveRow != null && ! ((BaseActivity)getActivity()).closeOnBack) {
					closeCurrentRow();
				} else {
					((BaseActivity)getActivity()).backButtonPressed();
				}
			}
		};
	}

	@Override
	public void onPause() {
		// Paired with onResume: the activity routes back presses here only between resume and
		// pause.
		super.onPause();
		((BaseActivity)getActivity()).currentBackButtonListener = null;
	}

	/**
	 * Toggles itemId in the stored set and flips the tapped image; when a row is open, the list
	 * row's checkmark is flipped too, so tapping in the detail copy keeps both in step.
	 */
	public void itemCheckmarkTapped(ImageView view, String itemId) {
		Set<String> checkedItems = this.loadCheckedItems();
		ImageView imgView = null;
		if (mCurrentActiveRow != null) {
			imgView = (ImageView)mCurrentActiveRow.findViewById(R.id.accordion_checkmark);
		}
		if (checkedItems.contains(itemId)) {
			view.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_off));
			if (imgView != null) {
				imgView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_off));
			}
			checkedItems.remove(itemId);
		} else {
			view.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_on));
			if (imgView != null) {
				imgView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_on));
			}
			checkedItems.add(itemId);
		}
		SharedPreferences sp = MainApplication.getAppContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putStringSet("checkedItems", checkedItems);
		// commit writes the whole set synchronously on the calling thread.
		e.commit();
	}

	/**
	 * Returns a mutable set, empty when nothing has been stored yet.
	 */
	public Set<String> loadCheckedItems() {
		SharedPreferences sp = MainApplication.getAppContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// copy, the set returned by SharedPreferences must not be modified
		Set<String> checkedItems = new HashSet<String>(sp.getStringSet("checkedItems", new HashSet<String>()));
		return checkedItems;
	}

	/**
	 * Returns to the list; the detail views are dropped, while the row's listener stays in
	 * mId2Listener so the row can be opened again.
	 */
	public void closeCurrentRow() {
		currentIndex = -1;
		mCurrentActiveRow = null;
		mCurrentActiveId = null;
		mDetailWrapper.removeAllViews();
		mScrollerWrapper.setVisibility(View.VISIBLE);
		mDetailWrapper.setVisibility(View.GONE);
	}

	@Override
	protected String shareContent() {
		if (pageTitle == null && page != null) {
			// With no title set, the page's names object is turned into text and kept as the title
			// for later calls.
			pageTitle = page.names.toString();
		}
		StringBuilder shareContent = new StringBuilder("<h3>" + pageTitle + "</h3>");

		try {
			// Without a page only the heading is shared; raw JSON from newInstance is not
			// included.
			if (page != null) {
				String introContentString = loadCompleteContentString("contents");
				if (introContentString != null) {
					introContentString = Base64Helper.decodeBase64(introContentString);
					if (introContentString != null) {
						shareContent.append(cleanHTMLFromLinksAndImages(introContentString));
					}
				}
				Set<String> checkedItems = null;
				boolean isChecklist = (page.isChecklist != null && page.isChecklist == true);
				if (isChecklist) {
					checkedItems = loadCheckedItems();
				}
				String accordionContentStr;
				String contentString = loadCompleteContentString("accordionContents");
				accordionContentStr = Base64Helper.decodeBase64(contentString);
				if (accordionContentStr != null) {
					Type collectionType = new TypeToken<List<AccordionObject>>(){}.getType();
					List<AccordionObject> accordionContent = new Gson().fromJson(accordionContentStr, collectionType);
					if (accordionContent != null) {
						for (AccordionObject ao : accordionContent) {
							// Checklist rows get a leading symbol, one for checked ids and another
							// for unchecked ones; other pages get none.
							String checkListImg = "";
							if (isChecklist) {
								if (checkedItems.contains(ao.id)) {
									checkListImg = "<span style='font-size: 24px'> \u2713 </span>";
								} else {
									checkListImg = "<span style='font-size: 24px'> \u274D </span>";
								}
							}
							shareContent.append("<div style='font-weight: bolder; border-bottom: 1px solid lightgray; margin-top: 16px;'><b>").append(checkListImg + ao.titel + "</b></div><hr/>");
							// A title is followed by a content block only when its decoded content
							// is non-blank, with links and images stripped.
							if (ao.inhalt != null) {
								String inhalt = Base64Helper.decodeBase64(ao.inhalt);
								if (inhalt != null && inhalt.trim().length() > 0) {
									shareContent.append("<div style='margin-top: 2px; background-color: rgba(224, 237, 178, 0.5); padding: 4px;'>").append(cleanHTMLFromLinksAndImages(inhalt)).append("</div>");
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Whatever was appended before the failure is still returned.
			Log.e("SubPageFragmentAccord", "Error filling content to share", e);
		}
		return shareContent.toString();
	}

	@Override
	protected boolean handleAccordionLink(String idString) {
		if (mId2Listener.containsKey(idString)) {
			mId2Listener.get(idString).onClick(null);
			return true;
		} else {
			return false;
		}
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only an open row is saved; onCreate reads it back into startId.
		if (mCurrentActiveId != null) {
			outState.putString("active_row_id", mCurrentActiveId);
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}
}
