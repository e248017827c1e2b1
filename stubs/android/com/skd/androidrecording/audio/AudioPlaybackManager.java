// Stand-in for the androidrecording library's AudioPlaybackManager: plays a recording with
// android.media.MediaPlayer and, while it plays, feeds the VisualizerView spectra of the samples at
// the playback position (read from the WAV file). The PlaybackHandler learns when playback is
// prepared and when it has ended; a file that cannot be played ends at once.
package com.skd.androidrecording.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.skd.androidrecording.video.PlaybackHandler;
import com.skd.androidrecording.visualizer.VisualizerView;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * setupPlayback must come before start: it first releases any earlier player and file through
 * dispose, prepares a MediaPlayer and, only if that worked, reads the WAV header, so player and
 * wav are the state that frames, pause and the getters share. While playing, frames reposts itself
 * every FFT_EVERY_MS and turns the position into a byte offset into the sample data (at 44100 Hz
 * stereo, 1000 ms is frame 44100, offset 176400), then passes up to FFT_SIZE first-channel samples
 * to AudioRecordingThread.fft. When no player was prepared, start posts ended so the handler still
 * gets onComplete.
 */
public class AudioPlaybackManager {
    private static final String TAG = "AudioPlaybackManager";

    private final VisualizerView visualizerView;
    private final PlaybackHandler playbackHandler;
    private final Handler handler;
    private MediaPlayer player;

    private RandomAccessFile wav;
    private long dataStart;
    private long dataLength;
    private int sampleRate;
    private int channels;

    private final Runnable frames = new Runnable() {
        @Override
        public void run() {
            if (player == null || !player.isPlaying()) return;
            byte[] fft = spectrumAt(player.getCurrentPosition());
            if (fft != null) visualizerView.updateVisualizerFFT(fft);
            handler.postDelayed(this, AudioRecordingThread.FFT_EVERY_MS);
        }
    };

    private final Runnable ended = new Runnable() {
        @Override
        public void run() {
            playbackHandler.onComplete();
        }
    };

    public AudioPlaybackManager(Context context, VisualizerView visualizerView, PlaybackHandler playbackHandler) {
        this.visualizerView = visualizerView;
        this.playbackHandler = playbackHandler;
        this.handler = new Handler(context.getMainLooper());
    }

    /** Prepares the file for playing (synchronously); start() may follow at once. */
    public void setupPlayback(String filePath) {
        dispose();
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(filePath);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    handler.removeCallbacks(frames);
                    playbackHandler.onComplete();
                }
            });
            mp.prepare();
            player = mp;
            playbackHandler.onPreparePlayback();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot play " + filePath, e);
            mp.release();
            return;
        }
        openWav(filePath);
    }

    public void start() {
        if (player == null) {
            handler.post(ended); // nothing to play
            return;
        }
        player.start();
        handler.removeCallbacks(frames);
        handler.post(frames);
    }

    public void pause() {
        if (player != null && player.isPlaying()) player.pause();
        handler.removeCallbacks(frames);
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    /** Releases the player and the file; safe from within onComplete. */
    public void dispose() {
        handler.removeCallbacks(frames);
        handler.removeCallbacks(ended);
        if (player != null) {
            player.release();
            player = null;
        }
        if (wav != null) {
            try {
                wav.close();
            } catch (IOException ignored) {
                // nothing to do
            }
            wav = null;
        }
    }

    /** Finds the sample data of a PCM 16 bit WAV file; other files get no spectra. */
    private void openWav(String filePath) {
        try {
            RandomAccessFile f = new RandomAccessFile(filePath, "r");
            byte[] head = new byte[12];
            f.readFully(head);
            if (!"RIFF".equals(new String(head, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(head, 8, 4, "US-ASCII"))) {
                f.close();
                return;
            }
            int bits = 0;
            long pos = 12;
            byte[] chunk = new byte[8];
            while (pos + 8 <= f.length()) {
                f.seek(pos);
                f.readFully(chunk);
                String id = new String(chunk, 0, 4, "US-ASCII");
                long size = readInt(chunk, 4) & 0xFFFFFFFFL;
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[16];
                    f.readFully(fmt);
                    channels = fmt[2] & 0xFF | (fmt[3] & 0xFF) << 8;
                    sampleRate = readInt(fmt, 4);
                    bits = fmt[14] & 0xFF | (fmt[15] & 0xFF) << 8;
                } else if (id.equals("data")) {
                    dataStart = pos + 8;
                    dataLength = Math.min(size, f.length() - dataStart);
                    break;
                }
                pos += 8 + size + (size & 1);
            }
            if (bits != 16 || channels < 1 || sampleRate <= 0 || dataStart == 0) {
                f.close();
                return;
            }
            wav = f;
        } catch (IOException e) {
            wav = null;
        }
    }

    private byte[] spectrumAt(int positionMs) {
        if (wav == null) return null;
        int frameBytes = 2 * channels;
        long frame = (long) positionMs * sampleRate / 1000;
        long offset = frame * frameBytes;
        if (offset >= dataLength) return null;
        int frames = (int) Math.min(AudioRecordingThread.FFT_SIZE, (dataLength - offset) / frameBytes);
        byte[] raw = new byte[frames * frameBytes];
        try {
            wav.seek(dataStart + offset);
            wav.readFully(raw);
        } catch (IOException e) {
            return null;
        }
        short[] samples = new short[AudioRecordingThread.FFT_SIZE];
        for (int i = 0; i < frames; i++) {
            int at = i * frameBytes; // first channel
            samples[i] = (short) (raw[at] & 0xFF | raw[at + 1] << 8);
        }
        return AudioRecordingThread.fft(samples, frames);
    }

    private static int readInt(byte[] b, int at) {
        return b[at] & 0xFF | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }
}
