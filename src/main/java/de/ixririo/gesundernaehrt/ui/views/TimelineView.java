/*
 * Draws a horizontal strip of square segments centred on the view, each labelled with its number
 * and the subtitle string, fading from the inner to the outer background colour towards the edges.
 * The constructor loads the colours, fonts and subtitle from resources. onDraw sizes the segments
 * from the canvas height and calls drawSegmentAtPos for the centre and for each pair of offsets on
 * either side. Each call fills the segment, draws its tick marks and an optional marker, then
 * draws the subtitle and the number. numberOffsetY is shared across calls: the first call computes
 * it, and all later segments and frames reuse it.
 */
package de.ixririo.gesundernaehrt.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.common.UIHelper;

public class TimelineView extends View {
	Paint paint = new Paint();
	
	float width;
	float height;
	float segmentSize;
	float spaceBetweenSegments;
	
	int nrOfSegments;
	/**
	 * Number shown on the segment at offset 0; the segment at offset d shows numberAtCenter + d.
	 */
	public int numberAtCenter = 2;
	public int numberOfSubsegments = 7;
	public String subTitle;
	/**
	 * Segment number, not offset, that gets the marker; with the defaults 2 and 1 the marker lands
	 * on the segment left of centre.
	 */
	public int numberOfHighlightedSegment;
	public int indexOfHighlightedSubsegment;
	float scaleFactor = 1.0f;
	public int subSegmentLineLength;
	/**
	 * Baseline of the number text, shared by all segments; the constructor sets 1024 to mean not
	 * yet computed.
	 */
	float numberOffsetY = 0;

	Typeface numberFont;
	float numberFontSize;
	
	Typeface subtitleFont;
	float subtitleFontSize;

	int foregroundColor;
	
	int markerColor;
	
	float center_col_r,center_col_g,center_col_b,center_col_a;
	/**
	 * Per-channel difference of border minus centre, so centre + distance * p blends the two
	 * colours for p from 0 to 1.
	 */
	float distance_r,distance_g,distance_b,distance_a;
	float border_col_r,border_col_g,border_col_b,border_col_a;
	
	boolean initialized = false;
	
	public TimelineView(Context context) {
		super(context);
		this.subTitle = context.getResources().getString(R.string.timeline_week_name);
		this.indexOfHighlightedSubsegment = 2;
		this.numberOfHighlightedSegment = 1;
		
		// The scaling for the segments
		this.scaleFactor = 1.0f;
		
		this.spaceBetweenSegments = 4.0f * scaleFactor;
		
		initColors();
		initFonts();
		
		// Marker value: the number offset is computed on the first draw
		numberOffsetY = 1024.0f;
	}

	@Override
	public void onDraw(Canvas canvas){
		this.width = canvas.getWidth();
		this.height = canvas.getHeight();
		
		// Segments are squares as tall as the view, since scaleFactor is 1.
		this.segmentSize = this.height * this.scaleFactor;
		
		this.subSegmentLineLength = (int) (this.segmentSize / this.numberOfSubsegments);
		
		// Counts the segments that fit across the whole width, yet onDraw draws this many on each
		// side of centre, so the outer ones may fall off the canvas. Example: height 100, width
		// 500 and spacing 4 give 500 / 104 = 4.
		this.nrOfSegments = (int) (this.width / (this.segmentSize + this.spaceBetweenSegments));

		// Offset 0 is drawn once and every later i draws both -i and +i, giving 2 * nrOfSegments -
		// 1 segments. When nothing fits, the loop is skipped, which also keeps drawSegmentAtPos
		// from dividing by zero.
		for (int i = 0; i < this.nrOfSegments; i++) {
			if (i > 0) {
				drawSegmentAtPos(-i,canvas);	
			}
			
			drawSegmentAtPos(i,canvas);
		}
	}
	
