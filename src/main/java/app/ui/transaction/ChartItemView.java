/*
 * Draws one chart entry as a circle behind a stack of centred text: a title, an amount, an
 * optional second amount, an icon and a percentage. bind stores the data and sets which children
 * are visible. onMeasure sizes the children, and onLayout picks one of three vertical arrangements
 * from those visibilities. onDraw paints the circle only while the icon is visible, using the
 * colour and progress that bind left in the fields.
 */
package app.ui.transaction;

import static app.ui.LayoutHelper.dpToPx;

import app.account.AppSettings;
import app.account.AppSettings.Palette;
import app.account.Currency2;
import app.ui.ColorScheme;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.bravidor.moneyiq.views.MoneyView;

public class ChartItemView extends ViewGroup {
    /**
     * Shared by every drawing step in onDraw. bind sets its colour, and each draw switches its
     * alpha and style before leaving it at full alpha and FILL.
     */
    private final Paint paint = new Paint();
    /**
     * progress is the pctTime fraction from bind and sets where the darker lower fill starts.
     * alphaIcon is only stored here and handed back by getAlphaIcon.
     */
    private float progress, alphaIcon;

    private TextView titleView;
    private TextView percentView;
    private TextView valueView;
    private ImageView iconView;
    private MoneyView balanceView;
    private MoneyView balanceView2;

