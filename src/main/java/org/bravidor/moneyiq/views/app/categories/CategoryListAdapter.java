/*
 * Backs the settings list of the category held in CategoryRegistry's edit session.
 * computeTargetPosition rebuilds the rows from that category, and bindItemViewHolder fills each
 * row and wires its click to a picker, currency or delete dialog. onMenuClick offers actions on a
 * single subcategory, such as archive, merge and delete. The data of each row is a
 * CategorySection, a CategoryItemType or an Account2 subcategory, and the view type number decides
 * which one it is. Subcategory rows can be dragged within their block; onMoveItem mirrors each
 * step into BudgetCore, and onItemDragFinished saves the order and rebinds every row. All edits go
 * through CategoryRegistry's static calls, so the adapter keeps no fields of its own beyond what
 * the base item list holds.
 */
package org.bravidor.moneyiq.views.app.categories;

import app.account.AppSettings;
import app.account.Category;
import app.account.CategoryRegistry;
import app.account.Currency2;
import app.account.CurrencyUtils;
import app.account.BudgetCore;
import app.account.Account2;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.DeleteCategoryDialog;

import app.ui.AnimatedAdapter;
import app.ui.AppUtils;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;

import app.pages.CurrencyDialogFragment;
import app.pages.SelectionDialog;
import app.pages.PickerDialog;

import app.keypad.ListHeaderView;
import app.keypad.ListItemView;

import app.currency.picker.CategoryPickerView;
import app.currency.picker.CurrencyPicker;
import app.currency.picker.IconColorPicker;

import java.util.ArrayList;

import org.bravidor.moneyiq.R;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

// View types: 1 = section header, 2 = setting row, 3 = subcategory, 4 = action button.
public class CategoryListAdapter extends AnimatedAdapter implements DraggableItemAdapter, ListItemView.ListItemListener {

    // ── Enums ───────────────────────────────────────────────────────────────────

    private enum CategoryItemType { CURRENCY, ARCHIVE, DELETE, SUBCATEGORY_NEW }

    /**
     * Data of the header rows (view type 1); bindItemViewHolder maps each value to its title
     * string.
     */
    private enum CategorySection { GENERAL, SUBCATEGORIES }

    // ── Constructor ──────────────────────────────────────────────────────────────

    CategoryListAdapter() {
        // Stable ids let RecyclerView match rows across moves and rebinds, which drag reordering
        // and item animations depend on.
        setHasStableIds(true);
    }

    // ── ViewHolder ───────────────────────────────────────────────────────────────

    public static class CategoryViewHolder extends AbstractDraggableItemViewHolder {
        /**
         * Holds no references of its own; binding casts itemView to ListHeaderView or ListItemView
         * according to the view type.
         */
        public CategoryViewHolder(View itemView) { super(itemView); }
    }

    // ── ListItemListener / DraggableAdapter stubs ───────────────────────────────

    @Override public boolean isInputMode(ListItemView item) { return false; }

    /**
     * Rows here never enter input mode, since isInputMode returns false, so text changes are
     * ignored.
     */
    @Override public void onTextChanged2(ListItemView item, String text) {}

    /**
     * Nothing is prepared when a drag starts; the new order is saved only in onItemDragFinished.
     */
    @Override public void onItemDragStarted(int index) {}

    // ── onMenuClick ───────────────────────────────────────────────────────────────────

