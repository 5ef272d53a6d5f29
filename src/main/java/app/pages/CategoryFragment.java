/*
 * Edits whichever category CategoryRegistry is currently editing. onViewCreated reads it through
 * getEditingCustom(), then wires the icon button, the toolbar, the optional more-menu and the
 * title to it, and registers with TypefaceManager last. update reacts to AppSettings.Event values:
 * it redraws the header on icon changes, revalidates the title when changes can't be applied, and
 * closes the activity once editing has ended. Toolbar clicks and allowsBackNavigation end the edit
 * through CategoryRegistry.finishEdit with APPLY or DISCARD. The more-menu opens a selection
 * dialog whose onMove callback then shows a merge or convert dialog.
 */
package app.pages;

import app.account.AppSettings;
import app.account.Account;
import app.account.Category;
import app.account.CategoryRegistry;
import app.account.Account2;
import app.currency.picker.CategoryPickerView;
import app.currency.picker.IconColorPicker;
import app.dialogs.ConvertToSubcategoryDialog;
import app.dialogs.DiscardChangesDialog;
import app.dialogs.MergeCategoryDialog;
import app.ui.ResourceCache;
import app.ui.AppUtils;
import app.ui.LayoutHelper;
import app.ui.TypefaceManager;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.StageRoutingActivity;
import org.bravidor.moneyiq.views.AppBarLayoutIQ;
import org.bravidor.moneyiq.views.toolbar.ToolBarIQ;
import org.bravidor.moneyiq.views.toolbar.ToolBarTitleEdit;

/**
 * Screen for the category held by CategoryRegistry.getEditingCustom(). It receives
 * AppSettings.Event values as an Observer, and its back handling depends on whether the category
 * is new.
 */
public class CategoryFragment extends Fragment implements Observer, StageRoutingActivity.BackInterceptor {

    /**
     * Takes no arguments because the category is not passed in; onViewCreated reads it from
     * CategoryRegistry instead.
     */
    public static CategoryFragment newInstance() {
        return new CategoryFragment();
    }

    // UI obj
    private AppBarLayoutIQ appBar;
    /**
     * Shows the category's icon on its icon colour. A debounced click opens PickerDialog, but only
     * for a category that is not read-only.
     */
    private FloatingActionButton fab;

    private ToolBarTitleEdit titleEdit;
    /**
     * Stays null when the toolbar has no more button; onMoreClicked is attached only to an
     * existing button, so it never runs with a null menu.
     */
    private MoreMenu moreMenu;

    /**
     * Handles toolbar button clicks and visibility
     */
    private class ToolbarListener implements ToolBarIQ.ToolBarDelegate {
        /**
         * Every id other than 10 is shown unconditionally, so only the more button depends on the
         * edit state.
         */
        @Override public boolean shouldShowButton(int id) {
            // 10: "more" button, shown only while editing an editable category
            return id != 10
                || (CategoryRegistry.isEditing() && !CategoryRegistry.getEditingCustom().isReadOnly());
        }
        @Override public void onBalanceClick() { }

        @Override
        public void onClick(View v) {
            // Ids 11 and 12 both go through the activity's onBackPressed rather than ending the
            // edit directly.
            switch (v.getId()) {
                case 11:
                    // fall through
                case 12: CategoryFragment.this.getActivity().onBackPressed(); break;

                case 13:
                    // Id 13 applies only when the registry reports the edit as applicable;
                    // otherwise this handler does nothing further.
                    if (CategoryRegistry.canApplyEdit()) {
                        CategoryRegistry.finishEdit(CategoryRegistry.EditAction.APPLY);
                    }
                    break;
            }
        }
    }

    /**
     * Opens the more menu
     */
    private void onMoreClicked(View v) { moreMenu.show(); }

    /**
     * Popup with the category transform actions
     */
    private class MoreMenu extends PopupMenu implements PopupMenu.OnMenuItemClickListener {
         MoreMenu(Context context, View anchor) { super(context, anchor, Gravity.START); }
         /**
          * The menu is cleared and rebuilt on every show, so opening it repeatedly never
          * duplicates items; id 2 is added before id 1, so the subcategory action is listed first.
          */
         @Override public void show() {
            final Menu m = getMenu();
            m.clear();
            m.add(0, 2, 0, AppUtils.getStringOrNull(R.string.category_transform_to_subcategory));
            m.add(0, 1, 0, AppUtils.getStringOrNull(R.string.category_merge_with_category));
            super.show();
        }
        @Override public boolean onMenuItemClick(MenuItem item) {
            // Id 1 maps to MERGE_WITH_CATEGORY and id 2 to MOVE_TO_CATEGORY; any other id leaves
            // chosen null, and the method returns false without handling the item.
            CategoryPickerView.TransferMode chosen = null;
            switch (item.getItemId()) {
                case 1 : chosen = CategoryPickerView.TransferMode.MERGE_WITH_CATEGORY; break;
                case 2 : chosen = CategoryPickerView.TransferMode.MOVE_TO_CATEGORY; break;
                default: break;
            }
            if (chosen != null) {
                // Captured in a final local so the anonymous listener below can read it.
                final CategoryPickerView.TransferMode m = chosen;
                SelectionDialog.newInstance(m, CategoryRegistry.getEditingCustom(), new CategoryPickerView.SelectionListener() {
                    // The dialog is chosen from the captured m, not from the mode argument; the
                    // merge dialog takes both source and dest, while the convert dialog uses only
                    // dest.
                    @Override public void onMove(CategoryPickerView.TransferMode mode, Account2 source, Account2 dest) {
                        DialogFragment dlg;
                        switch (m) {
                            case MERGE_WITH_CATEGORY: dlg = new MergeCategoryDialog(source, dest, CategoryRegistry.getEditingCustom()); break;
                            case MOVE_TO_CATEGORY: dlg = new ConvertToSubcategoryDialog(dest, CategoryRegistry.getEditingCustom()); break;
                            default:
                                return;
                        }
                        dlg.show(CategoryFragment.this.getActivity().getSupportFragmentManager(), null);
                    }

                    // Only onMove has an effect in this screen; transfer and select-all callbacks
                    // are ignored.
                    @Override public void onTransfer(CategoryPickerView.TransferMode mode, Account2 source, Account dst) { }
                    @Override public void onSelectAll(CategoryPickerView.TransferMode mode, boolean checked) { }
                }).show(CategoryFragment.this.getActivity().getSupportFragmentManager(), null);
                return true;
            }
            return false;
        }
    }