    public ChartItemView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        setWillNotDraw(false);  // for onDraw to be called
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        titleView = new TextView(context);
        LayoutHelper.applyTextAppearanceSingleLineWithColor(titleView, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                AppSettings.TextStyle.LIST_TITLE1, Typeface.BOLD, TextUtils.TruncateAt.END, Palette.tertiaryDim);
        addView(titleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        valueView = new TextView(context);
        LayoutHelper.applyTextAppearanceSingleLineWithColor(valueView, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                AppSettings.TextStyle.LIST_VALUE2, Typeface.BOLD, TextUtils.TruncateAt.END, Palette.tertiaryDim);
        // valueView stays at alpha 0, so it is never seen. onLayout reads its visibility as the
        // flag that a second value was bound.
        valueView.setAlpha(0);  // hidden
        addView(valueView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        balanceView = new MoneyView(context, AppSettings.TextStyle.LIST_BALANCE0, AppSettings.TextStyle.LIST_BALANCE0_CURRENCY);
        addView(balanceView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        balanceView2 = new MoneyView(context, AppSettings.TextStyle.LIST_BALANCE2, AppSettings.TextStyle.LIST_BALANCE2_CURRENCY);
        balanceView2.setAlpha(0.5f);    // dimmed
        balanceView2.setPadding(dpToPx[8], 0, dpToPx[8], 0);
        addView(balanceView2, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        percentView = new TextView(getContext());
        LayoutHelper.applyTextAppearanceWithColor(percentView, Gravity.CENTER,
                AppSettings.TextStyle.CHART_PIE_PROGRESS, Palette.tertiaryDim);
        percentView.setSingleLine(true);
        percentView.setEllipsize(TextUtils.TruncateAt.END);
        addView(percentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(iconView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * An empty title hides only the title. An empty value2 hides the second row and switches
     * onLayout to the title-below-amount arrangement. A res of 0 hides the icon and the
     * percentage, which also stops onDraw from painting the circle. account is dereferenced on
     * every call.
     */
    public void bind(String title, int res, Currency2 account,
            String value, String value2, float pctAmount, float pctTime, int bgColor,
            int textTitle, int textColor, int textColor2, float alpha) {
        alphaIcon = alpha;
        progress = pctTime;
        paint.setColor(bgColor);
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(INVISIBLE);
        } else {
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);
            titleView.setTextColor(textTitle);
        }
        String currencySymbol = account.getSymbol();
        balanceView.setText(textColor, value, currencySymbol);

        if (TextUtils.isEmpty(value2)) {
            valueView.setVisibility(INVISIBLE);
            balanceView2.setVisibility(INVISIBLE);
        } else {
            valueView.setVisibility(VISIBLE);
            balanceView2.setVisibility(VISIBLE);
            // valueView gets the title text and title colour; balanceView2 is the row that shows
            // value2.
            valueView.setText(title);
            valueView.setTextColor(textTitle);
            balanceView2.setText(textColor2, value2, currencySymbol);
        }

        if (res == 0) {
            iconView.setVisibility(INVISIBLE);
            percentView.setVisibility(INVISIBLE);
        } else {
            iconView.setImageDrawable(ResourceCache.getDrawable(res));
            iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
            iconView.setVisibility(VISIBLE);

            // pctAmount is a fraction. For example, 0.1234 becomes 12.34, which the pattern prints
            // as "12.3%", and 0.5 prints as "50%" with no trailing decimal.
            String pct = new DecimalFormat("#.#").format(pctAmount * 100f) + "%";
            percentView.setText(pct);
            percentView.setTextColor(textColor);
            percentView.setVisibility(VISIBLE);
        }
    }

    public float getAlphaIcon() {
        return alphaIcon;
    }
    public int getMaximumWidth() {
        return balanceView.measureWidth(AppSettings.TextStyle.LIST_BALANCE0, AppSettings.TextStyle.LIST_BALANCE0_CURRENCY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (iconView.getVisibility() == VISIBLE) {
            // First pass paints the whole disc at alpha 127, inset 1dp. The radius comes from the
            // width alone, so on a view taller than wide the disc does not reach the top and
            // bottom.
            paint.setColor(ColorScheme.setAlpha(paint.getColor(), 127));
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - dpToPx[1], paint);
            paint.setColor(ColorScheme.setAlpha(paint.getColor(), 255));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPx[3] / 2);
            // The radius is half the width minus half the stroke width, so the outer edge of the
            // ring lands on the view's side edges.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() - dpToPx[3] / 2) / 2, paint);
            canvas.save();
            paint.setStyle(Paint.Style.FILL);
            // Only rows from progress × height down to the bottom get a second layer. For example,
            // with height 200 and progress 0.25, the clip starts at row 50 and the lower 150 rows
            // look darker. save/restore keeps this clip away from super.onDraw.
            canvas.clipRect(0, Math.round(getMeasuredHeight() * progress), getMeasuredWidth(), getMeasuredHeight());
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - dpToPx[1], paint);
            canvas.restore();
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int w = right - left;
        final int h = bottom - top;
        final boolean showValue = valueView.getVisibility() == VISIBLE;
        if (showValue) {
            if (titleView.getVisibility() == VISIBLE) {
                // Centres the title and amount pair on h/2, lifts it by half the second row, then
                // lowers it by 2dp. For example, with h 200, title 20, amount 30 and second row
                // 16, the title starts at 100 - 25 - 8 = 67, plus 2dp.
                int y = h / 2 - (titleView.getMeasuredHeight() + balanceView.getMeasuredHeight()) / 2 - (balanceView2.getMeasuredHeight() / 2) + dpToPx[2];
                LayoutHelper.layoutView(titleView, w / 2, y, 66);

                // Each following row starts at the bottom of the one just placed, so these calls
                // must stay in this order.
                y = titleView.getBottom() + dpToPx[2];
                LayoutHelper.layoutView(balanceView, w / 2, y, 66);

                y = balanceView.getBottom();
                LayoutHelper.layoutView(balanceView2, w / 2, y, 66);
            } else {
                int y = h / 2 - (balanceView2.getMeasuredHeight() + balanceView.getMeasuredHeight()) / 2 + dpToPx[4];
                LayoutHelper.layoutView(balanceView, w / 2, y, 66);

                y = balanceView.getBottom();
                LayoutHelper.layoutView(balanceView2, w / 2, y, 66);
            }
        } else {
            int y = h / 2 - (titleView.getMeasuredHeight() + balanceView.getMeasuredHeight()) / 2 - dpToPx[0];
            LayoutHelper.layoutView(balanceView, w / 2, y, 66);

            y = balanceView.getBottom();
            LayoutHelper.layoutView(titleView, w / 2, y, 66);
        }
        if (percentView.getVisibility() == VISIBLE) {
            // The percentage goes midway between the title's bottom and 8dp above the view bottom.
            // The icon then goes midway between 12dp from the top and the amount's top, so the
            // icon and percentage flank the text block.
            int y = (h - dpToPx[8] + titleView.getBottom()) / 2;
            LayoutHelper.layoutView(percentView, w / 2, y, 192);
            if (iconView.getVisibility() == VISIBLE) {
                y = (dpToPx[12] + balanceView.getTop()) / 2;
                LayoutHelper.layoutView(iconView, w / 2, y, 192);
            }
        } else if (iconView.getVisibility() == VISIBLE) {
            // Without a percentage, the icon takes the lower slot instead, midway between the
            // title's bottom and 12dp above the bottom.
            int y = (h - dpToPx[12] + titleView.getBottom()) / 2;
            LayoutHelper.layoutView(iconView, w / 2, y, 192);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int extraWidth = dpToPx[16];

        titleView.measure(MeasureSpec.makeMeasureSpec(w - extraWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
        valueView.measure(MeasureSpec.makeMeasureSpec(w - extraWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
        balanceView.measure(MeasureSpec.makeMeasureSpec(w - extraWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
        balanceView2.measure(MeasureSpec.makeMeasureSpec(w - extraWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
        if (percentView.getVisibility() == VISIBLE) {
            percentView.measure(widthMeasureSpec, heightMeasureSpec);
        }
        if (iconView.getVisibility() == VISIBLE) {
            int iconSize = dpToPx[28];
            iconView.measure(MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY));
        }

        // Resolve the width and height for the view itself
        w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

}
