/*
 * Draws a filled pill behind a single MoneyView that shows a balance and its currency. The
 * constructor builds the child and a fill paint, and setValues pushes new text into the child and
 * a new fill colour into the paint. onMeasure sizes the badge to the child plus the badge's
 * padding, onLayout centres the child, and onDraw paints a rounded rectangle whose corner radius
 * is half its height, so both ends are round. getBaseline applies the same vertical offset as
 * onLayout, so parents can line text up with the amount.
 */
package app.keypad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.ViewGroup;

import app.account.AppSettings;
import app.ui.LayoutHelper;

import org.bravidor.moneyiq.views.MoneyView;

public class BalanceBadgeView extends ViewGroup {
    private final MoneyView balanceView;
    private final Paint paint;

    public BalanceBadgeView(Context context, AppSettings.TextStyle balance, AppSettings.TextStyle currency, int padX, int padY) {
        super(context);
        // A ViewGroup skips onDraw by default, so without this the pill would never be painted.
        setWillNotDraw(false);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        balanceView = new MoneyView(context, balance, currency);
        // This padding sits inside the child and keeps the text away from the pill's edge; the
        // badge's own padding is the margin outside the pill.
        balanceView.setPadding(padX, padY, padX, padY);
        addView(balanceView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setValues(String balance, String currency, int color, int price_color) {
        balanceView.setText(price_color, balance, currency);

        paint.setColor(color);
        // Changing the paint colour alone does not trigger a redraw, so the pill is invalidated
        // here.
        invalidate();
    }

    @Override
    public int getBaseline() {
        // The child's baseline is moved into badge coordinates by adding the top padding, then
        // shifted by half of dpToPx[1], the same shift onLayout applies when it places the child.
        return balanceView.getBaseline() + getPaddingTop() - LayoutHelper.dpToPx[1] / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // A radius of half the inner height makes semicircular ends; for example, an inner height
        // of 40 px gives r = 20.
        float r = h / 2;
        canvas.drawRoundRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getPaddingTop() + h, r, r, paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int availableWidth = right - left - getPaddingLeft() - getPaddingRight();
        int availableHeight = bottom - top - getPaddingTop() - getPaddingBottom();
        // The centre of the padded area; for example, a width of 200 with 10 px padding on each
        // side gives 180 available and x = 10 + 90 = 100.
        int x = getPaddingLeft() + (availableWidth / 2);
        int y = getPaddingTop() + (availableHeight / 2);
        LayoutHelper.layoutView(balanceView, x, y - LayoutHelper.dpToPx[1] / 2, 192);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measureChild subtracts the badge's padding from the specs, and the width and height then
        // add the padding back around the child's size.
        measureChild(balanceView, widthMeasureSpec, heightMeasureSpec);
        int w = balanceView.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
        int h = balanceView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(w, h);
    }
}
