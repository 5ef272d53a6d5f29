/*
 * Adds vertical spacing to AccountsAdapter rows, based on each row's view type and on the row that
 * follows it.
 */
package accounts.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.LayoutHelper;

import com.h6ah4i.android.widget.advrecyclerview.adapter.SimpleWrapperAdapter;

public class SpacingDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The RecyclerView's adapter must be a SimpleWrapperAdapter around an AccountsAdapter; any
        // other adapter makes these casts throw.
        AccountsAdapter adapter = (AccountsAdapter) ((SimpleWrapperAdapter) parent.getAdapter()).getWrappedAdapter();
        int pos = parent.getChildAdapterPosition(view);
        if (adapter != null && pos != RecyclerView.NO_POSITION) {
            final int itemCount = adapter.getItemCount();
            final boolean hasNextItem = pos + 1 < itemCount;
            switch (adapter.getItemViewType(pos)) {
                // Default header
                case 1:
                    // Only the very first header gets 4dp above it.
                    if (pos == 0) {
                        outRect.top += LayoutHelper.dpToPx[4];
                    }
                    break;

                // Account item
                case 2:
                    // An account row directly followed by a header gets 16dp below it, which
                    // separates the groups.
                    if (hasNextItem && adapter.getItemViewType(pos+1) == 1) {
                        outRect.bottom += LayoutHelper.dpToPx[16];
                    }
                    break;

                // Add item
                case 3:
                    // The add row gets 16dp above it, and 16dp below unless it is the last row.
                    outRect.top += LayoutHelper.dpToPx[16];
                    if (hasNextItem) outRect.bottom += LayoutHelper.dpToPx[16];
                    break;
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
    }

}
