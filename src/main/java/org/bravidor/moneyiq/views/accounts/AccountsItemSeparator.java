/*
 * Draws a thin horizontal divider between account list rows. setData stores the type and requests
 * a layout; ACCOUNT_ACCOUNT indents the divider by dp[72] on the left, and NONE draws it at full
 * width. The row's height is the divider's measured height.
 */
package org.bravidor.moneyiq.views.accounts;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.helpers.LayoutHelper;
import org.bravidor.moneyiq.helpers.ResourceHelper;

public class AccountsItemSeparator extends ViewGroup
{
    private ImageView divider;

    private Type type;

    public AccountsItemSeparator(Context ctx)
    {
        super(ctx);
        setBackgroundColor(Color.TRANSPARENT);

        divider = new ImageView(ctx);
        divider.setScaleType(ImageView.ScaleType.FIT_XY);
        divider.setImageDrawable(ResourceHelper.getDrawable(R.drawable.list_separator));
        addView(divider, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onLayout(boolean b, int l, int t, int r, int b1)
    {
        final int width = r - l;

        int dividerLeftMargin = 0;

        // setData must be called before the first layout; while type is still null, this switch
        // throws.
        switch(type)
        {
            case NONE:
            default:
                break;

            case ACCOUNT_ACCOUNT:
                dividerLeftMargin += LayoutHelper.dp[72];
                break;
        }

        LayoutHelper.layoutView(divider,
                dividerLeftMargin, 0,
                width - dividerLeftMargin, 0, 0);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        measureChild(divider, widthMeasureSpec, heightMeasureSpec);

        int sizeY = divider.getMeasuredHeight();
        // Despite its name, widthMode holds the spec's size, so the separator takes the offered
        // width in every measure mode.
        int widthMode = View.MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(widthMode, sizeY);
    }

    public void setData(Type type)
    {
        this.type = type;
        requestLayout();
    }

    public enum Type
    {
        NONE,
        ACCOUNT_ACCOUNT
    }
}
