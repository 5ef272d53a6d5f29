/*
 * Drives the account editing screen from AccountManager's current edit. onViewCreated fills the
 * header, title and settings list from the edited account. It wires the FAB to an icon and colour
 * picker and the toolbar to close or apply, and only then registers for events. update then
 * redraws the header, revalidates the title or closes the activity. Back presses come through
 * allowsBackNavigation, which either asks about unsaved changes or discards the edit.
 */
package app.pages;

import app.account.AccountManager;
import app.account.AppSettings;
import app.account.RegularAccount;
import app.currency.picker.IconColorPicker;
import app.dialogs.DiscardAccountDialog;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;
import app.ui.TypefaceManager;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.StageRoutingActivity;
import org.bravidor.moneyiq.views.AppBarLayoutIQ;
import org.bravidor.moneyiq.views.app.accounts.AccountLayout;
import org.bravidor.moneyiq.views.toolbar.ToolBarIQ;
import org.bravidor.moneyiq.views.toolbar.ToolBarTitleEdit;

/**
 * Screen for the account held by AccountManager.getEditedAccount(): title, icon and the
 * AccountLayout list of its settings. It receives AppSettings.Event values as an Observer.
 */
public class AccountFragment extends Fragment implements Observer, StageRoutingActivity.BackInterceptor {

    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    // UI obj
    private AppBarLayoutIQ appBar;
    private FloatingActionButton fab;
    private ToolBarTitleEdit titleEdit;

    /**
     * Handles toolbar button clicks: 11 close, 13 done.
     */
    private class ToolbarListener implements ToolBarIQ.ToolBarDelegate {
        /**
         * Every button the toolbar type offers is shown.
         */
        @Override public boolean shouldShowButton(int id) { return true; }
        @Override public void onBalanceClick() { }

        @Override
        public void onClick(View v) {
            // Ids 11 and 12 both hand the activity a Back press; any other id is ignored.
            switch (v.getId()) {
                case 11:
                case 12: AccountFragment.this.getActivity().onBackPressed(); break;
                // A failed validation keeps the edit open and fires ACCOUNT_CANT_APPLY_CHANGES.
                case 13: AccountManager.performEdit(AccountManager.EditAction.APPLY); break;
            }
        }
    }

    /**
     * Requires an account under edit. The icon is recoloured to colorNone on the account's colour.
     */
    private void refreshHeader() {
        final RegularAccount edit = AccountManager.getEditedAccount();
        fab.setImageDrawable(ResourceCache.getDrawable(edit.getIconRes()));
        // SRC_IN keeps the icon's shape but paints all its visible pixels in colorNone, over a
        // background tinted with the account colour.
        fab.setColorFilter(AppSettings.Palette.colorNone, PorterDuff.Mode.SRC_IN);
        fab.setBackgroundTintList(ColorStateList.valueOf(edit.getIconColor()));
        appBar.set(AppSettings.Palette.headerTintAlt);
    }

    /**
     * If nothing is being edited, this returns before any field is assigned or the observer is
     * added.
     */
    @Override public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        final RegularAccount edit = AccountManager.getEditedAccount();
        if (edit == null) return;

        appBar = v.findViewById(R.id.appbar);
        titleEdit = v.findViewById(R.id.title);
        fab = v.findViewById(R.id.fab);
        ToolBarIQ toolBar = v.findViewById(R.id.toolbar);
        AccountLayout accountLayout = v.findViewById(R.id.account_prefs);

        fab.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
            @Override public void onDebouncedClick(View v1) {
                // Read again at tap time rather than captured, since the edit can end while the
                // screen is open; with no edit the tap does nothing.
                final RegularAccount account = AccountManager.getEditedAccount();
                if (account != null) {
                    // The picker opens on the account's current icon index and colour. The title
                    // it reports is ignored, and only the icon and colour go back to
                    // AccountManager.
                    PickerDialog.newInstance(IconColorPicker.PickerMode.ACCOUNT, null, account.getIconIndex(), account.getIconColor(),
                            (title, iconId, iconColor) -> AccountManager.setEditedIcon(iconId, iconColor)).show(AccountFragment.this.getActivity().getSupportFragmentManager(), null);
                }
            }
        });
        toolBar.setDelegate(new ToolbarListener());
        // A detached edit gets the ACCOUNT_NEW toolbar, and any other edit gets ACCOUNT_EDIT.
        toolBar.setType(AccountManager.isEditedDetached() ? ToolBarIQ.ToolBarType.ACCOUNT_NEW : ToolBarIQ.ToolBarType.ACCOUNT_EDIT, null, false);

        refreshHeader();

        titleEdit.setTitle(edit.getTitle(), true);
        // The settings list is bound to the same account object that the header reads.
        accountLayout.set(edit);
        // Registered last; onDestroyView removes it.
        TypefaceManager.addObserver(this);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_account, container, false);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        TypefaceManager.removeObserver(this);
    }

    // Observer implementation
    @Override public void update(Observable o, Object arg) {
        // The fields used below are set before this observer is registered, so they are non-null
        // here. Events other than the three handled are ignored.
        switch ((AppSettings.Event)arg) {
            case ACCOUNT_ICON: refreshHeader(); break;
            case ACCOUNT_CANT_APPLY_CHANGES: titleEdit.validate(); break;
            case ACCOUNT_EDIT_FINISHED:
                // The screen closes only if editing has really ended.
                if (!AccountManager.isEditing()) {
                    // Finishes the whole activity, not just this fragment.
                    getActivity().finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Changes are not dropped silently: with changes, DiscardAccountDialog asks and back is
     * consumed; without, the edit is discarded and back proceeds.
     */
    @Override public boolean allowsBackNavigation() {
        if (AccountManager.isEditChanged()) {
            new DiscardAccountDialog().show(getActivity().getSupportFragmentManager(), null);
            return true;
        }
        // A successful discard returns true, which becomes false here, so Back proceeds; a failed
        // discard keeps the screen.
        return !AccountManager.performEdit(AccountManager.EditAction.DISCARD);
    }
}
