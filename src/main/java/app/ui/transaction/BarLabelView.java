/*
 * Draws a rounded horizontal bar with a one-line percentage label that slides along it, and leaves
 * a gap in the bar around the label. bindValues sets the label text and colors, then setProgress
 * moves the label with a translation and asks for a redraw. onLayout places the label at the start
 * edge and applies the same translation again, and onDraw works out the label centre from the same
 * progress. Both use the measured widths, so the label only lands in the right place once a
 * measure pass has run.
 */
package app.ui.transaction;

import static app.ui.LayoutHelper.applyTextAppearance;
import static app.ui.LayoutHelper.dpToPx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import app.account.AppSettings.Palette;
import app.account.AppSettings.TextStyle;
import app.ui.AppUtils;
import app.ui.ColorScheme;
import app.ui.LayoutHelper;

class BarLabelView extends ViewGroup {

	private final Paint paint;
	private final TextView label;
	private final int barHeight;
	private final int inset;
	/**
	 * Fraction of the free width (view width minus label width) that the label is shifted by;
	 * every caller in this package clamps it to 0..1.
	 */
	private float progress;
	/**
	 * True when bindValues got color 0. The label then uses colorNone, and the trailing bar uses a
	 * translucent colorNone instead of chartColor.
	 */
	private boolean highlighted;

	public float getProgress() {
		return progress;
	}

	public void bindValues(float progress, float fraction, final int color) {
		highlighted = color == 0;
		// The fraction is rounded to a whole percent, so 0.125 shows as "13%".
		label.setText(Math.round(fraction * 100) + "%");
		label.setTextColor(highlighted ? Palette.colorNone : color);
		ColorScheme.withAlphaFraction(Palette.colorNone, .382f);
		setProgress(progress);
	}

	public void setProgress(float progress) {
		this.progress = progress;
		int labelWidth = label.getMeasuredWidth();
		// For example, a 300px view with a 60px label at progress 0.5 gives round(240 × 0.5) =
		// 120px; the shift is negated in RTL.
		int translation = Math.round((getMeasuredWidth() - labelWidth) * this.progress);
		label.setTranslationX(AppUtils.isRtl() ? -translation : translation);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int w = getMeasuredWidth();
		final int h = getMeasuredHeight();
		final int labelWidth = label.getMeasuredWidth();
		final float r = barHeight / 2f;
		final boolean rtl = AppUtils.isRtl();
		// Half of the gap cut around the label: half the label width plus the inset.
		final int labelStart = labelWidth / 2 + inset;
		// Label centre measured from the start edge; with w=300, label 60, progress 0.5 and inset
		// 6 this is 150, so the leading part is clipped to 0..114 and the trailing part starts at
		// 186.
		final int pos = Math.round((w - labelWidth) * progress) + labelWidth / 2;
		final float vm = (h - barHeight) / 2f;
		// Bar is drawn in two clipped parts, leaving a gap around the label
		canvas.save();
		// Each part draws the full-width rounded rect and lets the clip cut it, so the outer ends
		// stay rounded while the edges next to the gap are square.
		if (pos - labelStart > 0) {
			if (rtl) canvas.clipRect(w - (pos - labelStart), 0, w, h);
			else canvas.clipRect(0, 0, pos - labelStart, h);
			paint.setColor(label.getCurrentTextColor());
			canvas.drawRoundRect(0, vm, w, vm + barHeight, r, r, paint);
			canvas.restore();
			canvas.save();
		}
		if (pos + labelStart < w) {
			// The left edge works out to 0, so in RTL the trailing part runs from the left edge up
			// to the mirrored start of the gap.
			if (rtl) canvas.clipRect((w - (pos + labelStart)) - (w - (pos + labelStart)), 0, w - (pos + labelStart), h);
			else canvas.clipRect(pos + labelStart, 0, pos + labelStart + (w - (pos + labelStart)), h);

			paint.setColor(highlighted ? ColorScheme.withAlphaFraction(Palette.colorNone, .382f) : Palette.chartColor);
			canvas.drawRoundRect(0, vm, w, vm + barHeight, r, r, paint);
		}
		canvas.restore();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int w = r - l;
		final int h = b - t;
		// Puts the text's visual centre (baseline moved by half of ascent plus descent) on the
		// view's vertical middle.
		final int y = h / 2 - label.getBaseline() - (int) ((label.getPaint().descent() + label.getPaint().ascent()) / 2);
		final int translation = Math.round((w - label.getMeasuredWidth()) * progress);
		if (AppUtils.isRtl()) {
			LayoutHelper.layoutView(label, w, y, 18);
			label.setTranslationX(-translation);
		} else {
			LayoutHelper.layoutView(label, 0, y, 3);
			label.setTranslationX(translation);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		measureChild(label, widthMeasureSpec, heightMeasureSpec);
		// The height comes from the label and the padding only; the bar is drawn centred inside
		// that height.
		int h = label.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(w, h);
	}

	public BarLabelView(Context context) {
		this(context, dpToPx[6], dpToPx[6]);
	}

	public BarLabelView(Context context, int barHeight, int inset) {
		super(context);
		this.barHeight = barHeight;
		this.inset = inset;
		// A ViewGroup skips onDraw unless this is cleared, and without it the bar would never be
		// painted.
		setWillNotDraw(false);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		label = new TextView(context);
		applyTextAppearance(label, Gravity.CENTER, TextStyle.ICON_BALANCE);
		label.setMaxLines(1);
		addView(label, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
}