	private void drawSegmentAtPos(int distanceFromCenter, Canvas canvas) {
		// Left edge relative to the horizontal centre, with offset 0 centred. With segment size
		// 100 and spacing 4, offset 1 starts at -50 + 104 = 54.
		float deltaXFromCenter = -(this.segmentSize / 2.0f) + distanceFromCenter * (this.segmentSize + this.spaceBetweenSegments);
		if (distanceFromCenter == 0) {
			deltaXFromCenter = -this.segmentSize / 2.0f;
		}
		
		// The fraction is 0 at the centre and grows by 1 / nrOfSegments per step; with 4 segments,
		// offset -2 gives 0.5, the colour halfway between inner and outer.
		float percentage = Math.abs(((float)distanceFromCenter / (float)nrOfSegments));
		
		
		
		int intermediateColor = Color.argb(
				(int)(center_col_a + distance_a * percentage), 
				(int)(center_col_r + distance_r * percentage), 
				(int)(center_col_g + distance_g * percentage), 
				(int)(center_col_b + distance_b * percentage));

		float posX = this.width / 2.0f + deltaXFromCenter;
		
		paint.setColor(intermediateColor);
		paint.setStrokeWidth(0.0f);
		canvas.drawRect((int) posX, 0.0f, (int) (posX + this.segmentSize), (int) this.segmentSize, paint);

		// The highlighted subsegment
		if (this.numberAtCenter + distanceFromCenter == this.numberOfHighlightedSegment) {
			paint.setColor(markerColor);
			float linePosX = posX + this.indexOfHighlightedSubsegment * (this.segmentSize / this.numberOfSubsegments);
			canvas.drawRect((int) linePosX, (int) ((this.segmentSize) - this.subSegmentLineLength), (int) (linePosX + this.segmentSize / this.numberOfSubsegments), (int) this.segmentSize, paint);
		}
		
		// Sub divisions
		for (int subSegmentIndex = 1; subSegmentIndex < this.numberOfSubsegments; subSegmentIndex++) {
			float linePosX = posX + subSegmentIndex * (this.segmentSize / this.numberOfSubsegments);
			paint.setColor(foregroundColor);
			paint.setStrokeWidth(1.0f);
			canvas.drawLine((int) (linePosX), (int) ((this.segmentSize) - this.subSegmentLineLength), (int) (linePosX), (int) (this.segmentSize), paint);
		}
		
		
		// The text
		String stringToPrint = (this.numberAtCenter + distanceFromCenter) + ".";

		// Numbers outside 1 to 52 are shown as a dash.
		if ( ( this.numberAtCenter + distanceFromCenter ) <= 0 || (this.numberAtCenter + distanceFromCenter) > 52 ) {
			stringToPrint = "-";
		}
		
		Rect bounds = new Rect();
		
		// The subtitle
		paint.setColor(foregroundColor);
		paint.setTextSize(subtitleFontSize);
		paint.setTypeface(subtitleFont);

		paint.getTextBounds(subTitle, 0, subTitle.length(), bounds);
		
		
		// setFlags replaces all paint flags, leaving only anti-aliasing.
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);

		// The subtitle baseline sits 1.5 tick lengths above the bottom; its bounds height then
		// limits the space left above it for the number.
		float textOffsetY = (this.height - 1.5f * this.subSegmentLineLength);
		float textOffsetX = (this.segmentSize - bounds.width()) / 2.0f;
		
		canvas.drawText(subTitle, posX + textOffsetX, textOffsetY, paint);
		
		float height_for_number = textOffsetY - bounds.height();
		
		// The number
		paint.setColor(foregroundColor);
		paint.setTextSize(numberFontSize);
		paint.setTypeface(numberFont);
		
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		// Only on the first drawn segment, a digit's height is centred in the space above the
		// subtitle. For example, space 60 and digit height 20 give 60 - 20 = 40.
		if (numberOffsetY == 1024.0f) {
			paint.getTextBounds("0", 0, 1, bounds);
			numberOffsetY = height_for_number - (height_for_number - bounds.height()) / 2.0f ;
		}
		
		
		paint.getTextBounds(stringToPrint, 0, stringToPrint.length(), bounds);
		textOffsetX = (this.segmentSize - bounds.width()) / 2.0f;

		canvas.drawText(stringToPrint, posX + textOffsetX, numberOffsetY, paint);
	}
	
	/**
	 * Must run before any draw, since the colour blend reads the distance fields.
	 */
	private void initColors() {
		// The borders
		int colorTemp = MainApplication.getAppContext().getResources().getColor(R.color.timeline_outer_background);
		border_col_r =Color.red(colorTemp); 
		border_col_g =Color.green(colorTemp); 
		border_col_b =Color.blue(colorTemp);
		border_col_a =Color.alpha(colorTemp); 

		// The center
		colorTemp = MainApplication.getAppContext().getResources().getColor(R.color.timeline_inner_background);
		center_col_r =Color.red(colorTemp); 
		center_col_g =Color.green(colorTemp); 
		center_col_b =Color.blue(colorTemp); 
		center_col_a =Color.alpha(colorTemp); 

		distance_r = border_col_r - center_col_r;
		distance_g = border_col_g - center_col_g;
		distance_b = border_col_b - center_col_b;
		distance_a = border_col_a - center_col_a;
		
		// The foreground
		foregroundColor = MainApplication.getAppContext().getResources().getColor(R.color.timeline_font_color);
		
		// The marker color
		markerColor = MainApplication.getAppContext().getResources().getColor(R.color.timeline_marker);
	}
	
	private void initFonts() {
		numberFont = UIHelper.getRegularTypeface();
		numberFontSize = MainApplication.getAppContext().getResources().getDimension(R.dimen.timeline_number_font_size);
		
		subtitleFont = UIHelper.getRegularTypeface();
		subtitleFontSize = MainApplication.getAppContext().getResources().getDimension(R.dimen.timeline_subtitle_font_size);
	}
}
