/*
 * Shows a report title as a single centred text child, with up to two lines and an end ellipsis,
 * on a background colour set at construction. setData picks the text from the report Type: a fixed
 * string resource for most types, or the current period name for BUDGET. onMeasure sizes the view
 * to the child's height plus padding, and onLayout centres that child.
 */
package org.bravidor.moneyiq.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.data.DM;
import org.bravidor.moneyiq.data.IQOverview;
import org.bravidor.moneyiq.helpers.H;
import org.bravidor.moneyiq.helpers.LayoutHelper;

public class ReportHeaderView extends ViewGroup {

  private TextView titleView;
  private Type type;

  public ReportHeaderView(Context context) {
    this(context, null, 0);
  }

  public ReportHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setupViews(true);
  }

  /**
   * The readOnly argument does not affect what gets built; each constructor ends up here and
   * creates the title view once.
   */
  private void setupViews(boolean readOnly) {
    setBackgroundColor(DM.getColors().background);
    final Context context = getContext();
    titleView = new AppCompatTextView(context);
    LayoutHelper.setupText(titleView, Gravity.CENTER, DM.Font.CHART_BAR_BALANCE_CURRENCY, DM.getColors().titleText);
    titleView.setMaxLines(2);
    titleView.setEllipsize(TextUtils.TruncateAt.END);
    titleView.setPadding(LayoutHelper.dp[16], LayoutHelper.dp[12], LayoutHelper.dp[16], LayoutHelper.dp[12]);
    addView(titleView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // The centre is relative to the view's own bounds, not the parent's coordinates. For example,
    // l=0 and r=720 give centerX 360.
    int centerX = (r - l) / 2;
    int centerY = (b - t) / 2;
    LayoutHelper.layoutAt(titleView, centerX, centerY, 12);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The width is taken from the spec as is, while the height follows the measured text. A
    // two-line title is therefore taller than a one-line one.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    measureChild(titleView, widthMeasureSpec, heightMeasureSpec);
    int height = titleView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
    setMeasuredDimension(width, height);
  }

  public void setData(Type type) {
    this.type = type;
    String title = null;

    // This stays 0 for BUDGET and for any unlisted type. The fallback below then passes 0 when the
    // period name comes back empty.
    int defaultTitle = 0;

    switch(this.type) {
    case BALANCE: defaultTitle = R.string.toolbar_available; break;
    case EXPENSES: defaultTitle = R.string.toolbar_expenses; break;
    case BUDGET: title = IQOverview.getPeriodName(true, IQOverview.getPeriod()); break;
    case TOP_CATEGORIES : defaultTitle = R.string.report_expense_income_categories; break;
    default: break;
    }

    if (TextUtils.isEmpty(title)) {
      title = H.getString(defaultTitle);
    }

    titleView.setText(title);
  }

  public enum Type {
    BALANCE,
    TOP_CATEGORIES,
    BUDGET,
    EXPENSES
  }
}
