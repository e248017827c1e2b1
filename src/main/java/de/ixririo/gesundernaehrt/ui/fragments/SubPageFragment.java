/*
 * Base for subpage screens. newInstance picks the concrete subclass from the page type and passes
 * the page as a serialized argument, which onCreate reads back into page. onCreateView inflates
 * the subclass layout, sets the header from the page names, and lets the subclass fill the view.
 * When hosted by a DetailFragment with an id, it also wires a favorites star for the pair of
 * detail id and subpage id. Subclasses supply fillView and shareContent and may override
 * getLayoutId and fileUriToShare.
 */
package de.ixririo.gesundernaehrt.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.datamanager.DataManager;
import de.ixririo.gesundernaehrt.datamanager.FavoritesManager;
import de.ixririo.gesundernaehrt.model.SubpageObject;

/**
 * Base Fragment for a subpage.
 */
public abstract class SubPageFragment extends BaseFragment {
    protected static final String ARG_PAGE = "page";
    protected SubpageObject page;
    public String pageTitle;

    // hosting fragment; a DetailFragment supplies the id for favorites
    public Fragment parentFragment;

    /**
     * Reset to false in onDetach, so a reattached fragment starts with it cleared.
     */
    protected boolean layoutApplied = false;
    
    public SubPageFragment() {

    }

    /**
     * Both loaders key on page.subpageId, so onCreate must have set page.
     */
    protected String loadCompleteContent() {
    	return DataManager.loadCompleteContent(getActivity(), page.subpageId);
    }

    // loads the content stored under the key keyInMap
    protected String loadCompleteContentString(String keyInMap) {
        return DataManager.loadCompleteContentString(getActivity(), page.subpageId, keyInMap);
    }


	/**
     * Creates the subpage fragment matching the page type.
     *
     * @return A new instance of fragment SubPageFragment.
     */
    public static SubPageFragment newInstance(SubpageObject page) {
        SubPageFragment fragment = null;
        // Matching is exact and case-sensitive; any other type, such as "text", falls through to
        // SubPageFragmentEmpty.
        if (page.type.equals("html")) {
        	fragment = new SubPageFragmentHTML();
		} else if (page.type.equals("pdf")) {
        	fragment = new SubPageFragmentPDF();
		} else if (page.type.equals("accordion")) {
        	fragment = new SubPageFragmentAccordion();
		} else if (page.type.equals("video")) {
            fragment = new SubPageFragmentVideo();
        }

        if (fragment == null) {
            fragment = new SubPageFragmentEmpty();
        }
        
        Bundle args = new Bundle();
        args.putSerializable(ARG_PAGE, page);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(getLayoutId(), container, false);
        
        // Header
        try {
			// Any failure, including a null page or null names, leaves an empty title.
			pageTitle = page.names.toString();
		} catch (Exception e) {
			pageTitle = "";
		}
        TextView headerLabel = (TextView)fragmentView.findViewById(R.id.detail_header_label);
        if (page != null) {
        	headerLabel.setText(pageTitle);
		}
        
		headerLabel.setTypeface(UIHelper.getSemiBoldTypeface());
        
        // Subclass hook, called after the header is set and before favorites are wired.
        fillView(fragmentView);
        
        // Favorites need the hosting DetailFragment's itemId; without one the star stays unwired.
        if (parentFragment instanceof DetailFragment) {
            final String detailId = ((DetailFragment)parentFragment).itemId;
            
            if (detailId == null) {
				return fragmentView;
			}
            
            initFavButton(fragmentView, detailId, page.subpageId);
		}

        return fragmentView;
    }
	protected void initFavButton(View fragmentView, final String detailId, final String itemId) {
		final ImageView btnFavorit = (ImageView)fragmentView.findViewById(R.id.btnFavorit);
        // Layouts without a star view skip favorites entirely.
        if (btnFavorit == null) {return;}
        
        if (FavoritesManager.isFavorite(getActivity(), detailId, itemId)) {
        	btnFavorit.setImageDrawable(getResources().getDrawable(R.drawable.star_on));
		}
        btnFavorit.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
					// Membership is checked again on every tap, and the icon changes only when the
					// manager reports success. Removal takes the combined key detailId.itemId,
					// e.g. a.b, while the check and add calls take the two ids separately.
					if (FavoritesManager.isFavorite(getActivity(), detailId, itemId)) {
						boolean res = FavoritesManager.removeFromFavorite(getActivity(), detailId + "." + itemId);
						if (res) {
							btnFavorit.setImageDrawable(getResources().getDrawable(R.drawable.star_off));
						}
					} else {
						boolean res = FavoritesManager.addFavorite(getActivity(), detailId, itemId);
						if (res) {
							btnFavorit.setImageDrawable(getResources().getDrawable(R.drawable.star_on));
						}
					}
					
			 }
		});
	}
	
	/**
	 * An overriding layout still needs a detail_header_label view, since onCreateView sets its
	 * text without a null check.
	 */
	protected int getLayoutId() {
    	return R.layout.fragment_subpage;
    }

    protected abstract void fillView(View fragmentView);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // page stays null without arguments, e.g. when the fragment is built through the
            // constructor instead of newInstance.
            page = (SubpageObject)getArguments().getSerializable(ARG_PAGE);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        layoutApplied = false;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // implemented by the subclasses
    protected abstract String shareContent();

    /**
     * Default: no file to share.
     */
    protected Uri fileUriToShare() {
        return null;
    }
}
