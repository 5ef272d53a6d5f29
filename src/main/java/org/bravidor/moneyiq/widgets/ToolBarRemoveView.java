/*
 * Acts as a drag-and-drop target showing two toolbar buttons, archive and delete. While a drag
 * moves over it, the button under the pointer is highlighted and the drag point is forwarded in
 * screen coordinates to an optional DragDropController. On drop, the button hit picks an action
 * for whichever item is selected: the selected account if there is one, otherwise the selected
 * budget. A confirmation dialog for that action is then shown. Hit testing uses only the
 * horizontal position.
 */
package org.bravidor.moneyiq.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.model.AccountUtils;
import org.bravidor.moneyiq.model.Budget;
import org.bravidor.moneyiq.model.Budget.BudgetAction;
import org.bravidor.moneyiq.model.Settings;
import org.bravidor.moneyiq.utils.AppContext;
import org.bravidor.moneyiq.utils.ColorResolver;
import org.bravidor.moneyiq.utils.ColorUtils;
import org.bravidor.moneyiq.utils.Dimens;
import org.bravidor.moneyiq.utils.ViewUtils;
import org.bravidor.moneyiq.views.account.AccountActionDialog;
import org.bravidor.moneyiq.views.account.BudgetActionDialog;
import org.bravidor.moneyiq.views.common.DragDropController;

public class ToolBarRemoveView extends ViewGroup {
    DragDropController dragDropController;
    /**
     * Reusable buffer for getLocationOnScreen, so no array is allocated on each drag move.
     */
    final int[] location = new int[2];
    ToolBarButton archiveButton;
    ToolBarButton deleteButton;

