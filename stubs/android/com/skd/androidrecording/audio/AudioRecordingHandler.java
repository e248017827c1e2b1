// Stand-in for the androidrecording library's AudioRecordingHandler: callbacks of an
// AudioRecordingThread, called from the recording thread.
package com.skd.androidrecording.audio;

public interface AudioRecordingHandler {

    /** A spectrum of the latest samples, laid out like android.media.audiofx.Visualizer.getFft. */
    void onFftDataCapture(byte[] bytes);

    void onRecordSuccess();

    void onRecordingError();

    void onRecordSaveError();
}
