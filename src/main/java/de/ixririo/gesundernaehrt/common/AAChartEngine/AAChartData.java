/*
 * Plain data holder for one chart series: title, line and gradient styling, its own value axis,
 * its points, and Android Paint and Path objects for drawing.
 */
package de.ixririo.gesundernaehrt.common.AAChartEngine;

import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

public class AAChartData {
    public String title;
    public int lineColor;
    public int lineStyle;
    public float lineWidth;
    public int gradientColorBottom;
    public int gradientColorTop;
    public AAChartAxis axis;
    public List<AAChartValue> chartValues;
    public Paint linePaint;
    public Paint gradientPaint;
    public Path linePath;
    public Path gradientPath;
}
