/*
 * Shows a page's base64 "contents" HTML in one WebView, wrapped in the asset content template and
 * loaded after the first layout pass so the view width can be put into it. shareContent returns
 * the decoded HTML with links and images stripped, and willDisappear detaches the WebView's
 * clients and stops its loading.
 */
package de.ixririo.gesundernaehrt.ui.fragments;

import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.Base64Helper;
import de.ixririo.gesundernaehrt.common.FileHelper;

public class SubPageFragmentHTML extends SubPageFragment {
	/**
	 * Kept as a field so willDisappear can reach the view set up by fillView.
	 */
	WebView webView;
	
	@Override
	protected void fillView(View fragmentView) {
		webView = (WebView)fragmentView.findViewById(R.id.detail_webview);
		String contentString = loadCompleteContentString("contents");
		// With no content nothing is loaded and the WebView keeps its layout state.
		if (contentString != null) {
			String template = null;
			try {
				template = FileHelper.loadTextFile(getActivity().getAssets().open("templates/content_template.html"));
			} catch (Exception e) {
				Log.e("SubPageFragment", "Error opening content template!", e);
			}
			if (contentString != null && template != null) {
				contentString = Base64Helper.decodeBase64(contentString);
				// The template's "##CONTENT##" marker is replaced by the decoded page HTML.
				contentString = template.replace("##CONTENT##", contentString);
				final String htmlContent = contentString;
				webView.setBackgroundColor(Color.TRANSPARENT);
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				webView.setWebViewClient(this.getDefaultWebViewClient());
				// Lets scripts in the page use web storage.
				webView.getSettings().setDomStorageEnabled(true);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				}
				// The width exists only after layout, so the HTML loads on the first layout pass
				// with every "##WIDTH##" set to the WebView width in pixels, and the listener
				// removes itself to run once.
				fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						fragmentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						if (!layoutApplied) {
							String tmp = htmlContent.replaceAll("##WIDTH##", "" + SubPageFragmentHTML.this.webView.getWidth());
							webView.loadDataWithBaseURL("file:///android_asset/", tmp, "text/html", "utf-8", null);
						}
					}
				});
			}
		}
	}

	@Override
	protected String shareContent() {
		if (pageTitle == null && page != null) {
			pageTitle = page.names.toString();
		}
		// This heading is returned only when content is missing or fails to decode; otherwise the
		// cleaned content replaces it entirely.
		String content = "<h3>" + pageTitle + "</h3>";
		String contentString = loadCompleteContentString("contents");
		if (contentString != null) {
			contentString = Base64Helper.decodeBase64(contentString);
			if (contentString != null) {
				content = BaseFragment.cleanHTMLFromLinksAndImages(contentString);
			}
		}
		return content;
	}

	@Override
	public void willDisappear() {
		super.willDisappear();
		// Only a view from fillView is torn down; clients are detached first so no callbacks run
		// during the final load and stop.
		if (webView != null) {
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
			webView.loadUrl("");
			webView.stopLoading();
		}
	}
}
