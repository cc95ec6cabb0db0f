package com.lorlarix.bmm823.Util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places visible children left to right and wraps them onto a new line when the next one does not
 * fit. Every line has the same height.
 */
public class FlowLayout extends ViewGroup {

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	private int lineHeight;

	/**
	 * Only FlowLayoutParams pass this check. Other params are replaced through
	 * generateLayoutParams, so the casts in onLayout and onMeasure always succeed.
	 */
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		if (p instanceof FlowLayoutParams) {
			return true;
		}
		return false;
	}


	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// New or replaced params get 1 pixel spacing on both axes. Any spacing set in the incoming
		// params is not carried over.
		return new FlowLayoutParams(1, 1);
	}


	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(LayoutParams p) {
		return new FlowLayoutParams(1, 1);
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		int width = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		FlowLayoutParams lf = null;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int childw = child.getMeasuredWidth();
				int childh = child.getMeasuredHeight();
				lf = (FlowLayoutParams) child.getLayoutParams();
				// This reuses the line height stored by the last onMeasure. Layout must follow a
				// measure pass.
				if (x + childw > width) {
					x = getPaddingLeft();
					y += lineHeight;
				}
				child.layout(x, y, x + childw, y + childh);
				x += childw + lf.horizontalSpacing;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		{
			int sizeWidth = MeasureSpec.getSize(widthMeasureSpec)
					- getPaddingLeft()
					- getPaddingRight();
			int sizeheight = MeasureSpec.getSize(heightMeasureSpec)
					- getPaddingTop()
					- getPaddingBottom();
			int count = getChildCount();
			int lineHeight = 0;
			int viewWidth = getPaddingLeft();
			int viewHeight = getPaddingTop();
			int childWidthMeasureSpec = 0, childHeightMeasureSpec = 0;

			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				//高度测量
				childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
						sizeheight, MeasureSpec.AT_MOST);
			} else {
				//我们不关心它的高度
				childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.UNSPECIFIED);
			}
			FlowLayoutParams lf = null;
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				if (child.getVisibility() != View.GONE) {
					lf = (FlowLayoutParams) child.getLayoutParams();
					childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
							sizeWidth, MeasureSpec.AT_MOST);
					child.measure(childWidthMeasureSpec,
							childHeightMeasureSpec);
					int childw = child.getMeasuredWidth();
					// the tallest child so far sets the height of every line
					lineHeight = Math.max(lineHeight, child.getMeasuredHeight()
							+ lf.verticalSpacing);
					// Example: sizeWidth 300, no left padding, children 120 wide with spacing 1.
					// They start at 0 and 121. The third would reach 362, so it wraps.
					if (viewWidth + childw > sizeWidth + getPaddingLeft()) {
						viewWidth = getPaddingLeft();
						viewHeight += lineHeight;
					}
					viewWidth += (childw + lf.horizontalSpacing);
				}
			}
			viewHeight += lineHeight + getPaddingBottom();
			this.lineHeight = lineHeight;
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				if (viewHeight >= MeasureSpec.getSize(heightMeasureSpec)) {
					viewHeight = MeasureSpec.getSize(heightMeasureSpec);
				}
			} else if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
				// exact height: keep the size given by the parent
				viewHeight = MeasureSpec.getSize(heightMeasureSpec);
			}
			// The measured width is always the spec size, whatever the children need.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), viewHeight);
		}
	}

	public static class FlowLayoutParams extends ViewGroup.LayoutParams {
		public final int horizontalSpacing;
		public final int verticalSpacing;

		public FlowLayoutParams(int horizontalSpacing, int verticalSpacing) {
			super(0, 0);
			this.horizontalSpacing = horizontalSpacing;
			this.verticalSpacing = verticalSpacing;
		}
	}
}
