/*
 * Shows the imprint page: a header with the app's version, an HTML body from stored content, and a
 * hidden switch on the activity's title image that turns on unpublished content and starts a
 * content sync. Opening the view records a "view_impressum" stats event. The body is fetched with
 * the keys "impressum" and "inhalt", Base64-decoded, wrapped in the asset template and loaded into
 * the WebView after the first layout pass.
 */
package de.ixririo.gesundernaehrt.ui.fragments;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.TextView;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.Base64Helper;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.datamanager.DataManager;

public class ImpressumFragment extends BaseFragment {
	
	/**
	 * Checked by the layout listener; while false the body is loaded, when true it is skipped.
	 */
	protected boolean layoutApplied = false;
	
	/**
	 * Takes no arguments; the content comes from stored data each time the view is built.
	 */
	public static ImpressumFragment newInstance() {
	    ImpressumFragment fragment = new ImpressumFragment();
	    return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		View fragmentView = inflater.inflate(R.layout.fragment_imprint, container,
				false);
		
		String title = getString(R.string.imprint);
		
		try {
			PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0);
			// E.g. versionName "2.1" and versionCode 15 append " v2.1(15)"; if the package lookup
			// fails, the plain title is shown.
			title += " v" + packageInfo.versionName + "(" + packageInfo.versionCode + ")";
		} catch(Exception e) {}
		
		TextView headerLabel = (TextView)fragmentView.findViewById(R.id.title_label);
		headerLabel.setText(title);
		headerLabel.setTypeface(UIHelper.getSemiBoldTypeface());
		
		fillView(fragmentView);
		
		StatsWriter.writeStats(getActivity(), "view_impressum");
		
		// Any exception here, such as an activity that is not a BaseActivity, is swallowed and the
		// title image gets no listener.
		try {
			// repeated taps on the title image enable showing unpublished content
			((BaseActivity)getActivity()).mTitleView.getImageView().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if(!MainApplication.SHOW_UNPUBLISHED) {
						// mTapCount goes from 0 to 10 over the first ten taps, so the eleventh tap
						// switches the mode on, shows the alert and starts a sync; once on, each
						// tap asks for confirmation before syncing.
						if(mTapCount < 10)
							mTapCount++;
						else {
							MainApplication.SHOW_UNPUBLISHED = true;
							alert("Entwicklermodus", "Bis zum nächsten Neustart der App (Verlassen per Home-Button reicht aus) werden jetzt unveröffentlichte Beiträge angezeigt!", "Ok");
							
							sync();
						}
					} else {
						UIHelper.confirm(getActivity(), "Inhalte neu laden?", "Sollen die Inhalte jetzt synchronisiert werden?",
								"Ja", "Nein", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										sync();
									}
								});
					}
				}
			});
		} catch(Exception e) {}
		
		return fragmentView;
	}

	int mTapCount = 0;

	/**
	 * Runs synchronize off the main thread through an AsyncTask; when it reports back, the index
	 * is reread with true and a "syncEnded" broadcast is sent, whatever the success flag says.
	 */
	private void sync() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... param) {
				DataManager.getInstance().synchronize( new DataManager.DataManagerCallback() {
					
					@Override
					public void synchronizationDone(boolean successs) {
						DataManager.getInstance().readIndex(true);
						CommonHelper.sendBroadcast(getActivity(), "syncEnded");
					}
				});
				
				return null;
			}
		};
		task.execute();
	}

	protected void fillView(final View fragmentView) {
		WebView webView = (WebView) fragmentView.findViewById(R.id.webview);

		String contentString = null;
		
		// When no stored content exists the web view is left as inflated.
		String tmpText = DataManager.loadCompleteContentString(getActivity(), "impressum", "inhalt");
		
		if(tmpText != null) {
			contentString = tmpText;
			
			String template = null;
			try {
				template = FileHelper.loadTextFile(getActivity()
						.getAssets().open("templates/content_template.html"));
			} catch (Exception e) {
				Log.e("NewsDetailFragment", "Error opening content template!", e);
			}
		
			if (contentString != null && template != null)
			{
				contentString = Base64Helper.decodeBase64(contentString);
				
			    // The decoded body replaces the ##CONTENT## marker now; ##WIDTH## is filled in
			    // later by the layout listener.
			    contentString = template.replace("##CONTENT##", contentString);
				final String htmlContent = contentString; 
				
				webView.setBackgroundColor(Color.TRANSPARENT);
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				webView.setWebViewClient(getDefaultWebViewClient());
		        
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				}

				// load once the layout is done, so the web view width is known
				fragmentView.getViewTreeObserver()
						.addOnGlobalLayoutListener(
								new ViewTreeObserver.OnGlobalLayoutListener() {
									@Override
									public void onGlobalLayout() {
										fragmentView
												.getViewTreeObserver()
												.removeGlobalOnLayoutListener(
														this);
										if (!layoutApplied) {
											String tmp = htmlContent.replaceAll(
													"##WIDTH##",
													""
															+ webView
																	.getWidth());
											
											webView.loadDataWithBaseURL(
													"file:///android_asset/",
													tmp,
													"text/html", "utf-8", null);
										}
									}
								});
			}
		}
	}
}
