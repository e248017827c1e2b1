/*
 * Shows one help page: a title from the HelpPage passed in and an HTML body loaded into a WebView.
 * fillView fetches the page's full stored content by id, parses it as JSON into a new HelpPage
 * that replaces the field, and takes the Base64 body from its inhalt field. The decoded body is
 * wrapped in the asset template and loaded once the view has been laid out, so the ##WIDTH##
 * marker gets the real width.
 */
package de.ixririo.gesundernaehrt.ui.fragments;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.Base64Helper;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.datamanager.DataManager;
import de.ixririo.gesundernaehrt.model.HelpPage;

public class HelpPageFragment extends BaseFragment {

	private static final String ARG_PAGE = "page";
	
	public HelpPage helpPage;
	
	public static HelpPageFragment newInstance(HelpPage page) {
	    HelpPageFragment fragment = new HelpPageFragment();
	    Bundle args = new Bundle();
	    args.putSerializable(ARG_PAGE, page);
	    fragment.setArguments(args);
	    return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A page kept in the saved state takes precedence over the creation arguments.
		if (savedInstanceState != null && savedInstanceState.containsKey(ARG_PAGE)) {
	    	helpPage = (HelpPage) savedInstanceState.getSerializable(ARG_PAGE);
	    } else if (getArguments() != null) {
			helpPage = (HelpPage) getArguments().getSerializable(ARG_PAGE);
		}
	}
	
	/**
	 * The root view is kept so fillView can look up an alternative web view id.
	 */
	View mFragmentView;
	WebView mWebView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		delegateLinkHandlingToMain = true;
		
		// Inflate the layout for this fragment

		View fragmentView = inflater.inflate(R.layout.fragment_help_page, container,
				false);
		mFragmentView = fragmentView;
		
		TextView headerLabel = (TextView)fragmentView.findViewById(R.id.help_header_label);
		if(helpPage != null && helpPage.title != null)
			headerLabel.setText(helpPage.title);
		headerLabel.setTypeface(UIHelper.getSemiBoldTypeface());
		
		fillView(fragmentView);
		
		return fragmentView;
	}
	
	protected void fillView(final View fragmentView) {
		mWebView = (WebView) fragmentView.findViewById(R.id.help_webview);
		// When the layout has no help_webview the questionnaire web view id is tried instead; with
		// neither, nothing is loaded.
		if (mWebView == null && mFragmentView != null)
			mWebView = (WebView) mFragmentView.findViewById(R.id.questionnaire_webview);

		if(helpPage != null && mWebView != null) {
			String contentString = null;
			
			if(helpPage != null) {
				// On success the parsed JSON replaces helpPage entirely, so later reads use the
				// stored version rather than the one passed in.
				contentString = DataManager.loadCompleteContent(getActivity(), helpPage.id);
				if(contentString != null)
					helpPage = new Gson().fromJson(contentString, HelpPage.class);
			}
			
			if(contentString != null) {
				// From here only the body field is used; a page without inhalt leaves the web view
				// untouched.
				contentString = helpPage.inhalt;
				
				String template = null;
				try {
					template = FileHelper.loadTextFile(getActivity()
							.getAssets().open("templates/content_template.html"));
				} catch (Exception e) {
					Log.e("HelpPageFragment",
							"Error opening content template!", e);
				}

				if (contentString != null && template != null) {
					
					contentString = Base64Helper.decodeBase64(contentString);
					
				    contentString = template.replace("##CONTENT##",
							contentString);
					final String htmlContent = contentString;
				    
					mWebView.setBackgroundColor(Color.TRANSPARENT);
					mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					mWebView.setWebViewClient(getDefaultWebViewClient());
					
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					}
					
					// ##WIDTH## needs the web view's width, known only after the first layout. The
					// listener removes itself so the page loads once.
					fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							fragmentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							String tmp = htmlContent.replaceAll("##WIDTH##",
									"" + mWebView.getWidth());
							mWebView.loadDataWithBaseURL("file:///android_asset/", tmp,
									"text/html", "utf-8", null);
						}
					});
				}
			} else {
				// Without stored content the web view gets an empty page, while the header keeps
				// the title from the arguments.
				mWebView.loadDataWithBaseURL("file:///android_asset/", "",
						"text/html", "utf-8", null);
			}
		}
	}
}
