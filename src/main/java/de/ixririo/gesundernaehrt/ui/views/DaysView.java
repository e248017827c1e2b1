/*
 * Draws a week as an eight-column grid: a row of seven day circles starting at firstDate, diary
 * lanes with one row per DiaryLaneModel, or both. Column 0 holds the lane icons and columns 1 to 7
 * the days, and a lane marks each day that has items of its type. initSizes derives every size
 * from the width and runs in both onMeasure and draw. mode selects the parts drawn and the
 * measured height. onTouch turns taps into lane and day indices and horizontal drags into swipes,
 * and reports both through TouchCallBack.
 */
package de.ixririo.gesundernaehrt.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.model.diary.ActivityItem;
import de.ixririo.gesundernaehrt.model.diary.Appointment;
import de.ixririo.gesundernaehrt.model.diary.CommentItem;
import de.ixririo.gesundernaehrt.model.diary.DiaryItem;
import de.ixririo.gesundernaehrt.model.diary.DiaryLaneModel;
import de.ixririo.gesundernaehrt.model.diary.FoodManagerItem;
import de.ixririo.gesundernaehrt.model.diary.PhotoItem;
import de.ixririo.gesundernaehrt.model.diary.VoiceMemoItem;
import de.ixririo.gesundernaehrt.model.diary.WeightItem;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class DaysView extends View implements View.OnTouchListener {
    /**
     * Day shown in the first day column; circles and lane markers count forward from it one day
     * per column.
     */
    public Date firstDate = new Date();

	/**
	 * initSizes overwrites this on every measure and draw, so the value set here does not last.
	 */
	public float marginTop = 24;
	
    public float margin = 0;
    public float anEighth = 0;
    public float circleMargin;
    public float circleSize;

    /**
     * Picked by column index in draw, not by the date's weekday; index 0 matches the icon column
     * and is never drawn.
     */
    public String[] dayNames = new String[] {"", "M", "D", "M", "D", "F", "S", "S"};
    /**
     * Fixed to 8 by initSizes: one icon column plus seven day columns.
     */
    public int nrCircles;

    public int dayCircleBackgroundColor = -1;
    public int dayCircleFontColor;
    public int dayCircleDateFontColor;
    public int todayCircleBackgroundColor;
    public int todayCircleFontColor = -1;
    public int lanesBackgroundColor;
    public int laneHeaderColor, laneColor1, laneColor2, laneCircleFillColor;
    public int laneCircleBorderColor = -1;
    public int verticalLineColor;
    public float laneCircleBorderWidth = 0;

    /**
     * Equal to one column width, so each lane consists of square cells.
     */
    public float laneHeight;
    /**
     * Touch-down position and the swipe flag for the current gesture; ACTION_DOWN resets them.
     */
    private int eventXonTouch;
    private int eventYonTouch;
    private boolean swipeDetected;

    public TouchCallBack callback;
    public DayViewMode mode = DayViewMode.DayCircles;
    /**
     * Lanes drawn top to bottom; in DiaryLanes mode this must be set before the view is measured.
     */
    public List<DiaryLaneModel> diaryLanes;
    
    public float iconSize;
	public float circleMarkerSize;

    List<WeightItem> weights;
    List<ActivityItem> activities;
    List<PhotoItem> photos;
    List<FoodManagerItem> foodData;
    List<Appointment> appointments;
    List<CommentItem> comments;

    public DaysView(Context context) {
        super(context);
        init(context);
    }

    public DaysView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DaysView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * The view listens to its own touches, so callers only set callback.
     */
    private void init(Context context) {
    	setOnTouchListener(this);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // In the layout editor the view only fills its clip with the accent color.
        if (isInEditMode()) {
            Paint p = new Paint();
            p.setColor(getContext().getResources().getColor(R.color.accent_color_half));
            canvas.drawRect(canvas.getClipBounds(), p);
            return;
        }

        // Sizes are recomputed from the current width on each draw, so the grid still fits if the
        // width changed after measuring.
        initSizes(getWidth());

        if (mode == DayViewMode.DayCircles || mode == DayViewMode.Both) {

            Date today = new Date();
            String todayString = CommonHelper.getDateFormatter().format(today);

            DateFormat df = new SimpleDateFormat("dd.MM.");
            
            Paint fontPaint = new Paint();
            fontPaint.setColor(dayCircleFontColor);
            float textSize = 14;
            fontPaint.setTextSize(CommonHelper.dipToPixels(getContext(), textSize));
            fontPaint.setTypeface(UIHelper.getSemiBoldTypeface());
            fontPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            
            Paint datePaint = new Paint();
            datePaint.setColor(dayCircleDateFontColor);
            float dateTextSize = 10;
            datePaint.setTextSize(CommonHelper.dipToPixels(getContext(), dateTextSize));
            datePaint.setTypeface(UIHelper.getRegularTypeface());
            datePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            
            Paint circlePaint = new Paint();
            circlePaint.setAntiAlias(true);
            circlePaint.setStrokeWidth(0);
            circlePaint.setColor(todayCircleBackgroundColor);          

            float fontHeight;
            
            GregorianCalendar cal2 = new GregorianCalendar();
            cal2.setTime(firstDate);

            // Day circles on top (weekday initial and date below)
            for (int i = 1; i <= nrCircles - 1; i++) {
                Date tmpDate = cal2.getTime();
                String dayString = df.format(tmpDate);
                String dayDateString = CommonHelper.getDateFormatter().format(tmpDate);

                // A column is circleSize + 2 * circleMargin wide (0.6 + 0.4 of it). With width
                // 1000, columns are 125 px, circles 75 px and margins 25 px, so the circle in
                // column 1 spans 150 to 225.
                float left = circleMargin + i * (circleSize + 2 * circleMargin);

                // ascent is negative, so this sum is negative; subtracting half of it below moves
                // the baseline down and centers the initial vertically in the circle.
                fontHeight = fontPaint.getFontMetrics().ascent + fontPaint.getFontMetrics().descent;
                
                String dayName = dayNames[i];

                float msrWidth = fontPaint.measureText(dayName);

                // Today is found by comparing strings from CommonHelper's date formatter, not by
                // comparing Date instances.
                if (dayDateString.equals(todayString)) {
                    circlePaint.setColor(todayCircleBackgroundColor);
                    fontPaint.setColor(todayCircleFontColor);
                }
                else {
                    circlePaint.setColor(dayCircleBackgroundColor);
                    fontPaint.setColor(dayCircleFontColor);
                }

                canvas.drawCircle(circleSize / 2 + left, circleMargin + circleSize / 2, circleSize / 2, circlePaint);
                canvas.drawText(dayName, circleSize / 2 + left - msrWidth / 2, circleMargin + circleSize / 2 - fontHeight / 2, fontPaint);

                msrWidth = datePaint.measureText(dayString);
                // The date label's baseline sits below the circle: circle bottom plus another
                // circleMargin plus 4 px.
                canvas.drawText(dayString, circleSize / 2 + left - msrWidth / 2, circleMargin + circleSize + circleMargin + 4, datePaint);

                cal2.add(GregorianCalendar.DAY_OF_YEAR, 1);
            }     
            
        }
        
        if (mode == DayViewMode.DiaryLanes || mode == DayViewMode.Both) {

            // All six lists are reloaded from DiaryItemProvider on every draw that shows lanes.
            weights = DiaryItemProvider.getAllItems(WeightItem.class);
            activities = DiaryItemProvider.getAllItems(ActivityItem.class);
            photos = DiaryItemProvider.getAllItems(PhotoItem.class);
            foodData = DiaryItemProvider.getAllItems(FoodManagerItem.class);
            appointments = DiaryItemProvider.getAllItems(Appointment.class);
            comments = DiaryItemProvider.getAllItems(CommentItem.class);

            float top = marginTop;

            if (diaryLanes != null) {

                Paint boxPaint = new Paint();
                boxPaint.setColor(lanesBackgroundColor);
                boxPaint.setStrokeWidth(0);

                // One background rectangle covers all lanes: lane count times laneHeight.
                Rect boxRect = new Rect((int) margin, (int)top,
                        (int) (canvas.getWidth() - margin), (int) (top + diaryLanes.size() * laneHeight));

                canvas.drawRect(boxRect, boxPaint);


                int loop = 0;
                for (DiaryLaneModel lane : diaryLanes) {
                    float iconScale;

                    // The icon's longer side is scaled to 55% of a cell. A 200x100 bitmap in a 100
                    // px cell gets scale 0.275, so it is drawn at 55x27 and centered by the
                    // offsets below.
                    if (lane.icon.getWidth() > lane.icon.getHeight()) {
                        iconScale = (iconSize / lane.icon.getWidth()) * 0.55f;
                    }
                    else {
                        iconScale = (iconSize / lane.icon.getHeight()) * 0.55f;
                    }

                    float iconXOffset = (iconSize - (lane.icon.getWidth() * iconScale)) / 2;
                    float iconYOffset = (iconSize - (lane.icon.getHeight() * iconScale)) / 2;

                    int iconLeft = (int)(margin + iconXOffset);
                    int iconTop = (int)(top + iconYOffset);

                    Rect iconRect = new Rect(iconLeft, iconTop, iconLeft + (int) (lane.icon.getWidth() * iconScale),
                            iconTop + (int) (lane.icon.getHeight() * iconScale));

                    boxPaint.setColor(laneHeaderColor);
                    boxRect = new Rect((int) margin, (int) top, (int)(margin + iconSize), (int) (top + iconSize));
                    canvas.drawRect(boxRect, boxPaint);

                    // Lanes alternate laneColor1 and laneColor2, with laneColor1 for the first
                    // lane.
                    if (loop % 2 == 1)
                        boxPaint.setColor(laneColor2);
                    else
                        boxPaint.setColor(laneColor1);

                    boxRect = new Rect((int) (margin + iconSize), (int) top, (int) (canvas.getWidth() - margin),
                            (int)(top + iconSize));

                    canvas.drawRect(boxRect, boxPaint);

                    canvas.drawBitmap(lane.icon, null, iconRect, new Paint());

                    Date tmpDate = firstDate;

                    // A lane type that getItemsForType does not map gives null, and that lane gets
                    // no markers.
                    List<? extends DiaryItem> items = getItemsForType(lane.type);

                    // Mark every day of the lane that has at least one item
                    if (items != null) {
                        // Checks the seven days from firstDate; i is the day index passed to
                        // drawMarkerCircle.
                        for (int i = 0; i < nrCircles - 1; i++) {
                            String tmpDateString = CommonHelper.getDateFormatter().format(tmpDate);

                            // The scan for one day ends at the first match or at the first item
                            // dated before firstDate, so items listed after such an item never
                            // mark a day.
                            for (DiaryItem item : items) {
                                if (tmpDateString.equals(CommonHelper.getDateFormatter().format(item.date))) {
                                    drawMarkerCircle(canvas, i, top);
                                    break;
                                } else if (item.date.before(firstDate)) {
                                    break;
                                }
                            }

                            // Advances tmpDate by one calendar day; adding to DAY_OF_YEAR also
                            // rolls over month and year ends.
                            GregorianCalendar tmpCal = new GregorianCalendar();
                            tmpCal.setTime(tmpDate);
                            tmpCal.add(GregorianCalendar.DAY_OF_YEAR, 1);
                            tmpDate = tmpCal.getTime();
                        }
                    }

                    top += laneHeight;
                    loop++;
                }
            }

            Paint linePaint = new Paint();
            linePaint.setColor(verticalLineColor);
            linePaint.setStrokeWidth(1);

            // Vertical separators at each column boundary, x = iconSize * i for i 1 to 7, spanning
            // all lanes; with no lanes they have zero length.
            for (int i = 1; i < nrCircles; i++) {
                canvas.drawLine(iconSize * i, marginTop, iconSize * i, marginTop + (diaryLanes != null ? diaryLanes.size() : 0) * laneHeight, linePaint);
            }

        }
    }

    /**
     * Returns the stored items for a lane type, or null for any type not listed.
     */
    private List<? extends DiaryItem> getItemsForType(DiaryLaneModel.DiaryItemType type) {

        if (type == DiaryLaneModel.DiaryItemType.Activity) {
            // Activities
            return DiaryItemProvider.getAllItems(ActivityItem.class);
        } else if (type == DiaryLaneModel.DiaryItemType.Weight) {
            // Weight
            return DiaryItemProvider.getAllItems(WeightItem.class);
        } else if (type == DiaryLaneModel.DiaryItemType.Appointment) {
            return DiaryItemProvider.getAllItems(Appointment.class);
        } else if (type == DiaryLaneModel.DiaryItemType.Food) {
            return DiaryItemProvider.getAllItems(FoodManagerItem.class);
        } else if (type == DiaryLaneModel.DiaryItemType.Photo) {
            return DiaryItemProvider.getAllItems(PhotoItem.class);
        } else if (type == DiaryLaneModel.DiaryItemType.Comment) {
            return DiaryItemProvider.getAllItems(CommentItem.class);
        } else if (type == DiaryLaneModel.DiaryItemType.Voice) {
            return DiaryItemProvider.getAllItems(VoiceMemoItem.class);
        }

        return null;
    }

    /**
     * Splits the width into eight equal columns: each circle is 60% of a column with 20% margin on
     * each side, lane cells are one column square, and markers are a column divided by 3.5. Width
     * 720 gives 90 px columns, 54 px circles, 18 px margins and 25.7 px markers.
     */
    private void initSizes(float width) {

        nrCircles = 8;
        laneHeight = width / nrCircles;
        anEighth = width / nrCircles;
        circleSize = anEighth * 0.6f;
        circleMargin = (anEighth * 0.2f);
        laneHeight = width / nrCircles;

        iconSize = laneHeight;
        margin = 0;

        if (mode == DayViewMode.Both) {
            // In Both mode the lanes start below the circle row: circle margin plus diameter plus
            // 24 px for the date label, so 18 + 54 + 24 = 96 with 90 px columns.
            marginTop = circleMargin + circleSize + 24;
        }
        else {
            marginTop = 0;
        }

        circleMarkerSize = iconSize / 3.5f;

        // Colors are reloaded from resources on every call and override anything assigned to these
        // public fields.
        dayCircleBackgroundColor = MainApplication.getAppContext().getResources().getColor(R.color.dayCircleBackgroundColor);
        dayCircleFontColor = MainApplication.getAppContext().getResources().getColor(R.color.dayCircleFontColor);
        todayCircleBackgroundColor = MainApplication.getAppContext().getResources().getColor(R.color.timeline_marker);
        todayCircleFontColor = MainApplication.getAppContext().getResources().getColor(R.color.todayCircleFontColor);
        dayCircleDateFontColor = MainApplication.getAppContext().getResources().getColor(R.color.dayCircleDateFontColor);
        lanesBackgroundColor = MainApplication.getAppContext().getResources().getColor(R.color.lanesBackgroundColor);
        laneHeaderColor = MainApplication.getAppContext().getResources().getColor(R.color.laneHeaderColor);
        laneColor1 = MainApplication.getAppContext().getResources().getColor(R.color.laneColor1);
        laneColor2 = MainApplication.getAppContext().getResources().getColor(R.color.laneColor2);
        laneCircleFillColor = MainApplication.getAppContext().getResources().getColor(R.color.laneCircleFillColor);
        laneCircleBorderColor = MainApplication.getAppContext().getResources().getColor(R.color.laneCircleBorderColor);
        verticalLineColor = MainApplication.getAppContext().getResources().getColor(R.color.verticalLineColor);

        laneCircleBorderWidth = 0;
	}
	    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (isInEditMode()) {
            // The layout editor gets a fixed height of 40 px.
            setMeasuredDimension(getMeasuredWidth(), 40);
            return;
        }

        initSizes(getMeasuredWidth());

        // DiaryLanes mode needs diaryLanes to be set before the first measure, because the height
        // is the lane count times one column, below marginTop (the circle row in Both mode).
        if (mode == DayViewMode.DiaryLanes || (mode == DayViewMode.Both && diaryLanes != null)) {
            // diaryLanes cannot be null here in Both mode; in DiaryLanes mode it is not checked.
            int height = (int)(marginTop + laneHeight * diaryLanes.size());
            setMeasuredDimension(getMeasuredWidth(), height);
        }
        else {
            // Height of the circle row alone, one column plus 12 px (102 px at 90 px columns);
            // Both mode also uses it while diaryLanes is null.
            int height = (int)laneHeight + 12;
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    private boolean isSwipe(MotionEvent me) {

        int curX = (int)me.getX();
        int curY = (int)me.getY();

        int deltaY = Math.abs(curY - eventYonTouch);
        int deltaX = Math.abs(curX - eventXonTouch);

        // A move is a swipe when vertical travel stays under 80 px and horizontal travel exceeds
        // 20 px, so dx 30, dy 10 is a swipe and dx 15 is not.
        return (deltaY < 80 && !(deltaX <= 20));
    }

	@Override
	public boolean onTouch(View v, MotionEvent me) {

        boolean ret = false;

        int curX = (int)me.getX();

		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			eventXonTouch = (int)me.getX();
			eventYonTouch = (int)me.getY();

            swipeDetected = false;

            // Only ACTION_DOWN returns true, which claims the gesture so the later MOVE and UP
            // events reach this listener.
            ret = true;
		}
        else if (me.getAction() == MotionEvent.ACTION_MOVE) {
            // Re-evaluated on every move, so the last move decides; a drag that ends back near its
            // start counts as a tap.
            swipeDetected = isSwipe(me);
        }
		else if (me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL) {
            if (swipeDetected == false && callback != null) {
                Point pt = new Point((int)me.getX(), (int)me.getY());

                // First column holds the lane icons, so day indices start one column later
                int lane = (int)((pt.y - marginTop) / iconSize);
                int day = (int)((pt.x - margin) / iconSize) - 1;

                callback.laneTouched(lane, day);
            }
            else if (swipeDetected == true && callback != null) {
                // The direction comes from the release position relative to the touch-down
                // position: ending left of the start calls swipeLeftDetected.
                if (curX < eventXonTouch) {
                    callback.swipeLeftDetected();
                }
                else {
                    callback.swipeRightDetected();
                }

                swipeDetected = false;
            }
        }

        return ret;
	}

    /**
     * day is the day index, so the circle is centered in column day + 1 of the lane starting at
     * top.
     */
    private void drawMarkerCircle(Canvas canvas, int day, float top) {

        Paint circlePaint = new Paint();
        circlePaint.setColor(laneCircleFillColor);
        circlePaint.setStrokeWidth(0);
        circlePaint.setAntiAlias(true);

        // x skips the margin and the icon column, then day columns; day 2 with 90 px cells is
        // centered at 90 + 180 + 45 = 315.
        canvas.drawCircle(margin + iconSize + day * iconSize + iconSize / 2, top + iconSize / 2,
                circleMarkerSize / 2, circlePaint);

    }

    /**
     * Receives taps as lane and day indices (see onTouch) and horizontal swipes.
     */
    public interface TouchCallBack {
        abstract public void swipeLeftDetected();
        abstract public void swipeRightDetected();
        abstract public void laneTouched(int lane, int day);
    }

    /**
     * DayCircles draws only the date row, DiaryLanes only the lanes, and Both draws the lanes
     * below the circles.
     */
    public enum DayViewMode {
        DayCircles, DiaryLanes, Both
    }
}
