/*
 * Places four AmountView children in two columns of two rows. The top row is laid out from the top
 * edge and the bottom row from the bottom edge h with flag 2. onLayout picks one of three
 * placements by how much width is left beyond the widest cell of each column. The measured height
 * is the sum of the two left cells' heights.
 */
package org.bravidor.moneyiq.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import fc.DimenHelper;

import nc.AmountView;

public class ToolBarAllAccountsOverview extends ViewGroup {

	/**
	 * Each column is as wide as its wider cell; the top and bottom cells of a column share an x
	 * position.
	 */
	private AmountView topLeftView, topRightView, bottomLeftView, bottomRightView;

	public ToolBarAllAccountsOverview(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	private void initialize(Context context) {
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l, h = b - t;

		final int leftMax = Math.max(topLeftView.getMeasuredWidth(), bottomLeftView.getMeasuredWidth());
		final int rightMax = Math.max(topRightView.getMeasuredWidth(), bottomRightView.getMeasuredWidth());
		final int freeWidth = w - leftMax - rightMax;
		// 72dp indent | left column | 16dp | rest | right column | 16dp
		final int restWidth = freeWidth - DimenHelper.dp[72] - DimenHelper.dp[16] - DimenHelper.dp[16];

		if (restWidth >= 0) {
			// Columns start after the indent, the right one is shifted by half of the rest width.
			DimenHelper.layoutView(topLeftView, DimenHelper.dp[72], 0, 0);
			final int rightX = DimenHelper.dp[72] + leftMax + DimenHelper.dp[16] + restWidth / 2;
			DimenHelper.layoutView(topRightView, rightX, 0, 0);
			DimenHelper.layoutView(bottomLeftView, DimenHelper.dp[72], h, 2);
			DimenHelper.layoutView(bottomRightView, rightX, h, 2);
		} else if (freeWidth - DimenHelper.dp[16] - DimenHelper.dp[16] - DimenHelper.dp[16] >= 0) {
			// Columns are aligned to the end.
			DimenHelper.layoutView(topLeftView, w - DimenHelper.dp[16] * 2 - rightMax - leftMax, 0, 0);
			DimenHelper.layoutView(topRightView, w - DimenHelper.dp[16] - rightMax, 0, 0);
			DimenHelper.layoutView(bottomLeftView, w - DimenHelper.dp[16] * 2 - rightMax - leftMax, h, 2);
			DimenHelper.layoutView(bottomRightView, w - DimenHelper.dp[16] - rightMax, h, 2);
		} else {
			// Columns are squeezed into the available width.
			final int leftWidth = leftMax > rightMax ? w - DimenHelper.dp[16] * 3 - rightMax : leftMax;
			final int rightWidth = w - DimenHelper.dp[16] * 3 - leftWidth;
			DimenHelper.layoutViewSized(topLeftView, DimenHelper.dp[16], 0, leftWidth, 0, 0);
			DimenHelper.layoutViewSized(topRightView, DimenHelper.dp[16] + leftWidth + DimenHelper.dp[16], 0, rightWidth, 0, 0);
			DimenHelper.layoutViewSized(bottomLeftView, DimenHelper.dp[16], h, leftWidth, 0, 2);
			DimenHelper.layoutViewSized(bottomRightView, DimenHelper.dp[16] + DimenHelper.dp[16] + leftWidth, h, rightWidth, 0, 2);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);

		final int swm = MeasureSpec.makeMeasureSpec((w - DimenHelper.dp[72])/ 2, View.MeasureSpec.getMode(widthMeasureSpec));

		measureChild(topLeftView, widthMeasureSpec, heightMeasureSpec);
		measureChild(topRightView, widthMeasureSpec, heightMeasureSpec);
		measureChild(bottomLeftView, widthMeasureSpec, heightMeasureSpec);
		measureChild(bottomRightView, widthMeasureSpec, heightMeasureSpec);

		// Only the left column's heights are summed.
		setMeasuredDimension(w,
				topLeftView.getMeasuredHeight() +
						bottomLeftView.getMeasuredHeight());
	}
}
