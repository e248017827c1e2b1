/*
 * Plain data holder for a whole chart: time axis, data series, title and colors, with no behavior.
 */
package de.ixririo.gesundernaehrt.common.AAChartEngine;

import java.util.List;

public class AAChart {
    public AAChartTimeAxis timeAxis;
    public List<AAChartData> chartData;
    public String title;
    public int backgroundColor;
    public int scaleColor;
}
