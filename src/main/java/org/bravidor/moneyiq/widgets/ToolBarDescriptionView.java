/*
 * Shows a balance line above a currency line, both centred horizontally, and hides either line
 * when its text is null or empty. setTexts only switches each child between VISIBLE and GONE.
 * onMeasure and onLayout both re-read those visibility flags. So the measured height and the
 * placement always match the texts last passed in.
 */
package org.bravidor.moneyiq.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import theme.Theme.ThemeTextStyle;
import ui.DimenHelper;
import ui.IconUtils;

import org.bravidor.moneyiq.R;

public class ToolBarDescriptionView extends ViewGroup {

  private TextView balanceView;
  private TextView currencyView;

  public ToolBarDescriptionView(Context context, AttributeSet attrs) {
    super(context, attrs);
    createViews(context);
  }

  private void createViews(Context context) {
    // Both children get the same padding entries and colour set; only gravity, text style and
    // maximum line count differ.
    final int d[] = DimenHelper.dimens;
    balanceView = new AppCompatTextView(context);
    balanceView.setPadding(d[16], d[8], d[16], d[8]);
    DimenHelper.setTextStyle(balanceView, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                             ThemeTextStyle.TOOLBAR_BALANCE, IconUtils.getColorSet(R.array.spinner_title));
    balanceView.setMaxLines(2);
    balanceView.setEllipsize(TextUtils.TruncateAt.END);
    addView(balanceView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    currencyView = new AppCompatTextView(context);
    currencyView.setPadding(d[16], d[8], d[16], d[8]);
    DimenHelper.setTextStyle(currencyView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                             ThemeTextStyle.TOOLBAR_BALANCE_CURRENCY, IconUtils.getColorSet(R.array.spinner_title));
    currencyView.setMaxLines(4);
    currencyView.setEllipsize(TextUtils.TruncateAt.END);
    addView(currencyView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
  }

  public void setTexts(String balance, String currency) {

    // TextUtils.isEmpty treats null and "" alike, and GONE makes onMeasure and onLayout leave that
    // child out entirely.
    if (TextUtils.isEmpty(balance)) {
      balanceView.setVisibility(GONE);
    } else {
      balanceView.setVisibility(VISIBLE);
      balanceView.setText(balance);
    }

    if (TextUtils.isEmpty(currency)) {
      currencyView.setVisibility(GONE);
    } else {
      currencyView.setVisibility(VISIBLE);
      currencyView.setText(currency);
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int width = r - l;
    int height = b - t;
    boolean hasBalance = balanceView.getVisibility() == VISIBLE;
    boolean hasCurrency = currencyView.getVisibility() == VISIBLE;
    // The last argument holds the anchor flags used by DimenHelper.layoutView
    if (hasBalance) {
      // With both lines shown, the balance sits at the top padding. Alone, it drops by half the
      // inner height: for height 100 and no padding, y = 50.
      DimenHelper.layoutView(balanceView, width / 2, getPaddingTop() + (!hasCurrency ? ((height - getPaddingBottom() - getPaddingTop()) / 2) : 0),
                             hasCurrency ? 4 : 12);
    }
    if (hasCurrency) {
      // The currency is anchored at the bottom edge minus bottom padding, at the horizontal
      // centre.
      DimenHelper.layoutView(currencyView, width / 2, height - getPaddingBottom(), 6);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    boolean hasBalance = balanceView.getVisibility() == VISIBLE;
    boolean hasCurrency = currencyView.getVisibility() == VISIBLE;

    int height = getPaddingTop() + getPaddingBottom();
    if (hasBalance) {
      // AT_MOST with the full width lets each text wrap inside this view; the parent's height spec
      // is passed through unchanged.
      measureChild(balanceView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), heightMeasureSpec);
      height += balanceView.getMeasuredHeight();
    }
    if (hasCurrency) {
      measureChild(currencyView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), heightMeasureSpec);
      height += currencyView.getMeasuredHeight();
    }

    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    // AT_MOST clamps only when the content is too tall (content 120, limit 100 gives 100). EXACTLY
    // always takes the given size, and UNSPECIFIED keeps the content height. Width is always the
    // spec size, whatever its mode.
    if ((heightMode == MeasureSpec.AT_MOST) ? (height > heightSize) : (heightMode == MeasureSpec.EXACTLY)) {
      height = heightSize;
    }

    setMeasuredDimension(width, height);
  }
}
