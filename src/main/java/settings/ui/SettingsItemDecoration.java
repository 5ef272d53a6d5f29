/*
 * Adds vertical spacing to rows of the settings list, choosing it from each row's view type and
 * its neighbours' types. It also paints a backdrop behind premium and settings rows before the
 * rows themselves draw. getItemOffsets reads view types from the adapter, and onDraw reads them
 * from the layout manager. Both use SettingsAdapter's numbering: 1 header, 2 divider, 3 premium, 4
 * settings row.
 */
package settings.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.account.AppSettings;
import app.ui.AnimatedAdapter;
import app.ui.LayoutHelper;

import org.bravidor.moneyiq.views.settings.SettingsAdapter;

public class SettingsItemDecoration extends RecyclerView.ItemDecoration
{
    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state)
    {
        super.getItemOffsets(outRect, view, parent, state);

        // Requires the list's adapter to be a SettingsAdapter; any other adapter fails this
        // cast.
        final AnimatedAdapter adapter = (SettingsAdapter) parent.getAdapter();
        final RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        // A holder with no current adapter position reports -1 (RecyclerView.NO_POSITION) and
        // receives no extra offsets.
        final int position = holder == null ? -1 : holder.getAdapterPosition();
        if (position == -1 || adapter == null)
        {
            return;
        }

        final int itemCount = adapter.getItemCount();
        final int currentType = adapter.getItemViewType(position);
        switch (currentType)
        {
            case 1: {
                // A header gets 8dp on top unless it directly follows a settings row, which
                // already adds 8dp below itself. A header at position 0 always gets the 8dp.
                if (position == 0 || adapter.getItemViewType(position - 1) != 4)
                {
                    outRect.top += LayoutHelper.dpToPx[8];
                }
                break;
            }
            case 3:
            case 4: {
                // Premium and settings rows get 8dp above and 8dp below, so two adjacent settings
                // rows end up 16dp apart.
                outRect.top += LayoutHelper.dpToPx[8];
                outRect.bottom += LayoutHelper.dpToPx[8];
                break;
            }
            case 2: {
                // A divider adds 8dp below only when the next item is a header or the premium
                // button. A divider that is last, or is followed by a settings row, gets nothing,
                // because that row brings its own 8dp on top.
                if (position + 1 < itemCount)
                {
                    final int nextType = adapter.getItemViewType(position + 1);
                    switch (nextType)
                    {
                        case 1: {
                            outRect.bottom += LayoutHelper.dpToPx[8];
                            break;
                        }
                        case 3: {
                            outRect.bottom += LayoutHelper.dpToPx[8];
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state)
    {
        super.onDraw(c, parent, state);
        final RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager == null)
        {
            return;
        }

        // Walks the attached children from last to first. onDraw runs before the children are
        // drawn, so each backdrop sits underneath its row.
        int i = parent.getChildCount();
        while (--i >= 0)
        {
            final View child = parent.getChildAt(i);
            switch (layoutManager.getItemViewType(child))
            {
                case 3: {
                    final int cr = parent.getWidth();
                    // For the premium button the anchor is the decorated top. A settings row uses
                    // its vertical midpoint instead; for example, a decorated top of 100 and
                    // bottom of 172 gives 136.
                    final int cv = layoutManager.getDecoratedTop(child);
                    AppSettings.Palette.drawBackdrop(c, child, 0, cr, cv, 48);
                    break;
                }
                case 4: {
                    final int cr = parent.getWidth();
                    final int cv = (layoutManager.getDecoratedTop(child) + layoutManager.getDecoratedBottom(child)) / 2;
                    AppSettings.Palette.drawBackdrop(c, child, 0, cr, cv, 48);
                    break;
                }
            }
        }
    }
}
