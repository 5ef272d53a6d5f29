/*
 * Adds vertical gaps between rows of a RecyclerView and draws a backdrop, choosing both purely
 * from the integer view types of a row and its neighbours. getItemOffsets adds
 * LayoutHelper.dpToPx[6] above or below rows of types 2, 3 and 4, depending on the adjacent type.
 * onDraw paints AppSettings.Palette.drawBackdrop under each attached type-2 row whose next adapter
 * row is type 3. Both methods return early without an adapter, and the offsets use += so they
 * stack on what super set.
 */
package app.ui.filters;

import app.account.AppSettings;

import app.ui.LayoutHelper;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ListSpacingDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View v, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, v, parent, state);

        RecyclerView.Adapter adapter = parent.getAdapter();
        int position = parent.getChildAdapterPosition(v);
        // Views without an adapter position report NO_POSITION and keep only the offsets set by
        // super.
        if ((adapter == null) || (position == RecyclerView.NO_POSITION)) {
            return;
        }

        int itemCount = adapter.getItemCount();
        int currentType = adapter.getItemViewType(position);

        switch (currentType) {
            case 2:
                // The last row never gets this gap, because position + 1 then reaches itemCount.
                if (position + 1 < itemCount &&
                        adapter.getItemViewType(position + 1) == 3) { // Date header
                    outRect.bottom += LayoutHelper.dpToPx[6];
                }
                break;

            case 3:
                // A type-3 row at position 0 always gets the top gap; later ones get it only when
                // the row above is type 1 or 2. Example: with types [1, 3, 2], the row at position
                // 1 gets a top gap of dpToPx[6].
                if (position > 0) {
                    int previousType = adapter.getItemViewType(position - 1);
                    if (previousType == 1 || previousType == 2) {
                        // Balance card/Transaction item -> add top padding
                        outRect.top += LayoutHelper.dpToPx[6];
                    }
                } else {
                    outRect.top += LayoutHelper.dpToPx[6];
                }
                break;

            case 4: // Scheduled
                // A type-4 row always gets the bottom gap, and also a top gap when it follows a
                // type-2 row.
                if (position > 0 && adapter.getItemViewType(position - 1) == 2) {
                    outRect.top += LayoutHelper.dpToPx[6];
                }
                outRect.bottom += LayoutHelper.dpToPx[6];
                break;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        RecyclerView.Adapter adapter = parent.getAdapter();
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        if ((layoutManager == null) || (adapter == null)) return;

        int childCount = parent.getChildCount();
        int itemCount = adapter.getItemCount();

        // Walks the attached children from last to first. A child's own type comes from the layout
        // manager, while the type of the row after it comes from the adapter.
        for (int i = childCount - 1; i >= 0; --i) {
            View view = parent.getChildAt(i);
            int position = layoutManager.getItemViewType(view);

            // Draws only when getItemViewType gives 2 for the view and 3 for the next adapter row. The
            // side insets are dpToPx[16] from each edge.
            if ((position == 2) && (parent.getChildAdapterPosition(view) + 1 < itemCount)) {
                int nextPosition = parent.getChildAdapterPosition(view) + 1;
                if ((nextPosition < itemCount) && (adapter.getItemViewType(nextPosition) == 3)) {
                    // The backdrop is inset dpToPx[16] from each side and anchored at the
                    // decorated bottom, which already includes the bottom gap that getItemOffsets
                    // added.
                    AppSettings.Palette.drawBackdrop(
                            c,
                            view,
                            LayoutHelper.dpToPx[16],
                            parent.getWidth() - LayoutHelper.dpToPx[16],
                            layoutManager.getDecoratedBottom(view),
                            Gravity.BOTTOM);
                }
            }
        }
    }
}
