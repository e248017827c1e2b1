// Stand-in for the YouTube player API's YouTubePlayer: the player's controls and callbacks as the
// app uses them. No player exists here (initialisation always fails), so nothing implements it.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    void setShowFullscreenButton(boolean show);

    void loadVideo(String videoId);

    void setFullscreenControlFlags(int flags);

    void setFullscreen(boolean fullscreen);
}
