/*
 * Adds 1dp of space below each list item of view type 1 and draws a backdrop along the bottom of
 * those items. The last item in the adapter gets no space, and the last attached child gets no
 * backdrop.
 */
package app.ui.transaction;

import static app.ui.LayoutHelper.dpToPx;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.account.AppSettings.Palette;
import app.keypad.IconGridAdapter;
import app.ui.AnimatedAdapter;

public class TransactionItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The adapter is cast to IconGridAdapter. A missing adapter, or a holder whose position is
        // -1, adds no offset.
        AnimatedAdapter adapter = (IconGridAdapter) parent.getAdapter();
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
        int pos = vh == null ? -1 : vh.getAdapterPosition();
        if (pos == -1 || adapter == null) return;
        int count = adapter.getItemCount();
        if (adapter.getItemViewType(pos) == 1) {
            // Extra spacing below items of type 1 unless they are last.
            if (pos + 1 < count) {
                outRect.bottom += dpToPx[1];
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        if (lm == null) return;
        int count = parent.getChildCount();
        // Only attached children are visited, so the last-child test uses the child count, not the
        // adapter count. A type-1 view that is last on screen gets no backdrop even when more
        // items follow it.
        for (int i = count - 1; i >= 0; i--) {
            View view = parent.getChildAt(i);
            if (lm.getItemViewType(view) == 1) {
                if (i + 1 < count) {
                    Palette.drawBackdrop(c, view, 0, parent.getWidth(), lm.getDecoratedBottom(view), Gravity.BOTTOM);
                }
            }
        }
    }
}
