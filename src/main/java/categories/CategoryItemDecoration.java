package categories;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.account.AppSettings;
import app.ui.LayoutHelper;

/**
 * Spacing of the category editor list (CategoryListAdapter): view type 1 is a section header, 2 a
 * setting row, 3 a subcategory row and 4 an archive or delete row. Sections are set apart by 8dp
 * gaps, and a divider backdrop is drawn above each header but the first and above the archive and
 * delete rows. View types are read through the holder, so the drag-and-drop wrapper adapter around
 * CategoryListAdapter is fine.
 */
public class CategoryItemDecoration extends RecyclerView.ItemDecoration {

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);

		RecyclerView.Adapter adapter = parent.getAdapter();
		RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
		final int position = holder == null ? RecyclerView.NO_POSITION : holder.getAdapterPosition();
		if (position == RecyclerView.NO_POSITION || adapter == null) {
			return;
		}
		switch (holder.getItemViewType()) {
			// section header
			case 1: {
				outRect.top += LayoutHelper.dpToPx[8];
				break;
			}
			// setting and subcategory rows
			case 2:
			case 3: {
				// A row followed by a header or by the archive/delete rows gets 8dp below it; the
				// following row adds its own 8dp above, 16dp in all. The last row gets nothing.
				if (position + 1 < adapter.getItemCount()) {
					int nextType = adapter.getItemViewType(position + 1);
					if (nextType == 1 || nextType == 4) {
						outRect.bottom += LayoutHelper.dpToPx[8];
					}
				}
				break;
			}
			// archive/delete rows
			case 4: {
				outRect.top += LayoutHelper.dpToPx[8];
				outRect.bottom += LayoutHelper.dpToPx[8];
				break;
			}
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		super.onDraw(c, parent, state);

		RecyclerView.LayoutManager layout = parent.getLayoutManager();
		if (layout == null) {
			return;
		}
		for (int i = parent.getChildCount(); --i >= 0; ) {
			View view = parent.getChildAt(i);
			int type = layout.getItemViewType(view);
			// The header at the top of the visible list gets no backdrop.
			if ((type == 1 && i > 0) || type == 4) {
				AppSettings.Palette.drawBackdrop(c, view, 0, parent.getWidth(), layout.getDecoratedTop(view), Gravity.TOP);
			}
		}
	}
}
