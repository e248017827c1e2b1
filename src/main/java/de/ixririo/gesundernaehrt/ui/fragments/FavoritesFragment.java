/*
 * Lists the user's saved favourites and opens the chosen one in a DetailFragment. fillView loads
 * the stored favourite ids and resolves each to an IndexObject through DataManager. Ids that no
 * longer resolve are dropped from storage, and the rest are wrapped in FavObj entries for an
 * ArrayAdapter. An id may point to a whole detail or, as "detailId.subpageId", to one of its
 * subpages; for a subpage the pager position is worked out so the detail opens on that page.
 */
package de.ixririo.gesundernaehrt.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.datamanager.DataManager;
import de.ixririo.gesundernaehrt.datamanager.FavoritesManager;
import de.ixririo.gesundernaehrt.model.IndexObject;
import de.ixririo.gesundernaehrt.model.SubpageObject;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends BaseFragment {

	public static FavoritesFragment newInstance() {
		FavoritesFragment fragment = new FavoritesFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public FavoritesFragment() {
	}

	List<String> mFavs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View fragmentView = inflater.inflate(R.layout.fragment_favorites,
				container, false);

		generateStaticElements(fragmentView, true, false, false);

		// Header label
		TextView headerLabel = (TextView) fragmentView
				.findViewById(R.id.favorites_header_label);
		headerLabel.setText(getString(R.string.favorites_title));
		// Label setzen
		headerLabel.setTypeface(UIHelper.getRegularTypeface());

		fillView(fragmentView);

		return fragmentView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {

		}
	}

	/**
	 * Splits "12.3" into {"12", "3"}; an id without a dot becomes a one-element array, and callers
	 * use only the first two parts.
	 */
	private String[] extractParts(String itemId) {
		if (itemId.contains(".")) return itemId.split("\\.");

		return new String[] { itemId};
	}

	private void fillView(View fragmentView) {
		List<String> mFavs = FavoritesManager.loadFavorites(getActivity(), null);
		// The stats entry carries the number of favourites as "count N", or null when none could
		// be loaded.
		StatsWriter.writeStats(getActivity(), "view_favorites", mFavs != null ? "count "+mFavs.size() : null);

		List<FavObj> items = new ArrayList<>();

		if (mFavs != null) {
			for (String itemId : mFavs) {
				String[] p = extractParts(itemId);
				String detailId = p[0];

				IndexObject detail = DataManager.getInstance().findDetailById(detailId,null);
				if (detail != null) {

					FavObj f = new FavObj();
					f.item = detail;
					f.detaiId = detailId;
					f.name = "";

					if (p.length > 1) {
						String subpageId = p[1];
						int i = 0;
						// The position counts only the published subpages before the match, which
						// matches DetailFragment's pager when no time filter is given. With
						// subpages A (published), B (unpublished) and C, a favourite for C gets
						// position 1. A subpage id with no match leaves position 0 and an empty
						// name.
						for (SubpageObject sp : detail.subpages) {
							if (sp.subpageId.equals(subpageId)) {
								f.pageId = i;
								f.name = sp.getName();
								break;
							}
							if (sp.isPublished()) i++;
						}
					} else f.name = detail.getName();

					items.add(f);
				}
				else {
					// Favourites whose detail no longer exists are removed from storage and left
					// out of the list.
					FavoritesManager.removeFromFavorite(getActivity(),itemId);
				}
			}
		}

		ListView listView = (ListView) fragmentView.findViewById(android.R.id.list);
		listView.setAdapter(new ArrayAdapter<FavObj>(getActivity(),
				R.layout.list_navigation_item, android.R.id.text1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);

				TextView textView = (TextView) v.findViewById(android.R.id.text1);
				// Each row gets the regular typeface; its text comes from FavObj.toString.
				textView.setTypeface(UIHelper.getRegularTypeface());

				return v;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick((ListView) parent,view,position,id);
			}
		});
	}

	public void onListItemClick(ListView l, View v, int position, long id) {

		final FavObj f = (FavObj) l.getItemAtPosition(position);
		final IndexObject item = f.item;

		if (item.isDetail()) {
			StatsWriter.writeStats(getActivity(),"open_favorite");
			// Time index -1 turns off DetailFragment's time filter, so the position computed in
			// fillView refers to the same order of published pages.
			DetailFragment detailFragment = DetailFragment.newInstance(item.detailId, item, -1);
			detailFragment.startPageId = f.pageId;
			((BaseActivity)getActivity()).showFragment(this, detailFragment);
		}
	}

	/**
	 * ArrayAdapter shows toString in each row, so name is the label the user sees.
	 */
	class FavObj
	{
		IndexObject item;
		String detaiId;
		String name;
		int pageId;

		@Override
		public String toString() {
			return name;
		}
	}
}
