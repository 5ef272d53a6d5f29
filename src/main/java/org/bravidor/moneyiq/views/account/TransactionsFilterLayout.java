/*
 * Fills its whole area with a vertical RecyclerView, driven by a TransactionsAdapter, and adds a
 * separator decoration. setFilter hands the filter to the adapter. While the view is attached to a
 * window an observer is registered, and a TRANSACTIONS_FILTER_CHANGED event makes the adapter
 * refresh the list. Measure and layout give the list the full size offered.
 */
package org.bravidor.moneyiq.views.account;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.R;

////////////////////////////////////////////////////////////////////////////////////////////////
// Filtering main class
////////////////////////////////////////////////////////////////////////////////////////////////

public class TransactionsFilterLayout extends FrameLayout {

    public TransactionsFilterLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setupList();
    }


    /**
     * Created with the view and shared by setupList, setFilter and the observer.
     */
    private TransactionsAdapter adapter = new TransactionsAdapter();
    private RecyclerView list;
    private FilterChangeObserver observer = new FilterChangeObserver();

    private void applyPrimaryTint() {
        // Tints the list with palette_primary; it runs once, at the end of setupList.
        utils.Drawing.tint(list, utils.IconUtils.getColor(R.color.palette_primary));
    }

    private void setupList() {
        list = new RecyclerView(getContext());
        list.setBackgroundColor(model.ListType.getTheme().backgroundColor);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        list.setLayoutManager(manager);
        list.setAdapter(adapter);
        list.i(new FilterSeparatorDecoration());
        addView(list, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        applyPrimaryTint();
    }

    public void setFilter(final model.TransactionFilter filter) {
        adapter.setFilter(filter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered in onAttachedToWindow and removed in onDetachedFromWindow, so events reach it
        // only while the view is attached.
        utils.Observers.add(observer);
    }

    @Override
    protected void onDetachedFromWindow() {
        utils.Observers.remove(observer);
        super.onDetachedFromWindow();
    }

    private class FilterChangeObserver implements Observer {

        @Override
        public void update(final Observable observable, final Object o) {
            // Every notification argument is cast to a ListType.Event; only
            // TRANSACTIONS_FILTER_CHANGED leads to any work.
            final model.ListType.Event event = (model.ListType.Event) o;
            switch (event) {
                case TRANSACTIONS_FILTER_CHANGED:
                    adapter.refresh(list);
                    break;
            }
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, int t, final int r, int b) {
        list.layout(0, 0, r - l, b - t);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Takes the spec sizes whatever their mode and passes the same specs to the list.
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);
        measureChild(list, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // List separators
    ////////////////////////////////////////////////////////////////////////////////////////////

    private static class FilterSeparatorDecoration extends RecyclerView.ItemDecoration {

        /**
         * One drawable serves every row, so drawDivider resets its alpha after each use.
         */
        private Drawable divider = utils.IconUtils.getDrawable(R.drawable.list_separator);

        FilterSeparatorDecoration() {}

        private void drawDivider(final Canvas canvas, final View child, final Drawable drawable,
                                 final int left, final int right, final int top, final int bottom) {
            // The divider follows the child's fade and vertical translation: alpha 0.5 gives
            // round(127.5) = 128, and a fully transparent child draws nothing.
            final int alpha = Math.round(child.getAlpha() * 0x0FF);
            if (alpha != 0) {
                drawable.setAlpha(alpha);
                drawable.setBounds(left, Math.round(top + child.getTranslationY()), right,
                        Math.round(bottom + child.getTranslationY()));
                drawable.draw(canvas);
                drawable.setAlpha(0x0FF);
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, final View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            final RecyclerView.Adapter adapter = parent.getAdapter();
            final int holderPosition = parent.e0(view);
            // A row whose position is NO_POSITION gets no offset.
            if (holderPosition == RecyclerView.NO_POSITION)
                return;
            // The last item gets an extra DimenHelper.dp[96] above it and no divider gap.
            if (holderPosition == adapter.getItemCount() - 1) {
                outRect.top += utils.DimenHelper.dp[96];
                return;
            }
            // Any other row gets a gap the height of the divider above it, but only past position
            // 0 and only for view type 1.
            if (holderPosition <= 0 || adapter.getItemViewType(holderPosition) != 1)
                return;
            outRect.top += divider.getIntrinsicHeight();
        }

        @Override
        public void i(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.i(c, parent, state);
            final RecyclerView.Adapter adapter = parent.getAdapter();
            // Walks the children from last to first and paints a divider into the gap above each
            // type-1 row past position 0, from the row's top minus the divider height to the row's
            // top.
            for (int i = parent.getChildCount(); --i >= 0; ) {
                final View child = parent.getChildAt(i);
                final int holderPosition = parent.e0(child);
                if (holderPosition == RecyclerView.NO_POSITION)
                    continue;
                final int type = adapter.getItemViewType(holderPosition);
                if (holderPosition > 0 && type == 1) {
                    final int top = child.getTop();
                    final int bottom = top;
                    drawDivider(c, child, divider,
                            child.getLeft(), child.getRight(),
                            top - divider.getIntrinsicHeight(), bottom);
                }
            }
        }
    }
}
