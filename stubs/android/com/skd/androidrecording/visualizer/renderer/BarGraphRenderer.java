// Stand-in for the androidrecording library's BarGraphRenderer: draws a spectrum as vertical bars,
// one for every `divisions`-th frequency bin, growing from the bottom edge (or from the top), in
// the given paint; the bar height follows the bin's magnitude on a log scale.
package com.skd.androidrecording.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

public class BarGraphRenderer {
    private final int divisions;
    private final Paint paint;
    private final boolean top;

    public BarGraphRenderer(int divisions, Paint paint, boolean top) {
        this.divisions = Math.max(1, divisions);
        this.paint = paint;
        this.top = top;
    }

    /**
     * Draws fft (layout of Visualizer.getFft: bin k has its real part at [2k] and its imaginary
     * part at [2k+1]) into a width x height area; called by VisualizerView.
     */
    public void render(Canvas canvas, byte[] fft, int width, int height) {
        int bins = fft.length / 2;
        int bars = (bins - 1) / divisions;
        if (bars <= 0 || width <= 0 || height <= 0) return;
        double full = Math.log10(1 + Math.hypot(128, 128));
        for (int i = 0; i < bars; i++) {
            int k = 1 + i * divisions;
            double magnitude = Math.hypot(fft[2 * k], fft[2 * k + 1]);
            float barHeight = (float) (Math.log10(1 + magnitude) / full * height);
            float x = width * (i + 0.5f) / bars;
            if (top) canvas.drawLine(x, 0, x, barHeight, paint);
            else canvas.drawLine(x, height, x, height - barHeight, paint);
        }
    }
}
