/*
 * Plays a subpage's video with a YouTubePlayerFragment, and falls back to an HTML page in a
 * WebView when the player fails to initialize. fillView adds the player fragment and parses the
 * subpage JSON into a SubpageObject. The init callback then either loads the video link or calls
 * showHTMLVideoPage. The fields for the player, its fragment and the WebView are shared by the
 * setup, teardown and share paths. onDetach and willDisappear each force portrait orientation,
 * release the player fragment and blank the WebView. shareContent produces an HTML snippet that
 * links to the video on YouTube.
 */
package de.ixririo.gesundernaehrt.ui.fragments;

import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.gson.Gson;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.model.SubpageObject;

public class SubPageFragmentVideo extends SubPageFragment {

    /**
     * Set only after a successful initialization; the teardown paths check it for null before
     * using it.
     */
    private YouTubePlayer myYouTubePlayer;
    private YouTubePlayerFragment playerFragment;
    private WebView webView = null;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_subpage_video;
    }

    @Override
    protected void fillView(final View fragmentView) {

        playerFragment = YouTubePlayerFragment.newInstance();
        // The fragment is added before the content is parsed. If the JSON yields null, it stays in
        // the layout but is never initialized.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.video_wrapper, playerFragment);
        ft.commit();

        String contentString = loadCompleteContent();
        final SubpageObject pageContent = new Gson().fromJson(contentString, SubpageObject.class);
        if(pageContent != null) {
            playerFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
                @Override
                public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                    myYouTubePlayer = youTubePlayer;
                    youTubePlayer.setShowFullscreenButton(false);
                    youTubePlayer.loadVideo(pageContent.videoLink);
                    myYouTubePlayer.setFullscreenControlFlags(5);
                }

                @Override
                public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                    Log.d("ERROR", "Initialization failed!");
                    // Runs on failure, so the fragment swaps itself to the WebView fallback
                    // instead of leaving an empty player area.
                    showHTMLVideoPage(fragmentView);
                }
            });
        }
    }

    private void showHTMLVideoPage(final View fragmentView) {

        // Hiding and removing the player is wrapped so that any exception here is ignored and the
        // WebView fallback still gets shown.
        try {
            View frameView = fragmentView.findViewById(R.id.video_wrapper);
            frameView.setVisibility(View.GONE);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(playerFragment);
            ft.commit();
        } catch (Exception e) {

        }

        webView = (WebView) fragmentView.findViewById(R.id.webview);
        webView.setVisibility(View.VISIBLE);

        String template = null;
        try {
            // If the template cannot be read, template stays null and the WebView is made visible
            // but never loaded.
            template = FileHelper.loadTextFile(getActivity().getAssets().open("templates/video_template.html"));
        } catch (Exception e) {
            Log.e("SubPageFragment", "Error opening content template!", e);
        }

        String contentString = loadCompleteContent();
        final SubpageObject pageContent = new Gson().fromJson(contentString, SubpageObject.class);
        if(pageContent.videoLink != null) {
            if(template != null) {
                // Fills only the video id now; the width placeholder is filled after layout, once
                // the WebView has a measured size.
                contentString = template.replaceAll("##YOUTUBE_ID##", pageContent.videoLink);

                final String htmlContent = contentString;
                webView.setBackgroundColor(Color.TRANSPARENT);
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                webView.setWebChromeClient(new WebChromeClient() {
                });

                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {}

                fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // always remove layout listener afterwards, we don't need to know more

                        fragmentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        // layoutApplied is checked and then set, so the HTML is loaded at most
                        // once even if this path runs again.
                        if (!layoutApplied) {
                            layoutApplied = true;
                            // Inserts the WebView width in pixels. For example, a width of 1080
                            // turns ##WIDTH## into 1080.
                            String tmp = htmlContent.replaceAll("##WIDTH##", "" + webView.getWidth());
                            // The asset base URL makes relative references in the template resolve
                            // against the app's assets folder.
                            webView.loadDataWithBaseURL("file:///android_asset/", tmp, "text/html", "utf-8", null);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if(myYouTubePlayer != null)
            myYouTubePlayer.setFullscreenControlFlags(0);

        if(playerFragment != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(playerFragment);
            // The allowing-state-loss variant does not throw if the activity has already saved its
            // state, which can happen by detach time.
            ft.commitAllowingStateLoss();
        }

        if(webView != null)
            webView.loadUrl("about:blank");
    }

    @Override
    protected String shareContent() {

        // pageTitle and page are inherited state; the title falls back to the page's names when
        // none was set.
        if(pageTitle == null && page != null) {
            pageTitle = page.names.toString();
        }

        String shareContent = "";
        String contentString = loadCompleteContent();
        SubpageObject pageContent = new Gson().fromJson(contentString, SubpageObject.class);
        if(pageContent != null) {
            // When the content does not parse, the empty string is returned instead.
            shareContent = "<h3>" + pageTitle + "</h3><br/><a href='https://www.youtube.com/watch?v=" + pageContent.videoLink + "'>Link zum Video</a>";
        }
        return shareContent;
    }

    @Override
    public void willDisappear() {
        super.willDisappear();
        // Mirrors onDetach, but uses plain commit and also leaves fullscreen, so the next page
        // starts in portrait with no player attached.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if(myYouTubePlayer != null) {
            myYouTubePlayer.setFullscreenControlFlags(0);
            myYouTubePlayer.setFullscreen(false);
        }
        if(playerFragment != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(playerFragment);
            ft.commit();
        }
        if(webView != null)
            webView.loadUrl("about:blank");
    }
}
