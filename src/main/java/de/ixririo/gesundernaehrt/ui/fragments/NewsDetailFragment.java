/*
 * Shows one news item. Its title and time go into TextViews with the semi-bold typeface, and its
 * body goes into a WebView. The News object comes from the arguments as a Serializable. fillView
 * loads the stored content string for the item's id, Base64-decodes it and inserts it into the
 * asset template. It then loads the page after the first global layout, so ##WIDTH## gets the
 * WebView's real width. A "view_news_detail" stats event with the news id is written every time
 * the view is created.
 */
package de.ixririo.gesundernaehrt.ui.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.TextView;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.Base64Helper;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.datamanager.DataManager;
import de.ixririo.gesundernaehrt.model.News;

public class NewsDetailFragment extends BaseFragment {

    /**
     * Argument key under which newInstance stores the News and onCreate reads it back.
     */
    protected static final String ARG_NEWS = "news_file";

    /**
     * Protected, like fillView, so subclasses can reuse the loaded item and the layout flag.
     */
    protected News mNews;
    protected boolean layoutApplied = false;

    public static NewsDetailFragment newInstance(News news) {
        NewsDetailFragment fragment = new NewsDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_NEWS, news);
        fragment.setArguments(args);
        return fragment;
    }

    public NewsDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mNews = (News) getArguments().getSerializable(ARG_NEWS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_news_detail, container, false);

        TextView headerLabel = (TextView)fragmentView.findViewById(R.id.title_label);
        TextView timeLabel = (TextView)fragmentView.findViewById(R.id.time_label);

        // The labels are only filled when a News was passed, but later steps in this method still
        // read mNews.id.
        if(mNews != null) {
            headerLabel.setText(mNews.titel);
            timeLabel.setText(mNews.zeit);
        }


        Typeface typeface = UIHelper.getSemiBoldTypeface();

        headerLabel.setTypeface(typeface);
        timeLabel.setTypeface(typeface);

        fillView(fragmentView);

        StatsWriter.writeStats(getActivity(), "view_news_detail", mNews.id);

        return fragmentView;
    }

    /**
     * Loads the "inhalt" content for mNews.id through DataManager. If it returns null or the
     * template fails to load, the WebView is left untouched.
     */
    protected void fillView(View fragmentView) {
        final WebView webView = (WebView) fragmentView.findViewById(R.id.webview);

        String contentString = DataManager.loadCompleteContentString(getActivity(), mNews.id, "inhalt");
        if (contentString != null) {


            String template = null;
            try {
                template = FileHelper.loadTextFile(getActivity().getAssets().open("templates/content_template.html"));
            } catch (Exception e) {
                Log.e("NewsDetailFragment", "Error opening content template!", e);
            }

            if (contentString != null && template != null) {
                // The stored content is Base64 text, so it is decoded before it replaces
                // ##CONTENT## in the template.
                contentString = Base64Helper.decodeBase64(contentString);
                contentString = template.replace("##CONTENT##", contentString);

                // A final copy is needed so the anonymous layout listener can capture the finished
                // page.
                final String htmlContent = contentString;

                webView.setBackgroundColor(Color.TRANSPARENT);

                webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

                webView.setWebViewClient(getDefaultWebViewClient());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                }

                fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // gets called after layout has been done but before display;
                                // removed at once, so later layouts do not reload the page
                                fragmentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                if (!layoutApplied) {
                                    // The width is read here, after layout, because before layout
                                    // it would be 0.
                                    String tmp = htmlContent.replaceAll("##WIDTH##", "" + webView.getWidth());
                                    webView.loadDataWithBaseURL("file:///android_asset/", tmp, "text/html", "utf-8", null);
                                }
                            }
                        });
            }
        }
    }
}
