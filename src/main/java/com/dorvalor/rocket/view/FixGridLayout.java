package com.dorvalor.rocket.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children (keyword buttons) out left to right in rows, starting a new row where the
 * next child would pass the right edge; children keep their own size, with a small gap between.
 */
public class FixGridLayout extends ViewGroup {

	private final int mGap;

	public FixGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Gap of 8dp rounded to whole pixels: at density 1.5, 8 * 1.5 + 0.5 = 12.5, which casts to
		// 12.
		mGap = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Children keep their own height; their width is bounded only by this view's width
			// spec.
			measureChild(getChildAt(i), widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
		// Height is what the rows need, limited by the parent's spec.
		setMeasuredDimension(width, resolveSize(flow(width, false), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		flow(r - l, true);
	}

	/**
	 * Places the visible children in rows within the given width and returns the height used,
	 * padding included; lays them out too when layout is true.
	 */
	private int flow(int width, boolean layout) {
		int right = width - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// Wraps only when the row already holds a child, so a child wider than the row gets a
			// row to itself instead of leaving an empty row above it.
			if (x > getPaddingLeft() && x + w > right) {
				x = getPaddingLeft();
				y += rowHeight + mGap;
				rowHeight = 0;
			}
			if (layout) {
				child.layout(x, y, x + w, y + h);
			}
			// The gap is added after every child, so the wrap test above already counts the gap
			// before the next one.
			x += w + mGap;
			rowHeight = Math.max(rowHeight, h);
		}
		return y + rowHeight + getPaddingBottom();
	}
}
