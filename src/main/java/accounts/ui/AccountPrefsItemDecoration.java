package accounts.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.account.AppSettings;

import app.ui.LayoutHelper;

/**
 * Adds vertical gaps around section headers and archive/delete rows, and draws a backdrop above
 * them. Types are read from whatever adapter the list holds, a drag-and-drop wrapper included.
 */
public class AccountPrefsItemDecoration extends RecyclerView.ItemDecoration {

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);

		RecyclerView.Adapter adapter = parent.getAdapter();
		RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
		final int position = holder == null ? RecyclerView.NO_POSITION : holder.getAdapterPosition();
		// If the view has no holder or the adapter is missing, only the offsets from super remain.
		if (position != RecyclerView.NO_POSITION && adapter != null) {
			int item_count = adapter.getItemCount();
			int type = adapter.getItemViewType(position);
			switch (type) {
				// section header
				case 1: {
					outRect.top += LayoutHelper.dpToPx[8];
					break;
				}
				// editable and balance items
				case 3:
				case 2: {
					// The last row gets no extra bottom gap. The bounds check also avoids asking
					// for a type past the end.
					if (position + 1 < item_count) {
						int next_type = adapter.getItemViewType(position + 1);
						// An item followed by a header gets 8dp below it, and the header adds 8dp
						// above itself, giving 16dp in total. An archive/delete row that follows
						// gets the same 8 + 8.
						if (next_type == 1) {
							outRect.bottom += LayoutHelper.dpToPx[8];
						} else if (next_type == 4) {
							outRect.bottom += LayoutHelper.dpToPx[8];
						}
					}
					break;
				}
				// archive/delete items
				case 4: {
					outRect.top += LayoutHelper.dpToPx[8];
					outRect.bottom += LayoutHelper.dpToPx[8];
					break;
				}
			}
		}
	}

	@Override
	public void onDraw(Canvas outRect, RecyclerView parent, RecyclerView.State state) {
		super.onDraw(outRect, parent, state);

		RecyclerView.LayoutManager layout = parent.getLayoutManager();
		if (layout == null) { return; }

		// Draw a backdrop above archive/delete items and above every header except the first child.
		for (int i = parent.getChildCount(); --i >= 0; ) {
			View view = parent.getChildAt(i);
			int type = layout.getItemViewType(view);
			//noinspection SwitchStatementWithTooFewBranches
			switch (type) {
				case 4:
				case 1: {
					// The index counts attached children, not adapter positions. Whichever header
					// is at the top of the visible list gets no backdrop.
					if (type == 1 && i <= 0) { break; }
					AppSettings.Palette.drawBackdrop(outRect, view, 0, parent.getWidth(), layout.getDecoratedTop(view), Gravity.TOP);
					break;
				}
			}
		}
	}
}
