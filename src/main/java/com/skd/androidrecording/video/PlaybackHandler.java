/*
 * Declares two callbacks without bodies, named for playback preparation and completion.
 */
package com.skd.androidrecording.video;

public interface PlaybackHandler {

	public void onPreparePlayback();
	
	public void onComplete();
	
}
