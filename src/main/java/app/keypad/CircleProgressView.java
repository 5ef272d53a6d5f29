/*
 * Draws a circular progress ring in a ViewGroup, with a percentage label in the middle that gives
 * way to a tinted icon once the ring is full. setProgress turns a fraction into a sweep angle in
 * degrees and picks the arc, label and track colours from the three thresholds and the maximum
 * flag. It then invalidates and requests layout. onMeasure and onLayout size and place the two
 * children, onSizeChanged fits the arc box to the view, and onDraw paints the full track and then
 * the progress arc. The progress field and the two paints are the state that setProgress writes
 * and onDraw reads.
 */
package app.keypad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.account.AppSettings.Palette;
import app.account.AppSettings.TextStyle;
import app.ui.ColorScheme;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;

import org.bravidor.moneyiq.R;

public class CircleProgressView extends ViewGroup {
    public CircleProgressView(Context context) {
        // With 90, 270 and 360, the arc colour changes at a quarter turn, at three quarters and at
        // the full circle, and the arc runs clockwise.
        this(context, 90, 270, 360, false);
    }

    private final int firstThreshold;
    private final int secondThreshold;
    private final int thirdThreshold;
    private final boolean reversed;
    /**
     * This is an exact match. 360 * 0.999 truncates to 359, so only a fraction whose product
     * truncates to exactly 360, such as 1.0, counts as complete; 1.01 gives 363 and does not.
     */
    public boolean isComplete() {
        return (progress == 360);
    }

    public CircleProgressView(Context context, int firstThreshold, int secondThreshold, int thirdThreshold, boolean reversed) {
        super(context);
        this.firstThreshold = firstThreshold;
        this.secondThreshold = secondThreshold;
        this.thirdThreshold = thirdThreshold;
        this.reversed = reversed;
        // ViewGroup skips onDraw by default, so without this the track and arc would never be
        // painted, only the children.
        setWillNotDraw(false);
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(LayoutHelper.dpToPx[2]);

        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(LayoutHelper.dpToPx[2]);
        // Only the progress arc gets round ends; the track is a closed circle and keeps the
        // default cap.
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        doneIcon = new ImageView(context);
        doneIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        doneIcon.setImageDrawable(ResourceCache.getDrawable(R.drawable.ic_done));
        addView(doneIcon, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        percentText = new TextView(this.getContext());
        LayoutHelper.applyTextAppearance(percentText, Gravity.CENTER, TextStyle.LIST_COMMENT1);
        percentText.setSingleLine(true);
        percentText.setEllipsize(TextUtils.TruncateAt.END);
        addView(percentText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    // Sweep angle in degrees; 360 means complete.
    private int progress;
    public void setProgress(float fractionComplete, boolean maximum) {
        // The cast truncates toward zero, so 0.25 gives 90 and 0.2499 gives 89.
        progress = (int)(360 * fractionComplete);

        int color = Palette.chartColor;
        // For example, 0.5 gives 180, which is not below 90 but below 270, so the default
        // thresholds pick the transfer colour (neutralColor).
        if (progress < firstThreshold) {
            color = Palette.savingsColor;
        } else if (progress < secondThreshold) {
            color = Palette.neutralColor;
        } else if (progress < thirdThreshold) {
            color = Palette.expenseColor;
        }
        // The maximum flag overrides whichever threshold colour was picked above.
        if (maximum) color = Palette.colorNone;

        String percent = Integer.toString((int)(fractionComplete * 100));
        // The arc paint takes the same colour as the label. That is the contrast form of the
        // threshold colour normally, or plain colorNone when maximum is set.
        int textColor = maximum ? color : Palette.toContrast(color);
        progressPaint.setColor(textColor);
        percentText.setText(percent);
        percentText.setTextColor(textColor);

        // The color variable is reused for the track and the icon tint, which always match each
        // other and do not depend on the thresholds.
        color = (maximum ? ColorScheme.withAlphaFraction(Palette.colorNone, 0.382f) : Palette.chartColor);
        trackPaint.setColor(color);
        doneIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        // Exactly one of label and icon is visible; INVISIBLE rather than GONE keeps both measured
        // and laid out.
        percentText.setVisibility(isComplete() ? View.INVISIBLE : View.VISIBLE);
        doneIcon.setVisibility(isComplete() ? View.VISIBLE : View.INVISIBLE);

        // invalidate repaints the arc with the new sweep and paints, and requestLayout lets the
        // changed label text be measured again.
        invalidate();
        requestLayout();
    }

    private final Paint trackPaint = new Paint();
    private final Paint progressPaint = new Paint();
    private final RectF bounds = new RectF();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Inset by half the stroke width so the arc is not clipped.
        int inset = LayoutHelper.dpToPx[2] / 2;
        // For example, with a 6 px stroke and a 100 px square view, the arc box runs from 3 to 97
        // on both axes.
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A start of 360 is the same as 0 degrees, and with a 360 sweep the whole track circle is
        // drawn whatever the start.
        canvas.drawArc(bounds, 360, 360, false, trackPaint);
        if (!isComplete()) {
            // The arc starts at -90, the top of the circle. A positive sweep runs clockwise and
            // reversed negates it, so progress 90 ends at the right side normally and at the left
            // when reversed.
            canvas.drawArc(bounds, -90, (reversed ? -progress : progress), false, progressPaint);
        }
    }

    private final ImageView doneIcon;
    private final TextView percentText;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both children get the same half-width and half-height arguments, so they share one
        // anchor and overlap.
        LayoutHelper.layoutView(doneIcon, (r - l) / 2, (b - t) / 2, 192);
        LayoutHelper.layoutView(percentText, (r - l) / 2, (b - t) / 2, 192);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // The icon is forced to a square of half the smaller side, for example 60 px for a 200 by
        // 120 view, while the label is measured with the parent's own specs.
        int sizeSpec = MeasureSpec.makeMeasureSpec(Math.min(w, h) / 2, MeasureSpec.EXACTLY);
        measureChild(doneIcon, sizeSpec, sizeSpec);
        measureChild(percentText, widthMeasureSpec, heightMeasureSpec);
        // The view reports the spec sizes as given, whatever their mode.
        setMeasuredDimension(w, h);
    }
}
