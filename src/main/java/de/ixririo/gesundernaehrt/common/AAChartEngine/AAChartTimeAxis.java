/*
 * Plain data holder for the time axis: visibility, title, labeled values, maxIndex.
 */
package de.ixririo.gesundernaehrt.common.AAChartEngine;

import java.util.List;

public class AAChartTimeAxis {
    public boolean show;
    public String title;
    public List<AAChartTimeValue> values;
    public int maxIndex;
}
