/*
 * Plain data holder for one value axis: titles and unit, value range, step and scale, line
 * styling, and counts of lines above and below zero.
 */
package de.ixririo.gesundernaehrt.common.AAChartEngine;

public class AAChartAxis {
    /**
     * Starts true, unlike the other boolean fields, which default to false.
     */
    public boolean show = true;
    public String title;
    public String unit;
    public boolean showUnit;
    public float minValue;
    public float maxValue;
    public float stepWidth;
    public float scale;
    public float posYOfNiveauZero;
    public float yCorrection;
    public int lineColor;
    public int lineStyle;
    public float lineWidth;
    public int linesAboveZero;
    public int linesBelowZero;
}
