/*
 * Draws one or more data rows as line and filled-area charts, each row scaled against its own
 * y-axis, over a shared time axis, with a title, axis labels, an optional static legend and
 * touch-highlighted points with floating labels. On the first draw with a chart set, onDraw calls
 * initPaints once to size the title, legend and time-axis margins. It then works out each row's
 * axis scale and zero line, draws the axes, and builds the fill and line paths for each row. After
 * that it draws the time-axis labels and finally the highlight markers. The touch listener from
 * init finds the nearest point per row using the drawnAtPosX values that onDraw stored on each
 * value, so highlighting depends on a prior draw. Paths, paints and axis metrics are cached on the
 * chart's own objects, and this view only builds paths and paints while they are null.
 */
package de.ixririo.gesundernaehrt.common.AAChartEngine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class AAChartView extends android.view.View {

	/**
	 * Layout metrics in pixels, recomputed during drawing: chartBottom is the y of the lowest grid
	 * line, and chartHeight is the vertical space left after the title, legend and time-axis
	 * margins.
	 */
	private float      chartLeft;
	private float      chartBottom;
	private float      chartWidth;
	private float      chartHeight;
	private float      txtHeightOfTimeAxis;
	private float      timeAxisTitleHeight;
	/**
	 * 10 plus 40 per legend line when the static legend is shown, otherwise 0; initPaints sets it
	 * only once.
	 */
	private float      legendMargin;

	/**
	 * Must be set before the first draw; while it is null, onDraw fills the view green and
	 * initPaints is not run.
	 */
	public AAChart chart;

	/**
	 * Becomes 60 once the first row's axis has a title; the right-hand value is only ever set to 0
	 * in this class.
	 */
	private float      leftMarginForAxisTitel;
	private float      rightMarginForAxisTitel;
	private float      topMarginForTitle;
	private float     bottomMarginForTimeAxisMargin;
	/**
	 * Outer padding applied on every side of the canvas.
	 */
	public float		margin;
	public boolean showStaticLegend;
	public boolean enableTouchLegend;


	public AAChartView(Context context) {
		super(context);
		init();
	}
	public AAChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public AAChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * X position of the current touch, or -1 when nothing is pressed; drawAxis draws the vertical
	 * indicator line only while it is 0 or more.
	 */
	private float touchPosLeft = -1;
	private float touchPosRight;
	private Paint touchIndicatorPaint;
	private void init () {

		highlightedChartValues = new ArrayList<AAChartValue>();
		margin = 0;
		enableTouchLegend = true;

		leftMarginForAxisTitel = 0;
		rightMarginForAxisTitel = 0;
		topMarginForTitle = 0;
		bottomMarginForTimeAxisMargin = 0;

		// Down and move events update the position, while any other action such as up or cancel
		// resets it to -1, which leaves the highlight list empty. Returning true consumes the
		// gesture so that move events keep arriving.
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchPosLeft = event.getX();
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					touchPosLeft = event.getX();
				}
				else {
					touchPosLeft = -1;
				}
				// Rebuilt on every event, so highlights disappear as soon as the finger lifts.
				highlightedChartValues.clear();
				if (touchPosLeft >= 0 && chart != null && chart.chartData != null) {
					// for every data row, highlight the shown value nearest to the touch position
					for (AAChartData data : chart.chartData) {
						AAChartValue highlightedValue = null;
						// The strict comparison keeps the first value on ties; e.g. a touch at 105
						// with points at 100 and 120 gives distances 5 and 15 and picks 100.
						float leastDist = Float.MAX_VALUE;
						for (AAChartValue val : data.chartValues) {
							if (val.showDataPoint) {
								float tmpDist = Math.abs(touchPosLeft - val.drawnAtPosX);
								if (tmpDist < leastDist) {
									highlightedValue = val;
									leastDist = tmpDist;
								}
							}
						}
						if (highlightedValue != null) {
							highlightedChartValues.add(highlightedValue);
						}
					}
				}
				// Forces onDraw to repaint the markers and the indicator line.
				AAChartView.this.invalidate();
				return true;
			}
		});

		touchIndicatorPaint = new Paint();
		touchIndicatorPaint.setStrokeWidth(1);
		touchIndicatorPaint.setColor(Color.DKGRAY);


	}

	/**
	 * Guards initPaints so that margins are computed only once; a later change to showStaticLegend
	 * or to the row count does not resize the legend area.
	 */
	private boolean paintsInitialized = false;
	private Paint titleTextPaint;
	private Paint yAxisTextPaint;
	private Paint timeAxisTextPaint;
	private Paint timeAxisTitleTextPaint;
	/**
	 * Needs a non-null chart, because it reads chart.chartData and chart.timeAxis.
	 */
	private void initPaints() {
		paintsInitialized = true;
		if (titleTextPaint == null) {
			// init title text paint
			titleTextPaint = new Paint();
			titleTextPaint.setTypeface(UIHelper.getRegularTypeface());
			titleTextPaint.setColor(Color.BLACK);
			titleTextPaint.setTextSize(CommonHelper.dipToPixels(MainApplication.getAppContext(), 12));
			titleTextPaint.setAntiAlias(true);
		}
		Rect bounds = new Rect();
		// The sample text contains tall, accented and descending glyphs, so its bounds give a full
		// line height.
		titleTextPaint.getTextBounds("JÖg", 0, "JÖg".length(), bounds);
		float txtHeight = bounds.height();
		topMarginForTitle = txtHeight + 40;


		if (showStaticLegend) {
			// three legend entries per line
			int linesForLegend = chart.chartData.size() / 3;
			if (chart.chartData.size() % 3 > 0) {
				linesForLegend++;
			}
			legendMargin = 10 + (40*linesForLegend);
		}
		else {
			legendMargin = 0;
		}

		timeAxisTitleHeight = 0;
		if (timeAxisTitleTextPaint == null) {
			// init time axis title text paint
			timeAxisTitleTextPaint = new Paint();
			timeAxisTitleTextPaint.setTypeface(UIHelper.getRegularTypeface());
			timeAxisTitleTextPaint.setColor(Color.BLACK);
			timeAxisTitleTextPaint.setTextSize(CommonHelper.dipToPixels(MainApplication.getAppContext(), 12));
			timeAxisTitleTextPaint.setAntiAlias(true);
		}
		Rect bounds2 = new Rect();
		timeAxisTitleTextPaint.getTextBounds("JÖg", 0, "JÖg".length(), bounds2);
		timeAxisTitleHeight = bounds2.height();

		timeAxisTextPaint = new Paint();
		timeAxisTextPaint.setTypeface(UIHelper.getRegularTypeface());
		timeAxisTextPaint.setColor(Color.BLACK);
		timeAxisTextPaint.setTextSize(CommonHelper.dipToPixels(MainApplication.getAppContext(), 10));
		timeAxisTextPaint.setAntiAlias(true);
		Rect tmpBounds = new Rect();
		timeAxisTextPaint.getTextBounds("JÖg", 0, "JÖg".length(), tmpBounds);
		txtHeightOfTimeAxis = tmpBounds.height();

		// Reserves room below the chart for the axis title and the labels only when the time axis
		// is shown.
		bottomMarginForTimeAxisMargin = ((chart.timeAxis != null && chart.timeAxis.show) ? timeAxisTitleHeight + txtHeightOfTimeAxis + 10 : 0);
	}



	private List<AAChartValue> highlightedChartValues;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);


		if (! paintsInitialized && chart != null) {
			initPaints();
		}

		if (! isInEditMode() && chart != null && chart.chartData != null) {

			if (chart.title != null) {
				Rect bounds = new Rect();
				titleTextPaint.getTextBounds(chart.title, 0, chart.title.length(), bounds);
				float txtWidth = titleTextPaint.measureText(chart.title);
				float txtHeight = bounds.height();
				// Centres the title horizontally, with its baseline one text height below the top
				// margin.
				canvas.drawText(chart.title, (getWidth() / 2) - (txtWidth / 2), this.margin + txtHeight, titleTextPaint);
			}

			if (chart.timeAxis.show) {
				String timeAxisTitle = chart.timeAxis.title;
				Rect bounds = new Rect();
				timeAxisTitleTextPaint.getTextBounds(timeAxisTitle, 0, timeAxisTitle.length(), bounds);
				float txtWidth = timeAxisTitleTextPaint.measureText(timeAxisTitle);
				// The title baseline sits 10 px above the legend area.
				canvas.drawText(timeAxisTitle, (getWidth() / 2) - (txtWidth / 2), canvas.getHeight() - this.margin - this.legendMargin - 10, timeAxisTitleTextPaint);
			}


			List<AAChartData> chartDataRows = chart.chartData;

			float margin = this.margin;
			// Horizontal spacing between consecutive values; the value left by the last row is
			// reused for the time-axis label positions.
			float abstand = 1;
			int i = 0;

			AAChartAxis leftAxis = null;
			AAChartAxis rightAxis = null;

			// calculate axis scale and nr of lines
			chartHeight = canvas.getHeight() - (2 * this.margin) - this.legendMargin - this.topMarginForTitle - this.bottomMarginForTimeAxisMargin;
			chartBottom = (this.margin + chartHeight + this.topMarginForTitle);
			// Each row gets its axis metrics, but only the first row's axis is drawn on the left
			// and the second row's on the right.
			for (AAChartData data : chartDataRows) {

				float currentChartPosY = margin;

				if (i == 0) {
					leftAxis = data.axis;

					if (leftAxis.title != null) {
						leftMarginForAxisTitel = 60;
						if (yAxisTextPaint == null) {
							yAxisTextPaint = new Paint();
							yAxisTextPaint.setTypeface(UIHelper.getRegularTypeface());
							yAxisTextPaint.setColor(leftAxis.lineColor);
							yAxisTextPaint.setTextSize(CommonHelper.dipToPixels(MainApplication.getAppContext(), 12));
							yAxisTextPaint.setAntiAlias(true);
						}
						Rect bounds = new Rect();
						yAxisTextPaint.getTextBounds(leftAxis.title, 0, leftAxis.title.length(), bounds);
						float txtWidth = yAxisTextPaint.measureText(leftAxis.title);
						float txtHeight = bounds.height();
						// vertical title along the left side
						canvas.save();
						// Rotating by -90 degrees about a point at the left edge and vertical
						// centre makes the title read from bottom to top.
						canvas.rotate(-90, this.margin + (txtHeight / 2), (canvas.getHeight()/2));
						canvas.drawText(leftAxis.title, this.margin + (txtHeight / 2) - (txtWidth / 2), (canvas.getHeight()/2) + txtHeight, yAxisTextPaint);
						canvas.restore();
					}

				}
				else if (i == 1) {
					rightAxis = data.axis;
				}

				if (showStaticLegend) {
					drawStaticLegend(canvas);
				}


				chartLeft = margin + leftMarginForAxisTitel;
				chartWidth = getWidth() - margin - chartLeft;

				// Example: min 0, max 100, step 20 gives 6 lines, so scale = 684/6/20 = 5.7 px per
				// unit and a zero line at chartBottom. With min -40, there are 6 lines above and 3
				// below, so scale = 684/9/20 = 3.8 and the zero line sits at 750 - 3·20·3.8 = 522.
				// The +1 adds a step of headroom.
				boolean zeroLinePresent = (data.axis.minValue < 0);
				float rangeAboveZero = data.axis.maxValue - data.axis.minValue;
				int linesAboveZero = (int) ((rangeAboveZero / data.axis.stepWidth) + 1);
				int linesBelowZero = 0;
				if (zeroLinePresent) {
					linesAboveZero = (int) ((data.axis.maxValue / data.axis.stepWidth) + 1);
					linesBelowZero = (int) (((-data.axis.minValue) / data.axis.stepWidth) + 1);
				}
				data.axis.scale = chartHeight / (linesBelowZero + linesAboveZero) / data.axis.stepWidth;
				data.axis.posYOfNiveauZero = chartBottom - (linesBelowZero * data.axis.stepWidth * data.axis.scale);
				data.axis.linesBelowZero = linesBelowZero;
				data.axis.linesAboveZero = linesAboveZero;

				// When no values are negative, values are shifted so that minValue sits on
				// chartBottom; with min 50, a value of 70 is drawn 20·scale above the bottom.
				data.axis.yCorrection = (zeroLinePresent ? 0 : data.axis.minValue);

				i++;
			}

			if (leftAxis != null) {
				drawAxis(leftAxis, canvas, false, true);
			}
			if (rightAxis != null) {
				drawAxis(rightAxis, canvas, true, false);
			}

			for (AAChartData data : chartDataRows) {

				List<AAChartValue> valuesForChart = data.chartValues;

				float posX = (margin + leftMarginForAxisTitel);
				float posY = 0;
				if (valuesForChart.size() > 1) {
					// Spreads values evenly when there is no maxIndex; e.g. width 1080, margin 10
					// and title margin 60 with 11 values gives 1000/10 = 100 px.
					abstand = (canvas.getWidth() - (2 * margin) - leftMarginForAxisTitel - rightMarginForAxisTitel) / (valuesForChart.size()-1);
				}
				else {
					// Only one value - draw point in the center
					abstand = 0f;
					posX = canvas.getWidth() / 2f;
				}

				boolean drawLine = (data.lineWidth > 0f);

				// The paint is created once per row, so lineWidth or lineColor changes after the
				// first draw are not picked up here.
				if (data.linePaint == null) {
					Paint p = new Paint();
					p.setStrokeWidth(data.lineWidth);
					p.setColor(data.lineColor);
					p.setAntiAlias(true);
					p.setStyle(Paint.Style.STROKE);
					data.linePaint = p;
				}

				// paths are built once and cached in the data row
				if (data.gradientPath == null || data.linePath == null) {
					Path gradientPath = new Path();
					Path linePath = new Path();
					gradientPath.moveTo(chartLeft, data.axis.posYOfNiveauZero);

					float startOfChartLeft = chartLeft;
					// With maxIndex set, x is proportional: x 3 with maxIndex 6, chartLeft 70 and
					// chartWidth 1000 lands at 570. The fill then starts at the first value rather
					// than at the chart edge.
					if (chart.timeAxis.maxIndex > 0 && valuesForChart.size() > 0) {
						AAChartValue firstVal = valuesForChart.get(0);
						float part = firstVal.x / chart.timeAxis.maxIndex;
						startOfChartLeft = chartLeft + (part * chartWidth);
						gradientPath.moveTo(startOfChartLeft, data.axis.posYOfNiveauZero);
					}

					int colCounter = 0;
					for (AAChartValue ad : valuesForChart) {

						// Maps a value to pixels, measuring upward from the zero line after
						// subtracting yCorrection.
						posY = data.axis.posYOfNiveauZero - ((ad.y - data.axis.yCorrection) * data.axis.scale);
						if (chart.timeAxis.maxIndex > 0) {

							float part = ad.x / chart.timeAxis.maxIndex;
							posX = chartLeft + (part * chartWidth);
						}
						// Stored for the touch listener and the highlight markers; they are
						// written only while the paths are being built.
						ad.drawnAtPosX = posX;
						ad.drawnAtPosY = posY;

						ad.pointColor = data.lineColor;


						gradientPath.lineTo(posX, posY);
						if (drawLine) {
							if (colCounter == 0) {
								linePath.moveTo(posX, posY);
							} else {
								linePath.lineTo(posX, posY);
							}
						}

						posX += abstand;

						colCounter++;
					}
					// Undoes the final step so that the fill closes under the last value's x,
					// whether positions came from abstand or from maxIndex.
					posX -= abstand;
					// Closes the area down to the zero line and back to its start, so the fill
					// lies between the line and zero.
					gradientPath.lineTo(posX, data.axis.posYOfNiveauZero);
					gradientPath.lineTo(startOfChartLeft, data.axis.posYOfNiveauZero);

					data.gradientPath = gradientPath;
					data.linePath = linePath;
				}

				// -1 means "no color"; a single given color is used for both ends
				int startColor = data.gradientColorTop;
				int endColor = data.gradientColorBottom;
				// Because -1 is also the int value of opaque white, a white gradient end reads as
				// unset.
				if (startColor != -1 && endColor == -1) {
					endColor = startColor;
				}
				else if (endColor != -1 && startColor == -1) {
					startColor = endColor;
				}

				if (startColor != -1 && endColor != -1) {


					if (data.gradientPaint == null) {
						Paint p = new Paint();
						// The gradient runs over the whole view height from y 0, using the height
						// at the time the paint is first created.
						Shader shader = new LinearGradient(0, 0, 0, getHeight(), startColor, endColor, Shader.TileMode.MIRROR);
						p.setShader(shader);
						data.gradientPaint = p;
					}
					canvas.drawPath(data.gradientPath, data.gradientPaint);
				}


				if (drawLine) {
					canvas.drawPath(data.linePath, data.linePaint);
				}

				i++;
			}


			Paint p = new Paint();
			p.setStrokeWidth(1);
			p.setColor(Color.LTGRAY);


			// No label yet, so the first one is always drawn.
			float xPosOfLastTimeSegment = Float.NEGATIVE_INFINITY;
			for (AAChartTimeValue ad : chart.timeAxis.values) {

				// Without maxIndex, the label for dayIndex 5 with abstand 100 and a left offset of
				// 70 lands at 570.
				float tmpPosX = (margin + leftMarginForAxisTitel + (ad.dayIndex * abstand));

				if (chart.timeAxis.maxIndex > 0) {
					tmpPosX = margin + leftMarginForAxisTitel + (((float)ad.dayIndex / chart.timeAxis.maxIndex) * chartWidth);
				}

				Rect bounds = new Rect();
				timeAxisTextPaint.getTextBounds(ad.label, 0, ad.label.length(), bounds);
				float txtWidth = timeAxisTextPaint.measureText(ad.label);
				float txtHeight = bounds.height();
				// skip labels that would overlap the previous one
				if (tmpPosX - xPosOfLastTimeSegment > txtWidth +20) {
					// The grid line runs from the top of the plot area to 3 px below chartBottom,
					// and the label hangs below it.
					canvas.drawLine(tmpPosX, this.margin + topMarginForTitle, tmpPosX, chartBottom + 3, p);
					xPosOfLastTimeSegment = tmpPosX;
					canvas.drawText(ad.label, tmpPosX - (txtWidth / 2), chartBottom + 6 + txtHeight, timeAxisTextPaint);
				}
			}

			if (highlightedChartValues.size() > 0) {
				// Collects the boxes of labels already placed in this draw, so later labels can
				// avoid them.
				List<RectF> rects = new ArrayList();
				for (AAChartValue ad : highlightedChartValues) {
					Paint p2 = new Paint();
					p2.setColor(ad.pointColor);
					p2.setAntiAlias(true);
					p2.setStrokeWidth(0);
					p2.setStyle(Paint.Style.FILL);
					// A filled dot in the row colour is drawn first, then a white ring around it.
					canvas.drawCircle(ad.drawnAtPosX, ad.drawnAtPosY, ad.pointSize / 2f, p2);
					p2.setColor(Color.WHITE);
					p2.setAntiAlias(true);
					p2.setStrokeWidth(1);
					p2.setStyle(Paint.Style.STROKE);
					canvas.drawCircle(ad.drawnAtPosX, ad.drawnAtPosY, ad.pointSize / 2f, p2);

					String lblText = ad.label_floating;
					if (lblText != null) {

						float lblMargin = CommonHelper.dipToPixels(MainApplication.getAppContext(), 8);
						Paint textPaint = new Paint();
						textPaint.setTypeface(UIHelper.getRegularTypeface());
						textPaint.setColor(ad.pointColor);
						textPaint.setTextSize(CommonHelper.dipToPixels(MainApplication.getAppContext(), 12));
						textPaint.setAntiAlias(true);
						Rect bounds2 = new Rect();
						textPaint.getTextBounds(lblText, 0, lblText.length(), bounds2);
						float txtWidth = textPaint.measureText(lblText);
						float txtHeight = bounds2.height();

						RectF rect = new RectF(0, 0, (2 * lblMargin) + txtWidth, (2 * lblMargin) + txtHeight);
						// The label is centred on the point vertically and clamped inside the
						// margins; it goes right of the point, or flips to the left when it would
						// run past the right margin.
						float lblPosY = ad.drawnAtPosY - (rect.height() / 2);
						if (lblPosY < this.margin) {
							lblPosY = this.margin;
						}
						if (lblPosY + rect.height() > canvas.getHeight() - this.margin) {
							lblPosY = (canvas.getHeight() - this.margin - rect.height());
						}
						float lblPosX = ad.drawnAtPosX + ad.pointSize;
						if (lblPosX + rect.width() > canvas.getWidth() - this.margin) {
							lblPosX = ad.drawnAtPosX - ad.pointSize - rect.width();
						}
						rect.offset(lblPosX, lblPosY);

						// move the label alternately down and up until it no longer overlaps other labels
						float origPosX = lblPosX;
						float origPosY = lblPosY;
						float tmpOffset = 0;
						float increment = 8;
						int maxTries = 50;
						int tryCounter = 0;
						// The offsets tried are 8, -8, 16, -16 and so on, each clamped to the
						// margins. After 50 tries the label stays at the last offset even if it
						// still overlaps.
						while (checkCollision(rects, rect) && tryCounter < maxTries) {
							if (tryCounter % 2 == 0) {
								tmpOffset = -tmpOffset;
								tmpOffset += increment;
							}
							else {
								tmpOffset = -tmpOffset;
							}
							Log.d("OFFSET", ""+tmpOffset);
							rect.offsetTo(origPosX, origPosY + tmpOffset);
							if (rect.top < this.margin) {
								rect.offsetTo(origPosX, margin);
							}
							else if (rect.bottom > canvas.getHeight() - this.margin) {
								rect.offsetTo(origPosX, canvas.getHeight() - this.margin - rect.height());
							}
							tryCounter++;
						}

						// Registered so that labels placed later steer around this one.
						rects.add(rect);

						Paint p3 = new Paint();
						// A mostly opaque white box with a 2 px border in the point colour keeps
						// the text readable over the lines.
						p3.setColor(Color.argb(200, 255,255,255));
						p3.setStyle(Paint.Style.FILL);
						p3.setStrokeWidth(0);
						p3.setAntiAlias(true);
						canvas.drawRoundRect(rect, 3f, 3f, p3);
						p3.setColor(ad.pointColor);
						p3.setStyle(Paint.Style.STROKE);
						p3.setStrokeWidth(2f);
						canvas.drawRoundRect(rect, 3f, 3f, p3);

						canvas.drawText(lblText, (int)(rect.left + lblMargin), (int)(rect.top + lblMargin + txtHeight), textPaint);
					}

				}
			}

		}
		else {
			// Editor or no chart data
			Paint p = new Paint();
			p.setColor(Color.GREEN);
			canvas.drawRect(canvas.getClipBounds(), p);
		}
	}

	/**
	 * Returns true if the box intersects any placed box, and false for an empty list.
	 * RectF.intersects does not count boxes that only share an edge.
	 */
	private boolean checkCollision(List<RectF> rects, RectF rect) {

		boolean collision = false;
		for (RectF r : rects) {
			if (RectF.intersects(rect, r)) {
				collision = true;
				break;
			}
		}

		return collision;
	}

	/**
	 * Draws the optional full-width grid line, then the label "value unit" formatted as an
	 * integer, 10 px above the line. The baseline line is 3 px wide. Stroke, text size and
	 * typeface changes stay on the caller's shared paint.
	 */
	private void drawAxisLine(AAChartAxis axis, float curVal, Paint p, boolean drawLines, Canvas canvas, float posY, boolean right, boolean isGray) {

		if (drawLines) {
			if (isGray) {
				p.setStrokeWidth(3);
			}
			else {
				p.setStrokeWidth(1);
			}


			canvas.drawLine(margin + leftMarginForAxisTitel, posY, canvas.getWidth() - margin, posY, p);
		}

		String strVal = CommonHelper.getDefaultIntegerNumberFormatter().format(curVal) + " " + axis.unit;

		float posX = margin + leftMarginForAxisTitel;

		p.setTextSize(CommonHelper.dipToPixels(MainApplication.getAppContext(), 8));
		p.setTypeface(UIHelper.getRegularTypeface());
		p.setAntiAlias(true);

		if (right) {
			Rect bounds = new Rect();
			p.getTextBounds(strVal, 0, strVal.length(), bounds);
			// Right-aligns labels of the right axis against the right margin.
			posX = canvas.getWidth() - margin - bounds.width() - rightMarginForAxisTitel;
		}

		canvas.drawText(strVal, posX, posY - 10, p);
	}

	/**
	 * Labels run upward from yCorrection for linesAboveZero + 1 lines, then downward from
	 * -stepWidth for linesBelowZero lines. Example: min 0, max 100, step 20 labels 0 through 120.
	 * Only the left axis draws grid lines.
	 */
	private void drawAxis(AAChartAxis axis, Canvas canvas, boolean isRight, boolean drawLines) {

		if (axis.show) {
			Paint p = new Paint();
			p.setStrokeWidth(1);
			p.setColor(this.chart.scaleColor);

			float curVal = axis.yCorrection;

			for (int i = 0; i <= axis.linesAboveZero; i++) {
				float posY = axis.posYOfNiveauZero - ((curVal - axis.yCorrection) * axis.scale);
				drawAxisLine(axis, curVal, p, drawLines, canvas, posY, isRight, (i==0));
				curVal += axis.stepWidth;
			}
			curVal = - axis.stepWidth;
			for (int i = 1; i <= axis.linesBelowZero; i++) {
				float posY = axis.posYOfNiveauZero - (curVal * axis.scale);
				drawAxisLine(axis, curVal, p, drawLines, canvas, posY, isRight, false);
				curVal -= axis.stepWidth;
			}

			// Drawn once per shown axis and before the data paths, so it lies beneath them, and it
			// is not drawn when no axis is shown.
			if (touchPosLeft >= 0) {
				canvas.drawLine(touchPosLeft, 0, touchPosLeft,  canvas.getHeight(), touchIndicatorPaint);
			}

		}

	}

	/**
	 * Lays out a 16 px colour swatch and a title for each titled row, with three entries per line
	 * each a third of the width, moving 40 px down after every third entry. Rows without a title
	 * take no slot.
	 */
	private void drawStaticLegend(Canvas canvas) {

		float yPos = canvas.getHeight() - legendMargin + this.margin;
		float startPosY = yPos;
		float xPos = margin + this.leftMarginForAxisTitel;
		int linesCounter = 0;
		for (AAChartData data : chart.chartData) {
			String name = data.title;
			if (name != null) {

				Paint p1 = new Paint();
				p1.setColor(data.lineColor);

				canvas.drawRect(xPos, yPos, xPos + 16, yPos + 16, p1);
				Paint textPaint = new Paint();
				textPaint.setTypeface(UIHelper.getRegularTypeface());
				textPaint.setColor(Color.BLACK);
				textPaint.setTextSize(CommonHelper.dipToPixels(MainApplication.getAppContext(), 12));
				textPaint.setAntiAlias(true);
				Rect bounds = new Rect();
				textPaint.getTextBounds(data.title, 0, data.title.length(), bounds);
				float txtHeight = bounds.height();

				canvas.drawText(data.title, xPos + 20, yPos + 8 + (txtHeight / 2), textPaint);

				// three entries per line
				xPos += (canvas.getWidth() - (2 * margin) - leftMarginForAxisTitel) / 3;
				if (linesCounter == 2) {
					linesCounter = 0;
					yPos += 40;
					xPos = margin + this.leftMarginForAxisTitel;
				}
				else {
					linesCounter++;
				}
			}
		}

	}
}
