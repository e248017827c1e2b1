/*
 * Image view that decodes the background drawable in its constructor and shows it with
 * CENTER_CROP, filling the view while keeping the aspect ratio.
 */
package de.ixririo.gesundernaehrt.ui.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.ixririo.gesundernaehrt.R;

public class BackgroundView extends ImageView {

    public BackgroundView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.background));
    }

}
