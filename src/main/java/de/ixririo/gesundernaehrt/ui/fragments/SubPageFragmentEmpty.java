/*
 * A sub page with nothing to show: fillView adds no views and sharing yields an empty string.
 */
package de.ixririo.gesundernaehrt.ui.fragments;

import android.view.View;

public class SubPageFragmentEmpty extends SubPageFragment {

	@Override
	protected void fillView(View fragmentView) {

	}

	@Override
	protected String shareContent() {
		return "";
	}
}
