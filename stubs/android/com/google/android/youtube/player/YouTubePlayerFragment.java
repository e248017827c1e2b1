// Stand-in for the YouTube player API's YouTubePlayerFragment (a framework android.app.Fragment).
// There is no YouTube player service here: initialize() reports SERVICE_MISSING to the listener on
// the main thread, so callers fall back to their own player.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    public YouTubePlayerFragment() {
    }

    public static YouTubePlayerFragment newInstance() {
        return new YouTubePlayerFragment();
    }

    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationFailure(YouTubePlayerFragment.this,
                        YouTubeInitializationResult.SERVICE_MISSING);
            }
        });
    }
}
