/*
 * Plain data holder for one plotted point: coordinates, point display, three labels, and the
 * drawnAt fields.
 */
package de.ixririo.gesundernaehrt.common.AAChartEngine;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.common.CommonHelper;

public class AAChartValue {
    public float x;
    public float y;
    public boolean showDataPoint = true;
    /**
     * Computed anew for every instance by converting 10 dp to pixels through the application
     * context.
     */
    public float pointSize = CommonHelper.dipToPixels(MainApplication.getAppContext(), 10);
    public int pointColor;
    public String label_floating;
    public String label_x;
    public String label_y;
    public float drawnAtPosX;
    public float drawnAtPosY;
}
