// Stand-in for the androidrecording library's VisualizerView: a view (usable from layout XML) that
// draws the latest spectrum through its renderers.
package com.skd.androidrecording.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.skd.androidrecording.visualizer.renderer.BarGraphRenderer;

import java.util.ArrayList;
import java.util.List;

public class VisualizerView extends View {
    private final List<BarGraphRenderer> renderers = new ArrayList<>();
    private byte[] fft;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addRenderer(BarGraphRenderer renderer) {
        if (renderer != null) renderers.add(renderer);
    }

    /** Takes a spectrum in the layout of Visualizer.getFft and redraws; call on the UI thread. */
    public void updateVisualizerFFT(byte[] bytes) {
        fft = bytes != null ? bytes.clone() : null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (fft == null) return;
        for (BarGraphRenderer renderer : renderers) {
            renderer.render(canvas, fft, getWidth(), getHeight());
        }
    }
}
