// Stand-in for the androidrecording library's AudioRecordingThread: records the microphone with
// android.media.AudioRecord (PCM 16 bit mono, 44.1 kHz) into a WAV file at the given path until
// stopRecording() is called, and reports spectra of the current samples as it goes.
package com.skd.androidrecording.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioRecordingThread extends Thread {
    static final int SAMPLE_RATE = 44100;
    static final int FFT_SIZE = 512;
    static final long FFT_EVERY_MS = 50;

    private final String filePath;
    private final AudioRecordingHandler handler;
    private volatile boolean running = true;

    public AudioRecordingThread(String filePath, AudioRecordingHandler handler) {
        this.filePath = filePath;
        this.handler = handler;
    }

    /** Ends the recording; the thread then closes the file and reports. Does not wait. */
    public void stopRecording() {
        running = false;
    }

    @Override
    public void run() {
        RandomAccessFile out;
        try {
            File file = new File(filePath);
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            out = new RandomAccessFile(file, "rw");
            out.setLength(0);
            out.write(wavHeader(0));
        } catch (IOException e) {
            handler.onRecordSaveError();
            return;
        }

        boolean failed = false;
        long dataBytes = 0;
        AudioRecord recorder = null;
        try {
            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, FFT_SIZE * 8));
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("microphone not available");
            }
            recorder.startRecording();
            short[] samples = new short[FFT_SIZE];
            byte[] bytes = new byte[FFT_SIZE * 2];
            long start = System.currentTimeMillis();
            long lastFft = 0;
            while (running) {
                int n = recorder.read(samples, 0, samples.length);
                if (n < 0) throw new IOException("AudioRecord.read failed: " + n);
                for (int i = 0; i < n; i++) {
                    bytes[2 * i] = (byte) samples[i];
                    bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                }
                out.write(bytes, 0, 2 * n);
                dataBytes += 2 * n;
                long now = System.currentTimeMillis();
                if (n > 0 && now - lastFft >= FFT_EVERY_MS) {
                    lastFft = now;
                    handler.onFftDataCapture(fft(samples, n));
                }
                // A microphone delivers in real time; a source that answers faster is paced to it.
                long ahead = dataBytes / 2 * 1000 / SAMPLE_RATE - (now - start);
                if (ahead > 0) Thread.sleep(ahead);
                else if (n == 0) Thread.sleep(10);
            }
        } catch (IOException | RuntimeException | InterruptedException e) {
            failed = true;
        } finally {
            if (recorder != null) {
                try {
                    if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) recorder.stop();
                } catch (IllegalStateException ignored) {
                    // not recording
                }
                recorder.release();
            }
        }

        try {
            out.seek(0);
            out.write(wavHeader(dataBytes));
            out.close();
        } catch (IOException e) {
            handler.onRecordSaveError();
            return;
        }
        if (failed) handler.onRecordingError();
        else handler.onRecordSuccess();
    }

    /** The 44-byte header of a PCM 16 bit mono WAV file holding dataBytes bytes of samples. */
    private static byte[] wavHeader(long dataBytes) {
        byte[] h = new byte[44];
        putAscii(h, 0, "RIFF");
        putInt(h, 4, (int) (36 + dataBytes));
        putAscii(h, 8, "WAVE");
        putAscii(h, 12, "fmt ");
        putInt(h, 16, 16);
        putShort(h, 20, 1);                 // PCM
        putShort(h, 22, 1);                 // mono
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, SAMPLE_RATE * 2);     // byte rate
        putShort(h, 32, 2);                 // block align
        putShort(h, 34, 16);                // bits per sample
        putAscii(h, 36, "data");
        putInt(h, 40, (int) dataBytes);
        return h;
    }

    private static void putAscii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) b[at + i] = (byte) s.charAt(i);
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i));
    }

    private static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    /**
     * Spectrum of up to FFT_SIZE 16 bit samples (radix-2 FFT on the samples scaled to 8 bit), as
     * FFT_SIZE bytes in the layout of Visualizer.getFft: [0] real part at 0 Hz, [1] real part at
     * half the sample rate, then real and imaginary part of each bin k at [2k] and [2k+1].
     * Values are 2/N of the transform, so a full-scale sine gives about 127 in its bin.
     */
    static byte[] fft(short[] samples, int count) {
        int n = FFT_SIZE;
        double[] re = new double[n];
        double[] im = new double[n];
        for (int i = 0; i < n && i < count; i++) re[i] = samples[i] / 256.0;

        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
                    int a = i + k, b = i + k + len / 2;
                    double xr = re[b] * wr - im[b] * wi;
                    double xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }

        byte[] out = new byte[n];
        double scale = 2.0 / n;
        out[0] = toByte(re[0] * scale);
        out[1] = toByte(re[n / 2] * scale);
        for (int k = 1; k < n / 2; k++) {
            out[2 * k] = toByte(re[k] * scale);
            out[2 * k + 1] = toByte(im[k] * scale);
        }
        return out;
    }

    private static byte toByte(double v) {
        return (byte) Math.max(-128, Math.min(127, Math.round(v)));
    }
}
