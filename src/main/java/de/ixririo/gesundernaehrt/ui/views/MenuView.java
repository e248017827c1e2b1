/*
 * Inflates the menu bar into a container and forwards its button taps to a MenuCallback. The
 * expanded panel starts hidden and is slid in or out by toggleMenu. Its item icons and labels come
 * from UIStyleHelper.getMenuItems. The refresh button swaps places with a progress bar through
 * showRefreshProgress and hideRefreshProgress, and it starts in the progress state if DataManager
 * reports a running job.
 */
package de.ixririo.gesundernaehrt.ui.views;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.datamanager.DataManager;
import de.ixririo.gesundernaehrt.ui.UIStyleHelper;

public class MenuView {
	public interface MenuCallback {
		void menuRefreshButtonTouched();
		
		void menuFavsButtonTouched();
		
		void menuIconTouched(int i);
		
		void menuSettingsButtonTouched();
		
		void menuSearchButtonTouched();
		
		void menuImprintButtonTouched();
	}
	
	
	/**
	 * Holds the panel's target state; it is flipped at the start of each toggle, before the
	 * animation finishes.
	 */
	public boolean fullMenuVisible = false;
	RelativeLayout view;
	View fullMenu;
	MenuCallback callback = null;
	ImageView refreshBtn = null;
	ImageView settingsBtn = null;
	ProgressBar refreshProgress = null;
	
	public MenuView(final Activity activity, final RelativeLayout container, final MenuCallback pCallback) {
		callback = pCallback;
		
		view = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.view_menu, null, false);
		fullMenu = view.findViewById(R.id.view_menu_full_wrapper);
		fullMenu.setVisibility(View.GONE);
		
		// The empty listener consumes taps on the open panel so they do not reach views behind it.
		fullMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// absorb
			}
		});
		
		ImageView searchBtn = (ImageView) view.findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (callback != null) {
					callback.menuSearchButtonTouched();
				}
				
			}
		});
		
		
		ImageView favsBtn = (ImageView) view.findViewById(R.id.favoritesBtn);
		favsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (callback != null) {
					callback.menuFavsButtonTouched();
				}
			}
		});
		
		settingsBtn = (ImageView) view.findViewById(R.id.settingsBtn);
		settingsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (callback != null) {
					callback.menuSettingsButtonTouched();
				}
			}
		});
		
		refreshBtn = (ImageView) view.findViewById(R.id.refreshBtn);
		refreshProgress = (ProgressBar) view.findViewById(R.id.refreshProgress);
		refreshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (callback != null) {
					// The progress bar replaces the button before the callback runs, and only
					// hideRefreshProgress brings the button back.
					showRefreshProgress();
					callback.menuRefreshButtonTouched();
				}
			}
		});
		
		// If DataManager is already running when the menu is built, the refresh button starts
		// hidden behind the progress bar.
		if (DataManager.getInstance().running) {
			showRefreshProgress();
		}
		
		ImageView imprintBtn = (ImageView) view.findViewById(R.id.imprintBtn);
		imprintBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (callback != null) {
					callback.menuImprintButtonTouched();
				}
			}
		});
		
		
		ImageView menuBtn = (ImageView) view.findViewById(R.id.menuBtn);
		menuBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleMenu();
				
			}
		});
		
		
		// Each row holds a view id inside the panel, a drawable id and a string id. The row's
		// position becomes the index passed to menuIconTouched.
		int[][] ids = UIStyleHelper.getMenuItems();
		
		for (int i = 0; i < ids.length; i++) {
			View itemView = fullMenu.findViewById(ids[i][0]);
			ImageView icon = (ImageView) itemView.findViewById(R.id.menu_item_icon);
			TextView label = (TextView) itemView.findViewById(R.id.menu_item_text);
			
			label.setTypeface(UIHelper.getRegularTypeface());
			icon.setImageDrawable(MainApplication.getAppContext().getResources().getDrawable(ids[i][1]));
			label.setText(MainApplication.getAppContext().getString(ids[i][2]));
			
			final int index = i;
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callback.menuIconTouched(index);
				}
			});
		}
		
		// The menu is added to the container only after all listeners are set.
		container.addView(view);
	}
	
	public void showRefreshProgress() {
		if (refreshProgress != null) {
			refreshProgress.setVisibility(View.VISIBLE);
		}
		if (refreshBtn != null) {
			refreshBtn.setVisibility(View.GONE);
		}
	}
	
	public void hideRefreshProgress() {
		if (refreshProgress != null) {
			refreshProgress.setVisibility(View.GONE);
		}
		if (refreshBtn != null) {
			refreshBtn.setVisibility(View.VISIBLE);
		}
	}
	
	public void toggleMenu() {
		fullMenuVisible = !fullMenuVisible;
		fullMenu = view.findViewById(R.id.view_menu_full_wrapper);
		
		if (fullMenuVisible) {
			slideUp(fullMenu, 500);
		}
		else {
			slideDown(fullMenu, 500);
		}
	}
	
	/**
	 * Unlike toggleMenu, this does nothing when the panel is already closed.
	 */
	public void closeMenu() {
		if (fullMenuVisible) {
			toggleMenu();
		}
	}
	
	/**
	 * Moves the view down by its own height. Fill-after keeps it there, and the listener sets it
	 * GONE once the animation ends.
	 */
	public void slideDown(final View view, long time) {
		TranslateAnimation animate = new TranslateAnimation(0, 0, 0, view.getHeight());
		animate.setDuration(time);
		animate.setFillAfter(true);
		view.startAnimation(animate);
		animate.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
		});
	}
	
	
	/**
	 * Makes the view visible and slides it up from one height below into place. A panel still GONE
	 * has not been laid out, so its height is 0 and this slide covers no distance.
	 */
	public void slideUp(final View view, long time) {
		
		TranslateAnimation animate = new TranslateAnimation(0, 0, view.getHeight(), 0);
		animate.setDuration(time);
		animate.setFillAfter(true);
		view.startAnimation(animate);
		view.setVisibility(View.VISIBLE);
	}
}
