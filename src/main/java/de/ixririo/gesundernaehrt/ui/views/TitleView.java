/*
 * Inflates the main title layout, adds it to the given container and fills its text with the
 * stored profile's name. setTitle and updateTitleFromProfile both look up the text view again when
 * the field is null, and write nothing if it is still missing.
 */
package de.ixririo.gesundernaehrt.ui.views;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.model.Profile;
import de.ixririo.gesundernaehrt.model.ProfileProvider;

public class TitleView {
	LinearLayout view;
	TextView textView;
	ImageView imageView;

	public TitleView(LinearLayout container, Activity activity) {
		// Setup view
		view = (LinearLayout) activity.getLayoutInflater().inflate(
				R.layout.view_maintitle, null, false);
		textView = (TextView) view.findViewById(R.id.maintitle_text);
		imageView = (ImageView) view.findViewById(R.id.maintitle_image);
		
		textView.setTypeface(UIHelper.getRegularTypeface());
		
		container.addView(view);
		
		// Set main title according to profile name
		updateTitleFromProfile();
	}
	
	public void setTitle(String title) {
		if (this.textView == null) {
			this.textView = (TextView) view.findViewById(R.id.maintitle_text);
		}
		if (this.textView != null) {
			textView.setText(title);
		}
	}
	
	public void updateTitleFromProfile() {
		Profile profile = ProfileProvider.loadProfile();
		// Without a profile or a name, the current text is kept.
		if ((profile != null) && (profile.getName() != null)) {
			if (this.textView == null) {
				this.textView = (TextView) view.findViewById(R.id.maintitle_text);
			}
			if (this.textView != null) {
				textView.setText(profile.getName());
			}
		}
	}

	public ImageView getImageView() {
		return this.imageView;
	}
}
