/*
 * A scratch-off overlay. Finger touches stamp a brush bitmap into an off-screen bitmap, and each
 * draw composites that bitmap over the view so only stroked areas stay visible. Any touch also
 * ends the attached fragment's animation. Creating the view stores the current time in shared
 * preferences as the last visit.
 */
package de.ixririo.gesundernaehrt.ui.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.ui.fragments.PresentFragment;

public class RubbingLayerView extends View {

    private RubbingLayerView instance;

    private Bitmap mBitmap;

    private Canvas mBitmapCanvas;

    /**
     * This is the touch listener's return value. It is true from a down on a non-white pixel until
     * the finger lifts, so the view keeps the gesture only when it started on drawn content.
     */
    boolean interceptTouches = false;

    private Bitmap mBrush;

    public PresentFragment fragment;

    public RubbingLayerView(Context context) {
        super(context);
        init();
    }

    public RubbingLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RubbingLayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        instance = this;

        mBrush = BitmapFactory.decodeResource(this.getResources(), R.drawable.rubbingbrush);

        this.setBackgroundColor(Color.argb(0, 0, 0, 0));

        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (fragment != null) {
                    fragment.endAnimation();
                }
                if (event != null) {
                    float x = event.getX();
                    float y = event.getY();
                    int tmpX;
                    int tmpY;

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // check if the touch occured on an occupied pixel:
                        if (x > 0 && y > 0 && x < getWidth() && y < getHeight()) {
                            tmpX = (int) x;
                            tmpY = (int) y;

                            if (mBitmap.getPixel(tmpX, tmpY) != Color.WHITE) {
                                interceptTouches = true;
                            }
                        }
                        // Offsets by half the brush size so the brush is centred under the finger.
                        mBitmapCanvas.drawBitmap(mBrush, x - mBrush.getWidth() / 2, y - mBrush.getHeight() / 2, null);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mBitmapCanvas.drawBitmap(mBrush, x - mBrush.getWidth() / 2, y - mBrush.getHeight() / 2, null);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // no longer intercept the touches.
                        interceptTouches = false;
                    }
                    instance.invalidate();

                    return interceptTouches;
                }
                return false;
            }
        });

        SharedPreferences p = MainApplication.getAppContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.putLong("rubbingLayerLastVisit", System.currentTimeMillis());
        e.commit();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // if the Bitmap to draw on is not set yet, do it now:
        if (mBitmap == null) {
            Bitmap.Config conf = Bitmap.Config.ARGB_4444;
            // Created on first draw because only here is the canvas size known. It is sized to the
            // canvas, matching the view's touch coordinates.
            mBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), conf);
            mBitmapCanvas = new Canvas(mBitmap);
        }
        super.onDraw(canvas);

        Paint paint = new Paint();
        // DST_IN keeps what is already on the canvas only where the stroke bitmap has alpha, so
        // untouched areas drop out.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(mBitmap, 0, 0, paint);

    }

}