    /**
     * Requires a category to be under edit, since the result of getEditingCustom() is dereferenced
     * without a check. onViewCreated only calls this after its null check. SRC_IN recolours the icon to
     * colorNone, and the background takes the category's icon colour.
     */
    private void refreshHeader() {
        final Account2 edit = CategoryRegistry.getEditingCustom();
        fab.setImageDrawable(ResourceCache.getDrawable(edit.getIconRes()));
        fab.setColorFilter(AppSettings.Palette.colorNone, PorterDuff.Mode.SRC_IN);
        fab.setBackgroundTintList(ColorStateList.valueOf(edit.getIconColor()));
        appBar.set(AppSettings.Palette.headerTintAlt);
    }

    @Override public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Returning here leaves every view field unassigned and skips the observer registration,
        // so no update call can reach the null fields.
        final Account2 edit = CategoryRegistry.getEditingCustom();
        if (edit == null) return;

        appBar = v.findViewById(R.id.appbar);

        titleEdit = v.findViewById(R.id.title);
        fab = v.findViewById(R.id.fab);
        ToolBarIQ toolBar = v.findViewById(R.id.toolbar);
        fab.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
            @Override public void onDebouncedClick(View v1) {
                // Re-read at click time rather than captured, so a click after the edit has ended
                // finds null and does nothing.
                final Category category = CategoryRegistry.getEditingCustom();
                if ((category != null) && !category.isReadOnly()) {
                    // The picker's title is ignored; only the chosen icon id and colour are handed
                    // to CategoryRegistry.setEditIcon.
                    PickerDialog.newInstance(IconColorPicker.PickerMode.CATEGORY, null, category.getIconId(), category.getIconColor(),
                            (title, iconId, iconColor) -> CategoryRegistry.setEditIcon(iconId, iconColor)).show(CategoryFragment.this.getActivity().getSupportFragmentManager(), null);
                }
            }
        });
        toolBar.setDelegate(new ToolbarListener());
        // A new category gets the CATEGORY_NEW toolbar and an existing one gets CATEGORY_EDIT.
        toolBar.setType(CategoryRegistry.isEditingNew() ? ToolBarIQ.ToolBarType.CATEGORY_NEW : ToolBarIQ.ToolBarType.CATEGORY_EDIT, null, false);

        // Setup "More" menu
        final View moreBtn = toolBar.getButtonMore();
        if (moreBtn != null) {
            moreMenu = new MoreMenu(getActivity(), moreBtn);
            // The popup listens to its own item clicks, and the drag-to-open listener lets a press
            // on the button be dragged onto an item and released to pick it.
            moreMenu.setOnMenuItemClickListener(moreMenu);
            moreBtn.setOnClickListener(this::onMoreClicked);
            moreBtn.setOnTouchListener(moreMenu.getDragToOpenListener());
        }

        refreshHeader();

        titleEdit.setTitle(edit.getTitle(), true);
        // Registered last, after every field update() touches has been assigned. onDestroyView removes it.
        TypefaceManager.addObserver(this);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_category, container, false);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Also runs when onViewCreated returned early, so removal can happen without a prior add.
        TypefaceManager.removeObserver(this);
    }

    // Observer implementation
    @Override public void update(Observable o, Object arg) {
        // arg must be an AppSettings.Event; an argument of any other type fails the cast.
        switch ((AppSettings.Event)arg) {
            case CATEGORY_ICON: refreshHeader(); break;
            case CATEGORY_CANT_APPLY_CHANGES: titleEdit.validate(); break;
            case CATEGORY_EDIT_FINISHED:
                // The activity is finished only when no edit remains active after the event, so it
                // stays open if another edit has already begun.
                if (!CategoryRegistry.isEditing()) {
                    getActivity().finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Example: an existing category is applied and false is returned. A new category with changes
     * shows DiscardChangesDialog and returns true. A new unchanged category is discarded, and the
     * method returns the negation of finishEdit's result.
     */
    @Override public boolean allowsBackNavigation() {
        if (!CategoryRegistry.isEditingNew()) {
            CategoryRegistry.finishEdit(CategoryRegistry.EditAction.APPLY);
            return false;
        }
        if (CategoryRegistry.isEditChanged()) {
            new DiscardChangesDialog().show(getActivity().getSupportFragmentManager(), null);
            return true;
        }
        return !CategoryRegistry.finishEdit(CategoryRegistry.EditAction.DISCARD);
    }
}
