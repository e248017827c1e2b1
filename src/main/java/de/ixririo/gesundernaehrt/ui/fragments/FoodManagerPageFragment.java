/*
 * Shows one step of a multi-page food portion walkthrough, chosen by the page's stepNr: ordinary
 * steps let the user count portions with plus/minus buttons or by tapping food icons, step 99
 * shows a pyramid result view with a hint overlay, and step 100 is a closing page. Counts live
 * outside the fragment: each change goes to the PortionCountSetCallback, and the result view reads
 * counts back through this fragment, which forwards to the same callback. Each page's HTML body
 * comes from stored content or the page text, is Base64-decoded, wrapped in an asset template and
 * loaded into a WebView after the first layout pass.
 */
package de.ixririo.gesundernaehrt.ui.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.Base64Helper;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.datamanager.DataManager;
import de.ixririo.gesundernaehrt.model.FoodManagerPage;
import de.ixririo.gesundernaehrt.ui.FoodManagerActivity;
import de.ixririo.gesundernaehrt.ui.views.FoodManagerResultView;

import java.io.File;
import java.util.List;

public class FoodManagerPageFragment extends BaseFragment implements FoodManagerResultView.FoodManagerResultViewCallback {

	/**
	 * Bundle key under which newInstance stores the page and onCreate reads it back.
	 */
	private static final String ARG_PAGE = "page";
	
	/**
	 * Implemented by the owner of the pages to hold one portion count per step; this fragment
	 * writes to it on each counter change and reads from it when filling the view.
	 */
	public interface PortionCountSetCallback {
		public void setPortionCount(int step, int portionCount);

		public int getPortionCount(int step);

		public List<Integer> getAllPortions();
	}
	
	/**
	 * Must be set before onCreateView, which dereferences it without a null check when setting up
	 * the back button and in fillView.
	 */
	public FoodManagerPage page;

	/**
	 * Current count for this step; portionMinus keeps it at 0 or above, while setPortionCount and
	 * the callback can set any value.
	 */
	public int portionsCount = 0;

	TextView portionsCountView;
	LinearLayout foodIconsLayout;
	RelativeLayout redBadgeLayout;
	
	FoodManagerResultView resultView = null;
	RelativeLayout resultOverlay = null;
	WebView resultOverlayWebView = null;
	TextView resultOverlayTitle = null;
	Button btnBack = null;
	
	/**
	 * When true, the back button is hidden on the result step (99).
	 */
	public boolean resultOnly = false;
	boolean wroteResult = false;
	