    @Override
    public boolean onDragEvent(DragEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Returning true here is what opts this view in to the rest of the drag's events.
                return true;
            case DragEvent.ACTION_DROP: {
                // Null when the drop falls outside both buttons' horizontal spans. The action then
                // keeps its DELETE default.
                ToolBarButton button = childAt(x, y);
                setHighlighted(null);
                // The account check comes first, so a selected account wins over a selected
                // budget.
                if (AccountUtils.getSelected() != null) {
                    AccountUtils.AccountAction action = AccountUtils.AccountAction.DELETE;
                    if (button == archiveButton) {
                        // Archive toggles. An archived item gets RESTORE, any other gets ARCHIVE.
                        action = AccountUtils.getSelected().isArchived() ? AccountUtils.AccountAction.RESTORE : AccountUtils.AccountAction.ARCHIVE;
                    } else if (button == deleteButton) {
                        action = AccountUtils.AccountAction.DELETE;
                    }
                    AccountActionDialog.create(AccountUtils.getSelected(), action).show(ViewUtils.getHost(getContext()).getFragmentManager(), null);
                } else if (Budget.getSelected() != null) {
                    BudgetAction action = BudgetAction.DELETE;
                    if (button == archiveButton) {
                        action = Budget.getSelected().isArchived() ? BudgetAction.RESTORE : BudgetAction.ARCHIVE;
                    } else if (button == deleteButton) {
                        action = BudgetAction.DELETE;
                    }
                    BudgetActionDialog.create(Budget.getSelected(), action).show(ViewUtils.getHost(getContext()).getFragmentManager(), null);
                }
                break;
            }
            case DragEvent.ACTION_DRAG_ENTERED:
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                if (dragDropController != null) {
                    // Without a controller, neither highlighting nor forwarding happens. The local
                    // point is shifted by this view's screen origin: a view at (0, 1800) with a
                    // drag at (120, 40) sends (120, 1840).
                    setHighlighted(childAt(x, y));
                    getLocationOnScreen(location);
                    x += location[0];
                    y += location[1];
                    dragDropController.moveTo(x, y);
                }
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                setHighlighted(null);
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                break;
        }
        return true;
    }

    private ToolBarButton childAt(int x, int y) {
        // Scans from the last child to the first, so the archive button, added second, is tested
        // first. Left edges are inclusive and right edges exclusive, and y is ignored.
        for (int i = getChildCount(); --i >= 0; ) {
            ToolBarButton child = (ToolBarButton) getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()) {
                return child;
            }
        }
        return null;
    }

    /**
     * Shows an icon above a one-line label. It is as wide as the wider of the two and as tall as
     * both plus a Dimens.sizes[0] gap.
     */
    class ToolBarButton extends ViewGroup {
        private TextView label;
        private ImageView icon;

        public ToolBarButton(Context context) {
            super(context);
            icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.CENTER);
            addView(icon, -2, -2);

            label = new AppCompatTextView(context);
            Dimens.styleText(label, 49, Settings.FontStyle.TOOLBAR_NAV, 9);
            label.setMaxLines(1);
            addView(label, -2, -2);
        }

        public void setContent(int iconResId, int labelResId, int color) {
            icon.setImageDrawable(ColorResolver.getDrawable(iconResId));
            label.setText(AppContext.getString(labelResId));
        }

        public void setHighlight(boolean highlighted) {
            // SRC_IN keeps the icon's shape and replaces its colors with the single tint chosen
            // here.
            int color = highlighted ? Settings.getTheme().primaryColor : getContentColor();
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            label.setTextColor(color);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int w = right - left;
            int centerX = w / 2;
            Dimens.place(icon, centerX, 0, 4);
            Dimens.place(label, centerX, bottom - top, 6);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            measureChild(icon, widthMeasureSpec, heightMeasureSpec);
            measureChild(label, widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(
                    Math.max(icon.getMeasuredWidth(), label.getMeasuredWidth()),
                    label.getMeasuredHeight() + Dimens.sizes[0] + icon.getMeasuredHeight()
            );
        }
    }

    private int getContentColor() {
        // Primary color at 75% opacity: 75 * 255 / 100 = 19125 / 100 = 191 in integer math.
        return ColorUtils.withAlpha(Settings.getTheme().primaryColor, 75 * 255 / 100);
    }

    private void initButtons(Context ctx) {
        deleteButton = new ToolBarButton(ctx);
        deleteButton.setContent(R.drawable.ic_delete, R.string.toolbar_delete, getContentColor());
        addView(deleteButton, -2, -2);

        archiveButton = new ToolBarButton(ctx);
        archiveButton.setContent(R.drawable.ic_archive, R.string.toolbar_archive, getContentColor());
        addView(archiveButton, -2, -2);

        // Applies the dimmed color to both new buttons, since setContent sets no tint.
        setHighlighted(null);
    }

    public ToolBarRemoveView(Context context) {
        super(context);
        initButtons(context);
    }

    public ToolBarRemoveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initButtons(context);
    }

    public ToolBarRemoveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initButtons(context);
    }

    private void setHighlighted(View view) {
        for (int i = getChildCount(); --i >= 0; ) {
            ToolBarButton child = (ToolBarButton) getChildAt(i);
            // Exactly the matching child is highlighted. Passing null, or a view that is not a
            // child, dims them all.
            child.setHighlight(child == view);
        }
    }

    public void updateArchiveButton() {
        // The && pairs bind before the ||, so either a selected archived account or a selected
        // archived budget counts.
        boolean archived = AccountUtils.getSelected() != null && AccountUtils.getSelected().isArchived()
                || Budget.getSelected() != null && Budget.getSelected().isArchived();
        if (archived) {
            archiveButton.setContent(R.drawable.ic_unarchive, R.string.toolbar_unarchive, Settings.getTheme().primaryColor);
        } else {
            archiveButton.setContent(R.drawable.ic_archive, R.string.toolbar_archive, Settings.getTheme().primaryColor);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Bottom edge minus Dimens.sizes[8], raised by half of any excess of the balance height
        // over sizes[8] plus the button height. With height 200, sizes[8] 16, balance 100 and
        // button 60: excess 24, half 12, y = 172.
        int y = bottom - top - Dimens.sizes[8] - Math.max(0, Dimens.sizes[ToolBarBalanceView.BALANCE_SIZE] - (Dimens.sizes[8] + deleteButton.getMeasuredHeight())) / 2;
        // Leftover width after two sizes[16] side margins and both buttons, split per child. With
        // width 400, margin 32 and buttons 80 and 90: (400 − 64 − 170) / 2 = 83 extra each.
        int offsets = (right - left - Dimens.sizes[16] * 2 - (archiveButton.getMeasuredWidth() + deleteButton.getMeasuredWidth())) / getChildCount();

        Dimens.place(archiveButton, Dimens.sizes[16], y, archiveButton.getMeasuredWidth() + offsets, 0, 2);
        // Starts at the left margin plus the archive button's current width, so the two sit side
        // by side.
        Dimens.place(deleteButton, Dimens.sizes[16] + archiveButton.getWidth(), y, deleteButton.getMeasuredWidth() + offsets, 0, 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fills whatever size the parent offers. Each button is measured against the full parent
        // specs.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        measureChild(deleteButton, widthMeasureSpec, heightMeasureSpec);
        measureChild(archiveButton, widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(width, height);

    }

    public void setDragDropController(DragDropController dragDropController) {
        this.dragDropController = dragDropController;
    }
}
