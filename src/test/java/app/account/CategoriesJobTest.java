/*
 * Drives the main screen's Categories tab and the category editor activity through one long
 * scenario whose steps depend on each other. The categories made first are later spent in,
 * budgeted, reordered, renamed, merged and deleted. Lookups walk the view tree depth first and
 * skip views that are not on the pager's visible page, so a title on another tab is not found. The
 * editor is opened and closed against the main controller kept in a static field, so the helpers
 * that do this need the test to have set it. Native graphics mode lets the pie chart be drawn into
 * bitmaps and compared.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.transaction.PieChartLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.bravidor.moneyiq.ActivityApplicationIQ;
import org.bravidor.moneyiq.ActivityCategory;
import org.bravidor.moneyiq.AppHost;
import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.Screens;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

/** Categories, from the main screen's Categories tab and the category editor. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class CategoriesJobTest {
    /**
     * Set at the start of the test and read by create, edit and close; BudgetJobTest uses only
     * helpers that never touch it.
     */
    static ActivityController<ActivityApplicationIQ> main;

    /**
     * From the main screen: a category and a subcategory added in edit mode show on the page, take
     * expenses, are saved; rename, convert, merge and delete change the page; an empty name is
     * refused; the free tier's cap marks the create button.
     */
    @Test
    public void addEditMergeConvertDelete() throws Exception {
        main = AppHost.firstStart();
        ActivityApplicationIQ activity = main.get();
        View root = activity.getWindow().getDecorView();
        activity.findViewById(R.id.toolbar).findViewById(26).performClick(); // edit mode
        AppHost.idle();

        // A new expense category "Pets" with a subcategory "Vet".
        ActivityController<?> editor = create(root, "Pets");
        Screens.tap(AppHost.findByText(editor.get().getWindow().getDecorView(), "Add subcategory"));
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(picker, EditText.class).setText("Vet");
        picker.findViewById(13).performClick();
        AppHost.idle();
        done(editor);
        Category pets = null, vet = null;
        for (Account2 c : CategoryRegistry.getAllValues()) {
            if ("Pets".equals(c.getTitle())) pets = (Category) c;
            if ("Vet".equals(c.getTitle())) vet = (Category) c;
        }
        assertEquals(Category.CategoryType.EXPENSE, pets.getType());
        // Vet's parent id is Pets's id, so it was made as a subcategory of Pets.
        assertEquals(pets.getId(), vet.getIdParent());
        assertTrue(texts(root).contains("[Pets][$][ 0]"));

        // Expenses in both move the pie: its total and the slice's amount (the subcategory's counts in it).
        activity.onBackPressed();
        AppHost.idle();
        // The chart is drawn before and after the spending, and the two bitmaps must differ.
        Bitmap before = draw(byDesc(root, "Pie chart"));
        spend(pets, CalcEntry.Key.MATH_2, CalcEntry.Key.MATH_0);
        spend(vet, CalcEntry.Key.MATH_5);
        assertFalse(before.sameAs(draw(byDesc(root, "Pie chart"))));
        // 20 in Pets plus 5 in Vet: both the expense total and the parent's row show 25.
        assertTrue(texts(root).contains("[Expenses][$][ 25]"));
        assertTrue(texts(root).contains("[Pets][$][ 25]"));

        // A tap starts an expense in the category; a long press opens its sheet: History filters the list by it, Edit opens its editor, Budget sets its budget.
        Screens.tap(findText(root, "Pets"));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("[To category][Pets]"));
        // Cancelling the expense sheet must leave no transaction selected.
        ShadowDialog.getLatestDialog().cancel();
        AppHost.idle();
        assertNull(TransactionEditor.getSelected());
        Screens.tap(findText(sheet(root, "Pets"), "History"));
        // History switches to the transactions page with a filter on the category; the back press
        // after it must clear that filter.
        assertTrue(AppSettings.getCurrentPage() == AppSettings.Page.TRANSACTIONS && BudgetCore.hasTransactionFilter());
        activity.onBackPressed();
        AppHost.idle();
        assertFalse(BudgetCore.hasTransactionFilter());
        // The Categories tab is tapped again so its rows are on the page for the lookups that
        // follow.
        Screens.tap(AppHost.findByText(activity.findViewById(R.id.bottom_navigation_bar), "Categories"));
        Screens.tap(findText(sheet(root, "Pets"), "Edit"));
        // The Edit action is checked only by the activity it asks to start; that editor is never
        // opened.
        assertEquals(ActivityCategory.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The sheet is opened again for the Budget action.
        View sheet = sheet(root, "Pets");
        Screens.tap(findText(sheet, "Budget"));
        for (String key : new String[] {"Digit 3", "Digit 0", "Apply"}) Screens.tap(byDesc(sheet, key));
        assertTrue(texts(root).contains("[Pets][$][ 25][$][ 5]")); // 5 left of 30

        // Both and their expenses are in the snapshot the next start reads.
        BackupStore.LoadedData[] saved = new BackupStore.LoadedData[1];
        AppFlow.getDatabase().loadLatestBackup(BackupStore.BackupType.REGULAR, d -> saved[0] = d);
        StringBuilder read = new StringBuilder();
        // Each category is written as its title, plus "<" and the parent's id for a subcategory,
        // so Vet must appear as Vet<id of Pets.
        for (Category c : saved[0].categories) read.append(c.getTitle()).append(c.getIdParent() == null ? "" : "<" + c.getIdParent()).append(';');
        assertTrue(read.toString(), read.toString().contains("Pets;") && read.toString().contains("Vet<" + pets.getId()));
        // The two expenses, 20 and 5.
        assertEquals(2, saved[0].transactions.size());

        // The free tier's cap: the tenth expense category locks the create button.
        activity.findViewById(R.id.toolbar).findViewById(26).performClick();
        AppHost.idle();
        // The lock is hidden before the new category and shown after it, so Travel is the one that
        // reaches the cap.
        assertEquals(View.GONE, lockOf(byDesc(root, "New category")));
        done(create(root, "Travel"));
        assertTrue(PremiumGate.isFeatureBlocked(PremiumGate.Feature.CREATE_CATEGORY_EXPENSE, null));
        assertEquals(View.VISIBLE, lockOf(byDesc(root, "New category")));

        // Reorder by drag: Groceries dropped on Entertainment swap places, and the order is saved.
        View groceries = findText(root, "Groceries"), entertainment = findText(root, "Entertainment");
        while (!(groceries.getParent() instanceof PieChartLayout)) groceries = (View) groceries.getParent();
        groceries.performLongClick(); // starts the platform's drag with the page's hub as local state
        // The drag events must carry the same local state the page gave its drag. That object is
        // read from the layout's private dragListener field by reflection.
        Field hub = PieChartLayout.class.getDeclaredField("dragListener");
        hub.setAccessible(true);
        Object state = hub.get(groceries.getParent());
        // Started at Groceries, moved over Entertainment and ended there. Each event goes to the
        // window at its target's centre.
        drag(root, state, DragEvent.ACTION_DRAG_STARTED, groceries);
        drag(root, state, DragEvent.ACTION_DRAG_LOCATION, entertainment);
        drag(root, state, DragEvent.ACTION_DRAG_ENDED, entertainment);
        ArrayList<Account2> order = BudgetCore.getCategoryList(true, true, false);
        // Groceries and Entertainment traded the first and third places, and Restaurant stayed
        // between them.
        assertEquals("Entertainment Restaurant Groceries", order.get(0).getTitle() + " " + order.get(1).getTitle() + " " + order.get(2).getTitle());
        AppFlow.getDatabase().loadLatestBackup(BackupStore.BackupType.REGULAR, d -> saved[0] = d);
        // The saved orders give the new first and third categories the indexes 0 and 2.
        assertEquals("0 2", saved[0].orders.get(order.get(0).getId()) + " " + saved[0].orders.get(order.get(2).getId()));

        // Rename: back in the editor applies the new name.
        editor = edit(root, "Pets");
        find(editor.get().getWindow().getDecorView(), EditText.class).setText("Animals");
        // There is no explicit save: the back press applies the rename before the editor finishes.
        editor.get().onBackPressed();
        close(editor);
        assertTrue(texts(root).contains("[Animals][$][ 25]"));
        assertFalse(texts(root).contains("[Pets]"));

        // Convert: Gifts becomes a subcategory of Family.
        editor = edit(root, "Gifts");
        more(editor, R.string.category_transform_to_subcategory);
        Screens.tap(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Family"));
        // confirm fails unless exactly this message is shown.
        confirm("Make Gifts a subcategory of Family? Its subcategories None move too.");
        close(editor);
        assertFalse(texts(root).contains("[Gifts]"));
        assertTrue(CategoryRegistry.getChildren(byTitle("Family"), false).contains(byTitle("Gifts")));

        // Merge: Animals into Shopping, with Vet and the expenses.
        editor = edit(root, "Animals");
        more(editor, R.string.category_merge_with_category);
        Screens.tap(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Shopping"));
        confirm("Merge Animals into Shopping? The subcategories Vet and 2 transactions move to Shopping.");
        close(editor);
        assertFalse(texts(root).contains("[Animals]"));
        // Shopping shows the 25 that Animals and Vet held.
        assertTrue(texts(root).contains("[Shopping][$][ 25]"));

        // Delete: Restaurant leaves the page.
        editor = edit(root, "Restaurant");
        RecyclerView rows = find(editor.get().getWindow().getDecorView(), RecyclerView.class);
        // RecyclerView binds only the rows in view, so the list is scrolled to its last row before
        // the Delete category text is searched for.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        AppHost.idle();
        Screens.tap(AppHost.findByText(editor.get().getWindow().getDecorView(), "Delete category"));
        // Restaurant has no transactions in this test, so the count is 0.
        confirm("The category and its 0 transactions will be deleted.");
        close(editor);
        assertFalse(texts(root).contains("[Restaurant]"));
        assertNull(byTitle("Restaurant"));

        // An empty name: Done is refused with "Enter a name" and the editor stays; back drops the new category.
        Screens.tap(byDesc(root, "New category"));
        editor = Screens.open(main, Screens.next());
        editor.get().findViewById(R.id.toolbar).findViewById(13).performClick();
        AppHost.idle();
        // The editor is not finishing, so the refusal kept it open.
        assertFalse(editor.get().isFinishing());
        assertNotNull(AppHost.findByText(editor.get().getWindow().getDecorView(), "Enter a name"));
        editor.get().onBackPressed();
        close(editor);
        // Back drops the unsaved new category, and the registry leaves its editing state.
        assertFalse(CategoryRegistry.isEditing());
    }

    /** A drag event as the platform sends it to the window, at the view's centre. */
    static void drag(View root, Object state, int action, View at) {
        int[] p = new int[2];
        at.getLocationInWindow(p);
        // The coordinates are the target's centre in window coordinates. Idling lets the page
        // handle each event before the next one is sent.
        root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(state).setX(p[0] + at.getWidth() / 2f).setY(p[1] + at.getHeight() / 2f).build());
        AppHost.idle();
    }

    /** The sheet a long press on the category opens. */
    static View sheet(View root, String title) {
        View row = findText(root, title);
        while (!row.isLongClickable()) row = (View) row.getParent();
        row.performLongClick();
        AppHost.idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Taps the page's "New category" and names it in the editor. */
    static ActivityController<?> create(View root, String title) throws Exception {
        Screens.tap(byDesc(root, "New category"));
        ActivityController<?> editor = Screens.open(main, Screens.next());
        // The first shown EditText is taken to be the name field.
        find(editor.get().getWindow().getDecorView(), EditText.class).setText(title);
        return editor;
    }

    /** The editor's Done button, which closes it. */
    static void done(ActivityController<?> editor) {
        // After Done the editor must be finishing, which close asserts.
        editor.get().findViewById(R.id.toolbar).findViewById(13).performClick();
        AppHost.idle();
        close(editor);
    }

    /** Taps the category in edit mode, which opens its editor. */
    static ActivityController<?> edit(View root, String title) throws Exception {
        Screens.tap(findText(root, title));
        return Screens.open(main, Screens.next());
    }

    /** Picks the item of the editor's more menu (a popup window of its own). */
    static void more(ActivityController<?> editor, int title) {
        // The more menu is a popup with its own window, outside the activity's view tree, so every
        // root window is searched for the item's text.
        editor.get().findViewById(R.id.toolbar).findViewById(10).performClick();
        AppHost.idle();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View item = AppHost.findByText(windows.getRootView(name), editor.get().getString(title));
            if (item != null) {
                while (!(item.getParent() instanceof AbsListView)) item = (View) item.getParent();
                AbsListView list = (AbsListView) item.getParent();
                int position = list.getPositionForView(item);
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no menu item");
    }

    /** Checks the confirmation's message and confirms. */
    static void confirm(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The expected message doubles as the failure text, naming the confirmation that was
        // missing.
        assertNotNull(message, AppHost.findByText(dialog.getWindow().getDecorView(), message));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    static Account2 byTitle(String title) {
        // Returns the first category with the title, or null when there is none, which the delete
        // check relies on.
        for (Account2 c : CategoryRegistry.getAllValues()) if (title.equals(c.getTitle())) return c;
        return null;
    }

    /** The visibility of the lock badge beside a row's icon: the row's last child. */
    static int lockOf(View icon) {
        ViewGroup row = (ViewGroup) icon.getParent();
        return row.getChildAt(row.getChildCount() - 1).getVisibility();
    }

    static Bitmap draw(View view) {
        // The bitmap matches the view's current size; native graphics mode makes the drawing real,
        // so sameAs can tell two states apart.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void spend(Account2 category, CalcEntry.Key... keys) {
        // Starts an expense through TransactionEditor directly, without the UI. The keys enter the
        // amount, and Apply must succeed.
        TransactionEditor.createTransaction(Transaction.TransactionType.EXPENSE, null, category, 0L);
        for (CalcEntry.Key key : keys) TransactionEditor.getStateUpdater().onKey(key);
        assertTrue(TransactionEditor.finishEdit(TransactionEditor.EditAction.APPLY));
        AppHost.idle();
    }

    /** Starts the screen as the system does (see ScreensTest). */
    /** The screen has finished itself; the main screen comes back. */
    static void close(ActivityController<?> screen) {
        assertTrue(screen.get().isFinishing());
        Screens.close(screen, main);
    }

    /** Shown and on the pager's current page (the other pages lie beside the screen). */
    static boolean onPage(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // A view counts only if it is shown and overlaps the root's width horizontally; pager
        // pages lying beside the screen fall outside it.
        return view.isShown() && at[0] + view.getWidth() > 0 && at[0] < view.getRootView().getWidth();
    }

    static View findText(View view, String text) {
        if (!onPage(view)) return null;
        // The whole text must match exactly. The first depth-first hit wins, and the result is
        // null when nothing on the page matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { View f = findText(((ViewGroup) view).getChildAt(i), text); if (f != null) return f; }
        return null;
    }

    static View byDesc(View view, String desc) {
        if (!onPage(view)) return null;
        // String.valueOf turns a missing description into "null", which none of the searched
        // descriptions equals.
        if (desc.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { View f = byDesc(((ViewGroup) view).getChildAt(i), desc); if (f != null) return f; }
        return null;
    }

    static <T> T find(View view, Class<T> type) {
        // Unlike the other lookups, this one checks only isShown, not the position on the page.
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { T f = find(((ViewGroup) view).getChildAt(i), type); if (f != null) return f; }
        return null;
    }

    /** The texts shown on the current page, in order (amounts' no-break spaces as spaces). */
    static String texts(View view) {
        if (!onPage(view)) return "";
        if (view instanceof TextView) return "[" + ((TextView) view).getText().toString().replace('\u00a0', ' ') + "]";
        StringBuilder b = new StringBuilder();
        // Views that are not text add nothing themselves, only their children's texts in child
        // order.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) b.append(texts(((ViewGroup) view).getChildAt(i)));
        return b.toString();
    }
}
