/*
 * Lays out a title above a subtitle, both centered horizontally. Measuring adds up the heights of
 * the visible children. Layout pins the subtitle to the bottom padding and puts the title at the
 * top padding, or centers the title in the padded height when it is shown alone.
 */
package org.bravidor.moneyiq.views.toolbar;

import app.account.AppSettings.TextStyle;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import static app.ui.LayoutHelper.applyTextAppearance;
import static app.ui.LayoutHelper.dpToPx;
import static app.ui.LayoutHelper.layoutView;

public class ToolBarDescriptionView extends ViewGroup {
	// Cached views
	private TextView titleView;
	private TextView subtitleView;


	private void initViews(Context context) {
		titleView = new TextView(context);
		titleView.setPadding(dpToPx[16], dpToPx[8], dpToPx[16], dpToPx[8]);
		applyTextAppearance(titleView, Gravity.CENTER_HORIZONTAL | Gravity.TOP, TextStyle.TOOLBAR_BALANCE1);
		titleView.setMaxLines(2);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		addView(titleView, -2, -2);

		subtitleView = new TextView(context);
		subtitleView.setPadding(dpToPx[16], dpToPx[8], dpToPx[16], dpToPx[8]);
		applyTextAppearance(subtitleView, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, TextStyle.TOOLBAR_BALANCE1_CURRENCY);
		subtitleView.setMaxLines(4);
		subtitleView.setEllipsize(TextUtils.TruncateAt.END);
		addView(subtitleView, -2, -2);
	}

	public ToolBarDescriptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Example for a lone title: a height of 120 with 10 padding at top and bottom puts its
		// anchor at 10 + (120 - 10 - 10) / 2 = 60. With a subtitle, the title anchors at the top
		// padding instead.
		int width = right - left;
		int height = bottom - top;

		boolean hasTitle = titleView.getVisibility() == VISIBLE;
		boolean hasSubtitle = subtitleView.getVisibility() == VISIBLE;

		// The last argument is layoutView's own anchor flag set, not android.view.Gravity
		if (hasTitle) {
			layoutView(titleView,
					width / 2,
					hasSubtitle ? getPaddingTop() : getPaddingTop() + (height - getPaddingBottom() - getPaddingTop()) / 2,
					hasSubtitle ? 66 : 192);
		}

		if (hasSubtitle) {

			layoutView(subtitleView,
					width / 2,
					height - getPaddingBottom(),
					96);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is the spec size in every mode, and each child is measured at most that wide.
		int width = MeasureSpec.getSize(widthMeasureSpec);

		boolean hasTitle = titleView.getVisibility() == VISIBLE;
		boolean hasSubtitle = subtitleView.getVisibility() == VISIBLE;

		int height = getPaddingTop() + getPaddingBottom();
		if (hasTitle) {
			measureChild(titleView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), heightMeasureSpec);
			height += titleView.getMeasuredHeight();
		}

		if (hasSubtitle) {
			measureChild(subtitleView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), heightMeasureSpec);
			height += subtitleView.getMeasuredHeight();
		}

		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// The height is clamped to the spec size only when AT_MOST is exceeded or the mode is
		// EXACTLY; otherwise the content height is used. Example: padding 16, a title of 40 and a
		// subtitle of 60 give 116, which an AT_MOST limit of 100 cuts to 100.
		boolean heightDone = heightMode == MeasureSpec.AT_MOST ? height > heightSize : heightMode == MeasureSpec.EXACTLY;
		setMeasuredDimension(width, heightDone ? heightSize : height);
	}
}
