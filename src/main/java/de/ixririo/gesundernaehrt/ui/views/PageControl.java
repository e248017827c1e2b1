/*
 * Draws a horizontal row of page-indicator dots centred in the view. Each page gets a grey circle,
 * and the current page also gets a smaller black circle on top. Dot size follows the view's
 * content height whenever the size changes, and the page-count and current-page setters trigger a
 * redraw.
 */
package de.ixririo.gesundernaehrt.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageControl extends View {

	private int mPageCount = 3;
	private int mCurrentPage = 0;

	private int mPointDiameter = 20;
	private int mInnerPointDiameter = 16;

	private int mMinDistance = 10;

	private Paint emptyPaint;
	private Paint innerPaint;

	public PageControl(Context c) {
		super(c);
		init();
	}

	public PageControl(Context c, AttributeSet attrs) {
		super(c, attrs);
		init();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The dot diameter is the height inside the padding. The inner diameter is 80% of it,
		// lowered by one when the difference is odd, so the grey ring is equally thick on both
		// sides. Example: content height 25 gives 20 and a difference of 5, so inner becomes 19.
		mPointDiameter = h - this.getPaddingBottom() - this.getPaddingTop();
		mInnerPointDiameter = (int) (mPointDiameter * 0.8);
		mInnerPointDiameter -= (mPointDiameter - mInnerPointDiameter) % 2;
		postInvalidate();
	}

	private void init() {
		emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		emptyPaint.setStrokeWidth(1);
		emptyPaint.setColor(0xFFCCCCCC);

		innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		innerPaint.setStrokeWidth(1);
		innerPaint.setColor(0xFF000000);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// calculate starting point:
		int leftBorder = 0;
		// This is the width of the whole dot row, used to centre it. Three dots of 20 with gaps of
		// 10 give 80, so in a 200-wide view the row starts at 60 and the dot centres fall at 70,
		// 100 and 130.
		int completeWidth = mPageCount * mPointDiameter + (mPageCount - 1) * mMinDistance;
		leftBorder = this.getWidth() / 2 - completeWidth / 2;
		int left = leftBorder + mPointDiameter / 2;

		for (int i = 0; i < mPageCount; i++) {
			canvas.drawCircle(left, this.getHeight() / 2, mPointDiameter / 2, emptyPaint);
			if (i == mCurrentPage) {
				canvas.drawCircle(left, this.getHeight() / 2, mInnerPointDiameter / 2, innerPaint);
			}
			left = left + mPointDiameter + mMinDistance;
		}

		canvas.restore();
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		return mPointDiameter + this.getPaddingTop() + this.getPaddingBottom();
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		return mPageCount * mPointDiameter + (mPageCount - 1) * mMinDistance + this.getPaddingLeft() + this.getPaddingRight();
	}

	public int getPageCount() {
		return mPageCount;
	}

	public void setPageCount(int mPageCount) {
		this.mPageCount = mPageCount;
		this.postInvalidate();
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	public void setCurrentPage(int mCurrentPage) {
		this.mCurrentPage = mCurrentPage;
		this.postInvalidate();
	}

}
