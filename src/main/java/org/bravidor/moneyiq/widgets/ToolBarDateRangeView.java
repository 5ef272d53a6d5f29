/*
 * Shows the current date period in a toolbar with a previous button, a period label and a next
 * button. It works on the budget period when the list kind is BUDGET and on the regular period
 * otherwise. The buttons move AppState's position by one, and the label opens the period dialog
 * outside budget mode. The click handlers only change AppState and do not redraw this view;
 * updateRange redraws the label and the arrow state from AppState.
 */
package org.bravidor.moneyiq.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import bc.AppState;
import bc.ListType;

import fc.DimenHelper;
import fc.Drawing;
import fc.IconUtils;
import fc.Strings;

import nc.CurrencyPicker;

import org.bravidor.moneyiq.ActivityMoneyIQ;
import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.views.transaction.PeriodDialog;

public class ToolBarDateRangeView extends LinearLayout {
    private ImageView leftButton;
    private ImageView rightButton;
    private CurrencyPicker rangeLabel;

    public ToolBarDateRangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Maps a period to its calendar icon. MONTH and YEAR use the length of the period at the
     * current regular position: a 29-day month gets the 29 icon, any length other than 28, 29 or
     * 31 gets the 30 icon, and a year gets the 366 icon only when it has exactly 366 days. Unknown
     * periods return 0.
     */
    public static int getRangeIcon(AppState.Period filterType) {
        int iconID;
        switch (filterType) {
            case DAY: iconID = R.drawable.ic_date_1; break;
            case WEEK: iconID = R.drawable.ic_date_7; break;
            case MONTH: {
                int daysCount = AppState.getDaysCount(AppState.Period.MONTH, AppState.getPosition());
                iconID = daysCount == 28 ?
                        R.drawable.ic_date_28 :
                        daysCount == 29 ?
                                R.drawable.ic_date_29 :
                                daysCount == 31 ?
                                        R.drawable.ic_date_31 :
                                        R.drawable.ic_date_30;
                break; }
            case YEAR: {
                iconID = AppState.getDaysCount(AppState.Period.YEAR, AppState.getPosition()) != 366 ? R.drawable.ic_date_365 : R.drawable.ic_date_366;
                break; }
            case ALL_TIME: iconID = R.drawable.ic_date_all; break;
            case CUSTOM_RANGE: iconID = R.drawable.ic_date_range; break;
            default: iconID = 0; break;
        }
        return iconID;
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);

        leftButton = new ImageView(context);
        leftButton.setScaleType(ImageView.ScaleType.CENTER);
        // In right-to-left layouts the icons swap so each arrow points along the reading
        // direction, while the left button still steps back and the right one still steps forward.
        leftButton.setImageDrawable(IconUtils.getDrawable(Strings.isRtl() ? R.drawable.ic_next : R.drawable.ic_prev));
        leftButton.setColorFilter(getContentColor(), PorterDuff.Mode.SRC_IN);
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps the budget position in budget lists and the regular position elsewhere,
                // one period back.
                if (ListType.getKind() == ListType.Kind.BUDGET) {
                    AppState.setBudgetPosition(AppState.getBudgetPosition() - 1, false);
                } else {
                    AppState.setPosition(AppState.getPosition() - 1, false);
                }
            }
        });

        TypedValue value = new TypedValue();
        // Resolves the theme's action-bar item background to a resource id so the button uses that
        // background.
        getContext().getTheme().resolveAttribute(R.attr.actionBarItemBackground, value, true);
        leftButton.setBackgroundResource(value.resourceId);

        // Fixed 56dp width with weight 0, so only the label stretches.
        LayoutParams param = new LayoutParams(DimenHelper.dp[56], LayoutParams.MATCH_PARENT);
        param.weight = 0f;
        addView(leftButton, param);

        rangeLabel = new CurrencyPicker(context);
        rangeLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the label are ignored in budget lists. Otherwise the theme is applied to
                // the main activity before the period dialog is shown.
                if (ListType.getKind() != ListType.Kind.BUDGET) {
                    ListType.getTheme().apply(ActivityMoneyIQ.getInstance());
                    PeriodDialog.newInstance().show(Drawing.getFragmentManager(getContext()), null);
                }
            }
        });
        // Zero width with weight 1 lets the label take all the space the two 56dp buttons leave.
        param = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        param.weight = 1f;
        addView(rangeLabel, param);

        rightButton = new ImageView(context);
        rightButton.setScaleType(ImageView.ScaleType.CENTER);
        rightButton.setImageDrawable(IconUtils.getDrawable(Strings.isRtl() ? R.drawable.ic_prev : R.drawable.ic_next));
        rightButton.setColorFilter(getContentColor(), PorterDuff.Mode.SRC_IN);
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the left button, one period forward.
                if (ListType.getKind() == ListType.Kind.BUDGET) {
                    AppState.setBudgetPosition(AppState.getBudgetPosition() + 1, false);
                } else {
                    AppState.setPosition(AppState.getPosition() + 1, false);
                }
            }
        });

        // A fresh TypedValue for the right button, resolved the same way as for the left one.
        value = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.actionBarItemBackground, value, true);
        rightButton.setBackgroundResource(value.resourceId);

        param = new LayoutParams(DimenHelper.dp[56], LayoutParams.MATCH_PARENT);
        param.weight = 0f;
        addView(rightButton, param);
    }

    private int getContentColor() {
        return ListType.getTheme().contentColor;
    }

    /**
     * Reads the period and position from the budget or regular state to match the list kind, then
     * sets the label's icon and its upper-cased title. ALL_TIME builds its title with its own
     * method.
     */
    public void updateRange(boolean animation) {
        boolean isBudget = ListType.getKind() == ListType.Kind.BUDGET;
        AppState.Period filterType = isBudget ? AppState.getBudgetPeriod() : AppState.getPeriod();
        int position = isBudget ? AppState.getBudgetPosition() : AppState.getPosition();

        int arrowID = getRangeIcon(filterType);
        rangeLabel.setRange(
                arrowID,
                (filterType == AppState.Period.ALL_TIME ?
                        AppState.getAllTimeTitle(position, isBudget) :
                        AppState.getPeriodTitle(filterType, AppState.getFirstDay(), position, false)).toUpperCase(),
                !isBudget,
                animation);

        // ALL_TIME has nothing to step through, so both arrows are disabled and drawn at half
        // opacity. Every other period enables them at full opacity.
        boolean shouldEnableButtons = filterType != AppState.Period.ALL_TIME;
        boolean shouldEnableNextButton = filterType != AppState.Period.ALL_TIME;
        leftButton.setAlpha(shouldEnableButtons ? 1f : .5f);
        leftButton.setEnabled(shouldEnableButtons);
        rightButton.setAlpha(!shouldEnableNextButton ? .5f : 1f);
        rightButton.setEnabled(shouldEnableNextButton);
    }
}
