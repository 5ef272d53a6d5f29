/*
 * Helpers that let the job tests move between activities and dialogs in the order the system and
 * the user would. open and close run the pause, stop, restart and resume steps of both screens in
 * the right order around a Robolectric ActivityController. Finders walk the view tree depth first,
 * and shows scrolls the screen's first RecyclerView to bring rows into being. Every interaction
 * ends with AppHost.idle, so the main looper's posted work has run before the next assert.
 */
package org.bravidor.moneyiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Screens opened and closed as the system does, and rows and dialogs tapped as the user does, for the job tests. */
public final class Screens {
    private Screens() {
    }

    public static Intent next() {
        // Robolectric's queue of started intents: each call takes the oldest one not yet read, or
        // null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Opens the drawer from the toolbar's profile button, as the user does, and taps the row. The main screen
     * closes its drawer when it stops; that close ends on the frames drawn after the return, before the user taps.
     */
    public static Intent fromDrawer(Activity main, String row) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer is first allowed to finish closing, so the button's click opens it from a
        // settled state.
        drawFramesUntil(main, drawer, false);
        // The button is found by view id 27 inside the toolbar.
        main.findViewById(R.id.toolbar).findViewById(27).performClick();
        drawFramesUntil(main, drawer, true);
        click(main, row);
        return next();
    }

    /** Draws the screen's frames, as the device does, until the drawer has settled open or closed. */
    public static void drawFramesUntil(Activity main, DrawerLayout drawer, boolean open) {
        View root = main.getWindow().getDecorView();
        // A bitmap needs a size of at least 1×1, so the canvas stays valid even before the root
        // has been laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888));
        // At most 20 frames are drawn. Both open and visible must agree with the target, because
        // the drawer can report open while its slide is still moving.
        for (int frame = 0; frame < 20 && (drawer.isDrawerOpen(GravityCompat.START) != open || drawer.isDrawerVisible(GravityCompat.START) != open); frame++) {
            root.draw(canvas);
            AppHost.idle();
        }
        assertEquals("drawer open", open, drawer.isDrawerOpen(GravityCompat.START));
    }

    /** Starts the screen as the system does: the caller pauses, the screen is created, started and resumed, the caller stops. */
    public static ActivityController<? extends Activity> open(ActivityController<?> below, Intent intent) throws Exception {
        // The activity class comes from the intent's component name, so any explicit intent
        // captured by next can be opened.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        below.pause();
        // Setup runs with the main looper paused, so work posted during create, start and resume
        // waits until the caller below has stopped and idle runs it.
        shadowOf(Looper.getMainLooper()).runPaused(screen::setup);
        below.stop();
        AppHost.idle();
        return screen;
    }

    /** Goes back from the screen to the one below it. */
    public static void close(ActivityController<?> screen, ActivityController<?> below) {
        screen.pause();
        // The screen below restarts and resumes before the top screen stops, which is the system's
        // order for back.
        below.restart().resume();
        screen.stop().destroy();
        AppHost.idle();
    }

    /** The shown view with the text, scrolling the screen's list to it when needed. */
    public static View shows(View root, String text) {
        View view = AppHost.findByText(root, text);
        RecyclerView list = find(root, RecyclerView.class);
        // Only the first RecyclerView under root is scrolled, one position at a time, until the
        // text shows or the items run out; the assert then fails with the text in its message.
        for (int i = 0; view == null && list != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppHost.idle();
            view = AppHost.findByText(root, text);
        }
        assertNotNull("shows " + text, view);
        return view;
    }

    /** Whether a shown text holds the part. */
    public static boolean showsContaining(View view, String part) {
        // isShown also requires every ancestor to be visible, so text inside hidden containers
        // does not count.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(part)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsContaining(((ViewGroup) view).getChildAt(i), part)) {
                return true;
            }
        }
        return false;
    }

    public static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /** Taps the clickable view, or the list's row, that holds the shown text. */
    public static void click(View root, String text) {
        View view = shows(root, text);
        // The climb stops at a clickable view or at a ListView row. Such rows are usually not
        // clickable themselves, so they are clicked through the list with their position and id
        // instead.
        while (!view.isClickable() && !(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof ListView) {
            ListView list = (ListView) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
            AppHost.idle();
        } else {
            tap(view);
        }
    }

    /** Taps the view, or the clickable view that holds it, as the user does, and lets the main thread run. */
    public static void tap(View view) {
        // The loop assumes some ancestor is clickable; the first clickable view up the tree gets
        // the click.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppHost.idle();
    }

    /** Taps the row in the dialog shown last and returns the dialog shown after it (a transaction's sheet). */
    public static Dialog pick(String row) {
        AppHost.idle();
        // Idling first lets a dialog shown by earlier posted work become the latest one before the
        // row is searched.
        tap(AppHost.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), row));
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the sheet's keys, found by their descriptions. */
    public static void keys(Dialog sheet, String... keys) {
        for (String description : keys) {
            byDescription(sheet.getWindow().getDecorView(), description).performClick();
            AppHost.idle();
        }
    }

    public static View byDescription(View view, String description) {
        // Matches the content description on the view itself first, then searches children depth
        // first and returns the first match.
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byDescription(((ViewGroup) view).getChildAt(i), description);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The dialog shown last, its window's views. */
    public static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one has been dismissed.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    public static <T> T find(View view, Class<T> type) {
        // Depth first and pre-order: the view itself, then each child's subtree in child order.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