    @Override
    public void onMenuClick(ListItemView item, View view) {
        // The row's data is read as an Account2. The activity is captured now because the click
        // listener below needs it later to show dialogs.
        final Account2 node = (Account2) item.getData();
        final FragmentActivity activity = ViewStyles.unwrapFragmentActivity(view.getContext());

        final PopupMenu menu = new PopupMenu(view.getContext(), view);
        // Item ids: 1 transform, 2 merge, 3 archive or restore, 4 delete. While a new category is
        // being edited only delete is offered, and an archived subcategory gets restore and
        // delete.
        if (!CategoryRegistry.isEditingNew()) {
            if (node.isArchived()) {
                menu.getMenu().add(0, 3, 0, AppUtils.getStringOrNull(R.string.menu_restore));
            } else {
                menu.getMenu().add(0, 1, 0, AppUtils.getStringOrNull(R.string.category_transform_to_category));
                // Merging needs a sibling to merge into: when getChildren(parent, false) returns 1
                // node the item is hidden, and with 2 or more it is shown.
                if (CategoryRegistry.getChildren(node.getParent(), false).size() > 1) {
                    menu.getMenu().add(0, 2, 0, AppUtils.getStringOrNull(R.string.category_merge_with_subcategory));
                }
                menu.getMenu().add(0, 3, 0, AppUtils.getStringOrNull(R.string.menu_archive));
            }
        }
        menu.getMenu().add(0, 4, 0, AppUtils.getStringOrNull(R.string.menu_delete));
        menu.show();
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1: {
                        // Start, change, apply, then start again: the change is committed through
                        // the registry's edit session, and a new edit is then opened on the value
                        // the first startEdit returned. setEditParent(null) clears the parent
                        // before the apply.
                        final Account2 nodeCopy = CategoryRegistry.startEdit(
                                node, CategoryRegistry.EditSource.EDITOR, null);
                        CategoryRegistry.setEditParent(null);
                        CategoryRegistry.finishEdit(CategoryRegistry.EditAction.APPLY);
                        CategoryRegistry.startEdit(
                                nodeCopy, CategoryRegistry.EditSource.EDITOR, null);
                        return true;
                    }
                    case 2:
                        SelectionDialog
                                .newInstance(CategoryPickerView.TransferMode.MERGE_WITH_SUBCATEGORY, node,
                                        new CategoryMergeListener(activity))
                                .show(activity.getSupportFragmentManager(), null);
                        return true;
                    // Id 3 serves both restore and archive, and negating the current flag picks
                    // the right one: an archived node is unarchived and any other node is
                    // archived. The change is committed with the same start, change, apply,
                    // restart sequence as id 1.
                    case 3: {
                        final Account2 nodeCopy = CategoryRegistry.startEdit(
                                node, CategoryRegistry.EditSource.EDITOR, null);
                        CategoryRegistry.setArchived(!node.isArchived());
                        CategoryRegistry.finishEdit(CategoryRegistry.EditAction.APPLY);
                        CategoryRegistry.startEdit(
                                nodeCopy, CategoryRegistry.EditSource.EDITOR, null);
                        return true;
                    }
                    case 4:
                        DeleteCategoryDialog.newInstance(node).show(activity.getSupportFragmentManager(), null);
                        return true;
                }
                // Ids outside 1 to 4 are still reported as handled.
                return true;
            }
        });
    }

    // ── DraggableAdapter stubs ──────────────────────────────────────────────────

    @Override
    public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder viewHolder, int position) {
        // The range limits where the dragged row can land; getDropRange computes it.
        return getDropRange((CategoryViewHolder) viewHolder, position);
    }

    @Override
    public boolean onCheckCanStartDrag(RecyclerView.ViewHolder viewHolder,
                                  int x, int y, int pos) {
        return canDropItem((CategoryViewHolder) viewHolder, x, y, pos);
    }

    /**
     * Any drop point is accepted, so the only limits are those set by the draggable range.
     */
    @Override public boolean onCheckCanDrop(int x, int y) { return true; }

    // ── onSwitchChanged ──────────────────────────────────────────────────────────

    @Override
    public void onSwitchChanged(ListItemView item, boolean state) {
        // Only the ARCHIVE row carries a switch, and its new state is written straight into the
        // edit session.
        switch ((CategoryItemType) item.getType()) {
            case ARCHIVE:
                CategoryRegistry.setArchived(state);
                break;
            case CURRENCY:
            case DELETE:
            case SUBCATEGORY_NEW:
                // Not switches — no action needed here.
                break;
        }
    }

    // ── onBindViewHolder / onCreateViewHolder ───────────────────────────────────

    @Override
    protected boolean onBindItem(RecyclerView.ViewHolder viewHolder,
                                  int section) {
        return bindItemViewHolder((CategoryViewHolder) viewHolder, section);
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        switch (viewType) {
            case 1:
                v = new ListHeaderView(parent.getContext());
                v.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Only header rows get padding, taken from the dpToPx entries at 20 and 8; rows of
                // types 2 to 4 share ListItemView with no padding.
                v.setPadding(LayoutHelper.dpToPx[20], LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[20], LayoutHelper.dpToPx[8]);
                break;
            case 2:
            case 3:
            case 4:
                v = new ListItemView(parent.getContext());
                v.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
        }
        return new CategoryViewHolder(v);
    }

    // ── Drop range ──────────────────────────────────────────────────────────────

    public ItemDraggableRange getDropRange(CategoryViewHolder holder,
                                  int draggedPos) {
        // Walks back over every adjacent subcategory row (type 3), archived or not, to find the
        // first row of the block.
        int start = draggedPos;
        while (start - 1 >= 0 && getItemViewType(start - 1) == 3) {
            --start;
        }
        int end = draggedPos;
        // Walks forward but stops before the first archived subcategory. Example: with sub A at
        // row 3, sub B at 4, archived sub C at 5 and the add row at 6, a drag from 3 gives start 3
        // and end 4, so C's row is out of reach.
        while (end + 1 < getItemCount() && getItemViewType(end + 1) == 3) {
            Account2 item = (Account2) getItemData(end + 1);
            if (item.isArchived()) break;
            ++end;
        }
        return new ItemDraggableRange(start, end);
    }

    public boolean canDropItem(CategoryViewHolder holder,
                                final int fromPos,
                                final int toPos,
                                final int direction) {
        // Only an unarchived subcategory row passes. Headers, setting rows, action rows and
        // archived subcategories all return false, and only the second argument is read.
        if (getItemViewType(fromPos) != 3 || ((Account2) getItemData(fromPos)).isArchived()) {
            return false;
        }
        return true;
    }

    // ── Item count ─────────────────────────────────────────────────────────────

    public int getEntryCount() {
        return resetAndCount();
    }

    // ── computeTargetPosition ──────────────────────────────────────────────────

    @Override
    protected int computeTargetPosition(AnimatedAdapter.ItemList items) {
        // Rebuilds the whole row list from the category in the edit session, and adds no rows when
        // there is none. -1 is returned on both paths.
        final Category category = CategoryRegistry.getEditingCustom();
        if (category == null) return -1;
        items.addItemWithData(1, CategorySection.GENERAL);
        items.addItemWithData(2, CategoryItemType.CURRENCY);
        // The unknown category gets only the settings header and the currency row: no subcategory
        // section and no archive or delete rows.
        if (!category.isUnknown()) {
            items.addItemWithData(1, CategorySection.SUBCATEGORIES);
            // Children come first, then the matches that findItemsMatching returns for the
            // category's expense flag, all added as type 3 rows in that order.
            final ArrayList<Account2> subs = BudgetCore.getChildren(category);
            subs.addAll(BudgetCore.findItemsMatching((Boolean) category.isExpense(), null, true, category));
            for (Account2 n : subs) {
                items.addItemWithData(3, n);
            }
            // The add row uses view type 2, so the type-3 scans in getDropRange end at it.
            items.addItemWithData(2, CategoryItemType.SUBCATEGORY_NEW);
        }
        // Archive and delete rows are left out while a new category is being edited.
        if (!CategoryRegistry.isEditingNew() && !category.isUnknown()) {
            items.addItemWithData(4, CategoryItemType.ARCHIVE);
            items.addItemWithData(4, CategoryItemType.DELETE);
        }
        return -1;
    }

    // ── bindItemViewHolder ──────────────────────────────────────────────────────

    protected boolean bindItemViewHolder(CategoryViewHolder holder,
                                          int section) {
        // Returns false without binding anything when no category is being edited.
        final Category category = CategoryRegistry.getEditingCustom();
        if (category == null) return false;
        final int viewType = getItemViewType(section);
        switch (viewType) {
            case 1: {
                final ListHeaderView headerView = (ListHeaderView) holder.itemView;
                final CategorySection s = (CategorySection) getItemData(section);
                switch (s) {
                    case GENERAL:       headerView.set(ResourceCache.getString2(R.string.prefs_settings)); break;
                    case SUBCATEGORIES:  headerView.set(ResourceCache.getString2(R.string.category_subcategories)); break;
                }
                // Headers are disabled while the edited category is archived.
                headerView.setEnabled(!category.isArchived());
                break;
            }
            case 2:
            case 3:
            case 4: {
                final ListItemView itemView = (ListItemView) holder.itemView;
                // editable is the default enabled state for every row, and the cases below narrow
                // or override it.
                final boolean editable = !category.isArchived();

                int icon = 0;
                String name = null;
                String summary = null;
                boolean enabled = editable;
                Boolean status = null;
                CategoryItemType type = null;
                Account2 tn = null;
                int nameColor = 0;
                boolean forceCustom = false;

                switch (viewType) {
                    case 3: {
                        tn = (Account2) getItemData(section);
                        icon = tn.getIconRes();
                        name = tn.getTitle();
                        // A subcategory row is enabled only when both the category and the
                        // subcategory are unarchived. forceCustom is set for these rows alone.
                        enabled = editable && !tn.isArchived();
                        forceCustom = true;
                        break;
                    }
                    default: {
                        type = (CategoryItemType) getItemData(section);
                        switch (type) {
                            case CURRENCY: {
                                icon = R.drawable.toolbar_currency;
                                name = AppUtils.getStringOrNull(R.string.category_prefs_currency);
                                final Currency2 c = category.getCurrency();
                                summary = AppUtils.getStringFormatted(R.string.prefs_general_currency_default_value, CurrencyUtils.getLocalizedName(c), c.getSymbol());
                                // Currency can be changed only while a new category is being
                                // edited.
                                enabled = editable && CategoryRegistry.isEditingNew();
                                break;
                            }
                            case ARCHIVE: {
                                icon = R.drawable.toolbar_archive;
                                name = AppUtils.getStringOrNull(R.string.category_prefs_item_archive_category);
                                // status carries the switch state and stays null for every other
                                // row. This row and DELETE are enabled regardless of editable, so
                                // an archived category can still be unarchived or deleted.
                                status = category.isArchived();
                                enabled = true;
                                break;
                            }
                            case DELETE: {
                                icon = R.drawable.toolbar_delete;
                                name = AppUtils.getStringOrNull(R.string.category_btn_delete);
                                nameColor = AppSettings.Palette.overspentColor;
                                enabled = true;
                                break;
                            }
                            case SUBCATEGORY_NEW: {
                                icon = R.drawable.toolbar_new;
                                name = AppUtils.getStringOrNull(R.string.category_subcategories_add);
                                nameColor = AppSettings.Palette.accentPrimary;
                                break;
                            }
                        }
                        break;
                    }
                }

                // Java lambdas and anonymous classes capture only effectively final locals, hence
                // these copies.
                final int iconF = icon, colorF = nameColor;
                final String nameF = name, summaryF = summary;
                final Boolean enabledF = enabled;
                final CategoryItemType typeCopy = type;
                final Account2 tnCopy = tn;
                final ListItemView itemViewFinal = itemView;
                itemView.bind(this, type, tn, status, iconF, null, nameF, summaryF, null, 2, colorF, false, forceCustom, enabledF, editable);
                itemViewFinal.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        DialogFragment dialog;
                        // A null type marks a subcategory row. Its picker opens with the node's
                        // title, icon index and color, and the chosen name and icon index are
                        // written back through editCategoryFields.
                        if (typeCopy == null) {
                            dialog = PickerDialog.newInstance(
                                    IconColorPicker.PickerMode.SUBCATEGORY,
                                    tnCopy.getTitle(), tnCopy.getIconIndex(), tnCopy.getIconColor(),
                                    (result, iconIdx, colorIdx) -> {
                                        CategoryRegistry.editCategoryFields(tnCopy, result, iconIdx);
                                    });
                        } else {
                            switch (typeCopy) {
                                case CURRENCY:
                                    // category here is the one read at bind time, not re-read at
                                    // click time.
                                    dialog = CurrencyDialogFragment.newInstance(
                                            CurrencyPicker.Scope.CATEGORY,
                                            category.getCurrency(),
                                            CategoryRegistry::setEditAccount);
                                    break;
                                case SUBCATEGORY_NEW:
                                    // A new subcategory starts with an empty name and the parent's
                                    // icon and color. The callback reads the edit session again
                                    // when the picker returns, not the category read at bind time.
                                    dialog = PickerDialog.newInstance(
                                            IconColorPicker.PickerMode.SUBCATEGORY, "",
                                            category.getIconIndex(), category.getIconColor(),
                                            (result, iconIdx, colorIdx) -> {
                                                CategoryRegistry.copyWithName(CategoryRegistry.getEditingCustom(), result, iconIdx);
                                            });
                                    break;
                                case ARCHIVE:
                                    // Tapping the archive row flips its switch instead of opening
                                    // a dialog.
                                    itemViewFinal.toggleSwitch();
                                    return;
                                case DELETE:
                                    dialog = DeleteCategoryDialog.newInstance(category);
                                    break;
                                default:
                                    return;
                            }
                        }
                        // The activity is resolved from the row's context at click time, not at
                        // bind time.
                        dialog.show(
                                ViewStyles.unwrapFragmentActivity(itemViewFinal.getContext()).getSupportFragmentManager(),
                                null);
                    }
                });
                break;
            }
        }
        return true;
    }

    // ── onMoveItem ─────────────────────────────────────────────────────────────

    @Override
    public void onMoveItem(int from, int to) {
        if (from == to) return;
        // Both the moved node and the destination entry are read before moveItem rearranges the
        // list, so they refer to the positions as they were before the step.
        final Account2 movedNode = (Account2) getItemList().getItem(from).getData();
        // Moving down, the node goes before the entry after to; moving up, it goes before the
        // entry at to. Example: with subcategories at 3, 4 and 5, a move from 5 to 3 targets the
        // node at 3, and a move from 3 to 4 targets the entry that nextPosition(4) returns.
        AnimatedAdapter.ItemList.Entry dest = getItemList().getItem(
                (from <= to) ? getItemList().nextPosition(to) : to);
        // Only an entry whose getPosition() is 3 gives a target. Any other row, such as the add
        // row, gives null, and null is what BudgetCore.moveItemBefore receives.
        Account2 targetNode = (dest != null && dest.getPosition() == 3)
                ? (Account2) dest.getData()
                : null;
        // The adapter's list, BudgetCore and RecyclerView are updated in that order, each for the
        // same single step.
        getItemList().moveItem(from, to);
        BudgetCore.moveItemBefore(movedNode, targetNode);
        notifyItemMoved(from, to);
    }

    // ── DataChanged listener ────────────────────────────────────────────────────

    @Override
    public void onItemDragFinished(int tree, int node, boolean show) {
        // The order the drag left is saved before the full rebind. The arguments are not used.
        BudgetCore.saveOrder();
        // All rows rebind, so enabled states and click listeners match the new positions.
        notifyDataSetChanged();
    }
}
