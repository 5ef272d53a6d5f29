/*
 * Builds a row of tabs in a TabStrip from a PageChangeListener that supplies the count, titles,
 * descriptions, icons and current index. A tab whose icon id is 0 becomes a text tab. Any other
 * becomes an icon in a vertical LinearLayout. A click finds the tapped child's index and reports
 * it through onPageSelected. Selection is synced from getCurrent() whenever the view is attached.
 * All drag events are claimed without acting on them.
 */
package org.bravidor.moneyiq.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.bravidor.moneyiq.model.Settings;
import org.bravidor.moneyiq.utils.ColorResolver;
import org.bravidor.moneyiq.utils.ColorUtils;
import org.bravidor.moneyiq.utils.Dimens;
import org.bravidor.moneyiq.utils.ViewUtils;

public class ViewButtonsTabs extends FrameLayout {
    private final TabStrip tabs;
    private PageChangeListener pageChangeListener;
    private boolean distributeEvenly;
    /**
     * Index of the shadow style used for tab text and icons. It is read only while tabs are built,
     * so a change made through select() shows only on tabs built afterwards.
     */
    private int tintIndex;

    public ViewButtonsTabs(Context context) {
        this(context, null);
    }

    public ViewButtonsTabs(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewButtonsTabs(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        tabs = new TabStrip(context);
        addView(tabs, -1, -1);
    }

    private void buildTabs() {
        TabClickListener clickListener = new TabClickListener();
        int count = pageChangeListener.getCount();
        for (int i = 0; i < count; i++) {
            int iconResId = pageChangeListener.getIcon(i);
            View tab;
            // An icon id of 0 is the signal for a text tab.
            if (iconResId == 0) {
                TextView txt = createTab(getContext());
                tab = txt;
                txt.setOnClickListener(clickListener);
                txt.setText(pageChangeListener.getTitle(i));
                String desc = pageChangeListener.getDescription(i);
                if (desc != null) {
                    txt.setContentDescription(desc);
                }
            } else {
                LinearLayout holder = new LinearLayout(getContext());
                holder.setOrientation(LinearLayout.VERTICAL);
                holder.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                holder.setOnClickListener(clickListener);
                TypedValue outValue = new TypedValue();
                // Uses the theme's selectable item background as press feedback, the same as text
                // tabs.
                getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                holder.setBackgroundResource(outValue.resourceId);
                tab = holder;
                AppCompatImageView img = new AppCompatImageView(getContext());
                img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                img.setImageDrawable(ColorResolver.getDrawable(iconResId));
                img.setPadding(0, 0, 0, Dimens.sizes[TabStrip.BOTTOM_PADDING] / 2);
                // Icon is half of Dimens.sizes[48] wide, centered, and given weight 1 within its
                // holder. Its bottom padding is half of the strip's bottom padding.
                LinearLayout.LayoutParams imgLP = new LinearLayout.LayoutParams(Dimens.sizes[48] / 2, -2);
                imgLP.gravity = Gravity.CENTER;
                imgLP.weight = 1;
                img.setLayoutParams(imgLP);
                ColorUtils sh = ColorResolver.getShadow(tintIndex);
                ViewUtils.setShadow(img, sh.radius, sh.dx, sh.dy);
                holder.addView(img);
            }
            // Read only here, so setDistributeEvenly must be called before the listener is set.
            // Both branches give LinearLayout params, so the cast holds and every tab gets an
            // equal weight.
            if (distributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab.getLayoutParams();
                lp.weight = 1;
            }
            tabs.addView(tab);
            if (i == pageChangeListener.getCurrent()) {
                tab.setSelected(true);
            }
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabs.getChildCount();

        // Ignores an empty strip or an out-of-range index before moving the indicator.
        if ((tabStripChildCount == 0) || (tabIndex < 0) || (tabIndex >= tabStripChildCount)) {
            return;
        }

        View selectedChild = tabs.getChildAt(tabIndex);
        if (selectedChild != null) {
            selectedChild.getLeft();
            int extraOffset = tabIndex > 0 || positionOffset > 0 ? Dimens.sizes[24] : 0;
        }

        tabs.moveIndicator(tabIndex, positionOffset);
    }

    /**
     * Protected so a subclass can supply its own text tab. Tabs get sizes[16] horizontal padding,
     * one capitalized line, WRAP_CONTENT width and MATCH_PARENT height.
     */
    protected TextView createTab(Context context) {
        TextView v = new AppCompatTextView(context);
        v.setPadding(Dimens.sizes[16], 0, Dimens.sizes[16], 0);
        v.setMaxLines(1);
        v.setAllCaps(true);
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        v.setBackgroundResource(outValue.resourceId);
        ColorUtils sh = ColorResolver.getShadow(tintIndex);
        Dimens.styleText(v, 17, Settings.FontStyle.TOOLBAR_TABS, sh);
        v.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
        return v;
    }

    public void syncSelection() {
        // Does nothing until a listener is set. Otherwise only the child at the current index is
        // selected, or none if that index is out of range.
        if (pageChangeListener != null) {
            int current = pageChangeListener.getCurrent();
            scrollToTab(current, 0);
            for (int i = 0; i < tabs.getChildCount(); i++) {
                View v = tabs.getChildAt(i);
                v.setSelected(current == i);
            }
        }
    }

    public void select(int current, int tint) {
        tabs.selectTab(current);
        // Stored after the strip selection, so it applies only to tabs built later.
        tintIndex = tint;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    public interface PageChangeListener {
        void onPageSelected(int position);

        int getCount();

        String getTitle(int position);

        String getDescription(int position);

        /**
         * Returning 0 gives a text tab titled by getTitle. getDescription may return null to skip
         * the content description.
         */
        int getIcon(int position);

        int getCurrent();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        syncSelection();
    }

    private class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < tabs.getChildCount(); i++) {
                // Matches by identity, so the reported position is the tapped child's index in the
                // strip.
                if (v == tabs.getChildAt(i)) {
                    pageChangeListener.onPageSelected(i);
                }
            }
        }
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        // Claims every drag event, including the start, without acting on any of them.
        return true;
    }

    public void setOnPageChangeListener(PageChangeListener listener) {
        // Old tabs are removed first, so calling this again does not duplicate them. A null
        // listener leaves the strip empty.
        tabs.removeAllViews();
        pageChangeListener = listener;
        if (pageChangeListener != null) {
            buildTabs();
        }
    }

    public void setDistributeEvenly(boolean b) {
        distributeEvenly = b;
    }
}
