package app.ui.filters;

import app.account.AppSettings;

import app.ui.TextStyler;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds dpToPx[6] gaps around date headers and scheduled rows. It also draws a backdrop under
 * transaction rows that are followed by a date header.
 */
public class ListSpacingDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View v, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, v, parent, state);

        RecyclerView.Adapter adapter = parent.getAdapter();
        int position = parent.i0(v);
        // With no adapter or no position, the view gets no extra offset.
        if ((adapter == null) || (position == RecyclerView.NO_POSITION)) {
            return;
        }

        int itemCount = adapter.H();
        int currentType = adapter.J(position);

        switch (currentType) {
            case 2:
                // The bottom gap goes on only when the next row is a date header, so the last row
                // gets none.
                if (position + 1 < itemCount &&
                        adapter.J(position + 1) == 3) { // Date header
                    outRect.bottom += TextStyler.dpToPx[6];
                }
                break;

            case 3:
                // A header at position 0 always gets the top gap. Later headers get it only after
                // type 1 or 2.
                if (position > 0) {
                    int previousType = adapter.J(position - 1);
                    if (previousType == 1 || previousType == 2) {
                        // Balance card/Transaction item -> add top padding
                        outRect.top += TextStyler.dpToPx[6];
                    }
                } else {
                    outRect.top += TextStyler.dpToPx[6];
                }
                break;

            case 4: // Scheduled
                // A scheduled row always gets a bottom gap, and gets a top gap only after a
                // transaction row.
                if (position > 0 && adapter.J(position - 1) == 2) {
                    outRect.top += TextStyler.dpToPx[6];
                }
                outRect.bottom += TextStyler.dpToPx[6];
                break;
        }
    }

    @Override
    public void i(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.i(c, parent, state);

        RecyclerView.Adapter adapter = parent.getAdapter();
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        if ((layoutManager == null) || (adapter == null)) return;

        int childCount = parent.getChildCount();
        int itemCount = adapter.H();

        // Walks the visible children from last to first.
        for (int i = childCount - 1; i >= 0; --i) {
            View view = parent.getChildAt(i);
            int position = layoutManager.n0(view);

            // Draws only when n0 gives 2 for the view and J gives 3 for the next adapter row. The
            // side insets are dpToPx[16] from each edge.
            if ((position == 2) && (parent.i0(view) + 1 < itemCount)) {
                int nextPosition = parent.i0(view) + 1;
                if ((nextPosition < itemCount) && (adapter.J(nextPosition) == 3)) {
                    AppSettings.Palette.drawBackdrop(
                            c,
                            view,
                            TextStyler.dpToPx[16],
                            parent.getWidth() - TextStyler.dpToPx[16],
                            layoutManager.d0(view),
                            Gravity.BOTTOM);
                }
            }
        }
    }
}