	/**
	 * Passes the page through the argument bundle so it is available again when the fragment is
	 * recreated; putSerializable requires the page type to be Serializable.
	 */
	public static FoodManagerPageFragment newInstance(FoodManagerPage page) {
	    FoodManagerPageFragment fragment = new FoodManagerPageFragment();
	    Bundle args = new Bundle();
	    args.putSerializable(ARG_PAGE, page);
	    fragment.setArguments(args);
	    return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			page = (FoodManagerPage) getArguments().getSerializable(ARG_PAGE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		delegateLinkHandlingToMain = true;
		// Inflate the layout for this fragment
		View fragmentView;
		// Step 99 uses the result layout with a link that opens a browser, step 100 the last-page
		// layout, and any other step the regular counter layout.
		if(page != null && page.stepNr == 99) {
			fragmentView = inflater.inflate(R.layout.fragment_foodmanager_page_result,
					container, false);
			View v = fragmentView.findViewById(R.id.foodmanager_result_copyright_link);
			if (v != null)
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://www.aid.de/ernaehrung/ernaehrungspyramide.php"));
						startActivity(browserIntent);
					}
				});
		} else if (page != null && page.stepNr == 100) {
			fragmentView = inflater.inflate(R.layout.fragment_foodmanager_page_last,
					container, false);
		} else {
			fragmentView = inflater.inflate(R.layout.fragment_foodmanager_page, container,
					false);
		}
		// Each layout holds only some of these views, so lookups return null for the rest; later
		// code checks portionsCountView, resultView and resultOverlay for null to tell which
		// layout is active.
		portionsCountView = (TextView)fragmentView.findViewById(R.id.foodmanager_text_portions);
		foodIconsLayout = (LinearLayout)fragmentView.findViewById(R.id.foodmanager_layout_food_icons);
		redBadgeLayout = (RelativeLayout)fragmentView.findViewById(R.id.foodmanager_red_badge);
		resultView = (FoodManagerResultView)fragmentView.findViewById(R.id.foodmanager_resultview);
		resultOverlay = (RelativeLayout)fragmentView.findViewById(R.id.foodmanager_result_overlay);
		resultOverlayWebView = (WebView)fragmentView.findViewById(R.id.foodmanager_webview_result);
		resultOverlayTitle = (TextView)fragmentView.findViewById(R.id.foodmanager_result_overlay_header_label);
		
		
		// Only the counter layout has the portion text, so the plus and minus buttons are wired
		// only there.
		if(portionsCountView != null) {
			portionsCountView.setTypeface( UIHelper.getRegularTypeface() );

			fragmentView.findViewById(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					portionPlus();
				}
			});
			fragmentView.findViewById(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					portionMinus();
				}
			});
		}
		
		// headerLabel is used without a null check, so every one of the three layouts must contain
		// this label.
		TextView headerLabel = (TextView)fragmentView.findViewById(R.id.foodmanager_webview_header_label);
		if(page != null && page.title != null)
			headerLabel.setText(page.title);
		headerLabel.setTypeface(UIHelper.getSemiBoldTypeface());
		
		TextView lblCopyRight = (TextView)fragmentView.findViewById(R.id.foodmanager_result_copyright);
		if (lblCopyRight!= null)
			lblCopyRight.setTypeface(UIHelper.getRegularTypeface());

		btnBack = (Button)fragmentView.findViewById(R.id.btnBack);
		// Back is hidden on the first step (0) and on the result step when resultOnly is set; e.g.
		// stepNr 99 with resultOnly false keeps it visible.
		btnBack.setVisibility(page.stepNr == 0 || (resultOnly && page.stepNr == 99) ? View.GONE : View.VISIBLE);
		
		// Runs after the view references above are assigned, since fillView and
		// updatePortionCounter use them.
		fillView(fragmentView);
		
		// A layout with the result overlay gets tap-to-dismiss handlers and a different
		// back-button label than the others.
		if(resultOverlay != null) {
			fragmentView.findViewById(R.id.btnFoodManagerResultOk).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					hideHint();
				}
			});
			// Returning true consumes the touch so it does not reach views beneath the overlay.
			resultOverlay.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideHint();
					return true;
				}
			});
			btnBack.setText("bearbeiten");
		} else
			btnBack.setText("zurück");
		
		return fragmentView;
	}
	
	/**
	 * Populates the current page: the portion chooser and sample images on counter steps, the HTML
	 * body on any page with content, the result view on step 99, and finally the stored count for
	 * steps below 99.
	 */
	protected void fillView(View fragmentView) {
		WebView webView = (WebView) fragmentView.findViewById(R.id.foodmanager_webview);
		
		if(portionsCountView != null) {
			// Draws and reports the value portionsCount holds at this point; the count from the
			// callback is read only at the end of this method.
			updatePortionCounter();
			
			View portionView = fragmentView.findViewById(R.id.foodmanager_layout_portion_chooser);
			ViewGroup portionIconsView = (ViewGroup)fragmentView.findViewById(R.id.foodmanager_layout_sample_portions);
			ViewGroup portionIconsViewWrapper = (ViewGroup)fragmentView.findViewById(R.id.foodmanager_layout_sample_portions_wrapper);
			
			// With no portions the chooser is hidden and the web view is re-anchored between the
			// header label and the nav buttons.
			if(page.portions <= 0) {
				portionView.setVisibility(View.GONE);
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
		                RelativeLayout.LayoutParams.MATCH_PARENT,
		                RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ABOVE, R.id.foodmanager_layout_nav_buttons);
				lp.addRule(RelativeLayout.BELOW, R.id.foodmanager_webview_header_label);
				webView.setLayoutParams(lp);
			} else
				portionView.setVisibility(View.VISIBLE);
			
			if(page.portionImages != null && page.portionImages.size() > 0) {
				TextView portionTitle = (TextView)portionIconsViewWrapper.findViewById(R.id.foodmanager_layout_sample_portions_title);
				portionTitle.setTypeface( UIHelper.getRegularTypeface() );
				
				portionIconsViewWrapper.setVisibility(View.VISIBLE);
				// Each sample image becomes a 60dp square with 8dp margins on all sides; every
				// "data/" is stripped from the stored path and the rest resolved under the app's
				// data directory, e.g. "data/a.png" becomes "<data dir>/a.png".
				for(String imgPath : page.portionImages) {
					ImageView img = new ImageView(getActivity());
					
					String path = FileHelper.getDataDirectory(getActivity()) + "/" + imgPath.replaceAll("data\\/", "");
					
					// decodeFile returns null for a missing or unreadable file, which leaves the
					// image empty.
					img.setImageBitmap(BitmapFactory.decodeFile(path));

					int dpSize = (int)CommonHelper.dipToPixels(getActivity(), 60);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dpSize, dpSize);

					int dpMargin = (int)CommonHelper.dipToPixels(getActivity(), 8);
					lp.setMargins(dpMargin, dpMargin, dpMargin, dpMargin);
	                img.setLayoutParams(lp);

	                portionIconsView.addView(img);
				}
			} else
				portionIconsViewWrapper.setVisibility(View.GONE);
		}
		
		String contentString = null;
		
		// Stored content for the page id takes precedence over page.text; if both are null no HTML
		// is loaded.
		String tmpText = DataManager.loadCompleteContent(getActivity(), page.id);
		if(tmpText != null) {
			contentString = tmpText;
		} else if (page.text != null) {
			contentString = page.text;
		}

		if (contentString != null) {
			String template = null;
			try {
				template = FileHelper.loadTextFile(getActivity()
						.getAssets().open("templates/content_template.html"));
			} catch (Exception e) {
				Log.e("FoodManagerPageFragment",
						"Error opening content template!", e);
			}

			if (contentString != null && template != null) {
				// Both sources are Base64 text; the decoded HTML replaces the ##CONTENT## marker
				// in the asset template.
				contentString = Base64Helper.decodeBase64(contentString);

				contentString = template.replace("##CONTENT##",
						contentString);
				final String htmlContent = contentString;

				webView.setBackgroundColor(Color.TRANSPARENT);
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				webView.setWebViewClient(getDefaultWebViewClient());
				
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				}

				// ##WIDTH## needs the web view's width, known only after the first layout. The
				// listener removes itself so the page loads once.
				fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						fragmentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						String tmp = htmlContent.replaceAll(
								"##WIDTH##", "" + webView.getWidth());
						// The asset base URL lets the template reference files in the app's assets
						// folder by relative path.
						webView.loadDataWithBaseURL("file:///android_asset/", tmp,
								"text/html", "utf-8", null);
					}
				});
			}
		}

		// Registers this fragment as the result view's callback so the view can request hints and
		// portion counts, then pushes the pyramid structure to it.
		if(page.stepNr == 99) {
			if(resultView != null)
				resultView.callback = this;
			
			updateResult();
		} else if(page.stepNr == 100) {
			// In result-only mode the store button on the last page is relabelled with the
			// remove-from-diary string.
			if (FoodManagerActivity.resultOnly) {
				Button btnStoreInDiary = (Button) fragmentView
						.findViewById(R.id.btnStoreInDiary);
				btnStoreInDiary.setText(getString(R.string.remove_from_diary));
			}
		}

		// Steps below 99 take their count from the callback, so the next plus, minus or icon tap
		// starts from the count stored for that step.
		if(page.stepNr < 99 && callback != null)
			portionsCount = callback.getPortionCount(page.stepNr);
	}
	
	private void portionPlus() {
		portionsCount++;
		updatePortionCounter();
	}
	
	/**
	 * Clamps at zero, so a minus tap on 0 keeps 0.
	 */
	private void portionMinus() {
		portionsCount--;
		if(portionsCount < 0)
			portionsCount = 0;
		
		updatePortionCounter();
	}
	
	private void setPortionCount(int portionCount) {
		portionsCount = portionCount;
		
		updatePortionCounter();
	}
	
	/**
	 * Writes the label, stores the count with the callback under this step's number and redraws
	 * the icons; 1 gives the singular "1 Portion", any other value such as 0 or 3 the plural form.
	 */
	private void updatePortionCounter() {
		String txt = "";
		
		txt += portionsCount + (portionsCount == 1 ? " Portion" : " Portionen");

		portionsCountView.setText(txt);
		
		if (callback != null)
			callback.setPortionCount(page.stepNr, portionsCount);
		
		updateIconView();
	}
	
	/**
	 * Draws page.portions icons, cycling through foodIcons; icons before portionsCount are in
	 * colour, the rest grayscale, and the red badge appears when the count exceeds page.portions.
	 * Example: portions 3, two icons and count 4 give icons 0, 1, 0, all coloured, with the badge
	 * shown.
	 */
	private void updateIconView() {
		
		// Clearing first keeps icons from piling up, since this runs on every count change.
		foodIconsLayout.removeAllViews();
		redBadgeLayout.setVisibility(View.GONE);
		
		if(page.portions > 0 && page.foodIcons != null && page.foodIcons.size() > 0) {
			for(int i=0;i<page.portions;i++) {
				int iconIdx = i % page.foodIcons.size();
				String icon = page.foodIcons.get(iconIdx);
				ImageView img = new ImageView(getActivity());
				
				String path = FileHelper.getDataDirectory(getActivity()) + "/" + icon.replaceAll("data\\/", "");
				
				boolean imgFound = false;

				// Files in the data directory are tried first; an exception while decoding or
				// converting leaves imgFound false, so the drawable lookup is tried next.
				if (new File(path).exists()) {
					try {
						if(i < portionsCount)
							img.setImageBitmap(BitmapFactory.decodeFile(path));
						else
							img.setImageBitmap(CommonHelper.toGrayscale(BitmapFactory.decodeFile(path)));
						
						imgFound = true;
					} catch (Exception e) {
					}
				}
				
				// fall back to a bundled drawable named after the icon file
				if(!imgFound) {
					// E.g. "data/Apple.png" becomes the drawable name "fi_apple"; getIdentifier
					// returns 0 when no such drawable exists, which skips this fallback.
					String resName = "fi_" + icon.replaceAll("data\\/", "").toLowerCase().replace(".png", "");
					int resId = getActivity().getResources().getIdentifier(resName , "drawable", getActivity().getPackageName());
					if(resId > 0) {
						Bitmap iconImg = BitmapFactory.decodeResource(getActivity().getResources(), resId);
						if(iconImg != null) {
							if(i < portionsCount)
								img.setImageBitmap(iconImg);
							else
								img.setImageBitmap(CommonHelper.toGrayscale(iconImg));

							imgFound = true;
						}
					}
				}
				
				if(!imgFound)
					img.setImageBitmap(null);

				int dp40 = (int)CommonHelper.dipToPixels(getActivity(), 40);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp40, dp40);

				// Every icon but the last gets an 8dp right gap, so spacing appears only between
				// icons.
				if(i<page.portions-1)
					lp.rightMargin = (int)CommonHelper.dipToPixels(getActivity(), 8);
	                img.setLayoutParams(lp);
	                foodIconsLayout.addView(img);

				if(i==page.portions-1 && portionsCount > page.portions) {
					redBadgeLayout.setVisibility(View.VISIBLE);
				}

                // Tapping the icon at zero-based index i sets the count to i+1, e.g. the third
                // icon sets 3.
                final int portionNr = i+1;
				img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						setPortionCount(portionNr);
					}
				});
			}
		}
	}
	
	/**
	 * Hides the hint overlay and hands the page's pyramid structure to the result view, requesting
	 * a new layout; any exception is printed and reported in an alert.
	 */
	public void updateResult() {
		try {
			if(resultOverlay != null)
				resultOverlay.setVisibility(View.GONE);
			if(resultView != null) {
				resultView.pyramideStructure = page.pyramidestructure;
				resultView.forceLayout();
			}
		} catch (Exception e) {
			e.printStackTrace();

			alert("Fehler!", "Fehler beim Aufbauen der Ernährungspyramide!", "OK");
		}
	}

	/**
	 * Called by the result view to show a hint: makes the overlay visible, sets the title and
	 * loads the content into the overlay's web view. Unlike fillView, the content goes into the
	 * template without Base64 decoding, and the width is read at once rather than after a layout
	 * pass. If the template or content is null, only the title changes.
	 */
	@Override
	public void showHintForStep(int stepNr, String contentString, String title) {
		resultOverlay.setVisibility(View.VISIBLE);

		String template = null;
		try {
			template = FileHelper.loadTextFile(getActivity().getAssets()
					.open("templates/content_template.html"));
		} catch (Exception e) {
			Log.e("FoodManagerPageFragment",
					"Error opening content template!", e);
		}
		
		resultOverlayTitle.setText(title);

		if (contentString != null && template != null) {
			final String htmlContent = template.replace("##CONTENT##",
					contentString);

			resultOverlayWebView.setBackgroundColor(Color.TRANSPARENT);
			resultOverlayWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			resultOverlayWebView.setWebViewClient(getDefaultWebViewClient());

			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			}
			
			String tmp = htmlContent.replaceAll("##WIDTH##",
					"" + resultOverlayWebView.getWidth());
			resultOverlayWebView.loadDataWithBaseURL("file:///android_asset/", tmp,
					"text/html", "utf-8", null);
		}
	}

	/**
	 * Relays the result view's requests to the owning callback, answering 0 when none is set;
	 * getAllPortions likewise answers null.
	 */
	@Override
	public int getPortionCount(int pos) {
		return callback != null ? callback.getPortionCount(pos) : 0;
	}

	public void hideHint() {
		resultOverlay.setVisibility(View.GONE);
	}

	/**
	 * Set by the owner; every use checks it for null, so without one the fragment still runs but
	 * stores and reads no counts.
	 */
	public PortionCountSetCallback callback;
	@Override
	public List<Integer> getAllPortions() {
		return callback != null ? callback.getAllPortions() : null;
	}
}
