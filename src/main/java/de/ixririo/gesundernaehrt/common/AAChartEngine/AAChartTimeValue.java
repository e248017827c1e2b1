/*
 * Plain data holder pairing a time-axis label with day and week indices.
 */
package de.ixririo.gesundernaehrt.common.AAChartEngine;

public class AAChartTimeValue {
    public String label;
    public int dayIndex;
    public int weekIndex;
}
