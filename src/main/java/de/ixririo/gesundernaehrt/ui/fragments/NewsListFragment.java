package de.ixririo.gesundernaehrt.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.datamanager.DataManager;
import de.ixririo.gesundernaehrt.model.News;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the published news of the content file news.json ({"newsList":[News…]} or a bare array).
 * A tap opens the news in a NewsDetailFragment; the list is rebuilt after each successful sync.
 */
public class NewsListFragment extends BaseFragment {

	/**
	 * Optional id of a news that is opened right away, once; null shows only the list.
	 */
	private static final String ARG_NEWS_ID = "newsId";

	public static NewsListFragment newInstance(String newsId) {
		NewsListFragment fragment = new NewsListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_NEWS_ID, newsId);
		fragment.setArguments(args);
		return fragment;
	}

	public NewsListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_news_list, container, false);

		generateStaticElements(fragmentView, true, false, false);

		// UnlayeredActivity shows no layer title, so the list brings its own header.
		TextView headerLabel = (TextView) fragmentView.findViewById(R.id.news_header_label);
		headerLabel.setText(getString(R.string.news_title));
		headerLabel.setTypeface(UIHelper.getRegularTypeface());

		List<News> news = fillView(fragmentView);
		StatsWriter.writeStats(getActivity(), "view_news", "count " + news.size());

		String startId = getArguments() != null ? getArguments().getString(ARG_NEWS_ID) : null;
		if (startId != null) {
			// Removed so that coming back from the detail shows the list instead of reopening it.
			getArguments().remove(ARG_NEWS_ID);
			for (News n : news) {
				if (startId.equals(n.id)) {
					openNews(n);
					break;
				}
			}
		}
		return fragmentView;
	}

	/**
	 * Returns the published news in file order; an empty list when the file is missing or broken.
	 */
	private List<News> loadNews() {
		List<News> result = new ArrayList<>();
		try {
			String json = DataManager.loadCompleteContent(getActivity(), "news");
			if (json != null) {
				JsonElement e = new JsonParser().parse(json);
				if (e.isJsonObject()) e = e.getAsJsonObject().get("newsList");
				List<News> all = new Gson().fromJson(e, new TypeToken<List<News>>() {
				}.getType());
				if (all != null) {
					for (News n : all) {
						if (n != null && n.isPublished()) result.add(n);
					}
				}
			}
		} catch (Exception e) {
			Log.e("NewsListFragment", "Error reading news!", e);
		}
		return result;
	}

	private List<News> fillView(View fragmentView) {
		List<News> news = loadNews();

		ListView listView = (ListView) fragmentView.findViewById(android.R.id.list);
		listView.setEmptyView(fragmentView.findViewById(R.id.news_empty_label));
		// ArrayAdapter shows News.toString, which is the title.
		listView.setAdapter(new ArrayAdapter<News>(getActivity(),
				R.layout.list_navigation_item, android.R.id.text1, news) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView) v.findViewById(android.R.id.text1)).setTypeface(UIHelper.getRegularTypeface());
				return v;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openNews((News) parent.getItemAtPosition(position));
			}
		});
		return news;
	}

	private void openNews(News news) {
		((BaseActivity) getActivity()).showFragment(this, NewsDetailFragment.newInstance(news));
	}

	@Override
	protected void updateReceived() {
		super.updateReceived();
		if (getView() != null) {
			fillView(getView());
		}
	}
}
