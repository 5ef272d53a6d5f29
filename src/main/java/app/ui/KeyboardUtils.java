/*
 * Keyboard and focus helpers for activities, dialogs and EditTexts. The touch handlers pass
 * ACTION_UP events to clearFocusOnOutsideTouch, which drops focus from a focused EditText when the
 * touch lands outside it and can also hide the keyboard. setOnDoneListener routes editor actions
 * through handleEditorAction, and focusAndShowKeyboard requests focus and then shows the keyboard
 * half a second later. Keyboard calls use the InputMethodManager from AppUtils.getContext().
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

@SuppressWarnings("unused")
public abstract class KeyboardUtils {
    /**
     * Reused as the hit-test rectangle on every touch instead of allocating a new one.
     */
    final static Rect tempRect = new Rect();

    public interface DoneListener {
        void onDone();
    }

    public static void handleActivityTouch(Activity activity, MotionEvent ev, boolean clearFocus) {
        if (activity == null) return;
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            final View v = activity.getCurrentFocus();
            clearFocusOnOutsideTouch(v, ev, clearFocus);
        }
    }

    public static void handleDialogTouch(Dialog dialog, MotionEvent ev, boolean clearFocus) {
        if (dialog == null) return;
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            final View v = dialog.getCurrentFocus();
            clearFocusOnOutsideTouch(v, ev, clearFocus);
        }
    }

    /**
     * Compares the touch's raw screen coordinates with the EditText's visible rectangle on screen.
     * Focus is cleared on any outside touch, and the clearFocus flag only decides whether the
     * keyboard is hidden as well.
     */
    private static void clearFocusOnOutsideTouch(View v, MotionEvent ev, boolean clearFocus) {
        if (v instanceof EditText) {
            final EditText eText = (EditText)v;
            eText.getGlobalVisibleRect(tempRect);
            if (!tempRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                eText.clearFocus();
                if (clearFocus)
                    hideKeyboardFor(eText);
            }
        }
    }

    public static void hideKeyboardFor(View v) {
        ((InputMethodManager) AppUtils.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private static void showKeyboardDeferred(View v) {
        showKeyboard(v);
    }

    /**
     * Enter or IME_ACTION_DONE is consumed for both key down and key up, but onDone fires only
     * once: on ACTION_DOWN, or when the IME sends the action without an event.
     */
    private static boolean handleEditorAction(DoneListener listener,
                                              TextView v, int actionId, KeyEvent event) {
        //noinspection RedundantIfStatement
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
            actionId == EditorInfo.IME_ACTION_DONE) {
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) listener.onDone();
            return true;
        }
        return false;
    }

    public static void focusAndShowKeyboard(View v) {
        v.requestFocus();
        // Shows the keyboard 500 ms after the focus request, posted on the view itself.
        v.postDelayed(() -> showKeyboardDeferred(v), 500);
    }

    public static void setOnDoneListener(EditText editText, DoneListener listener) {
        editText.setOnEditorActionListener((v, actionId, event) ->
                handleEditorAction(listener, v, actionId, event));
    }

    public static void showKeyboard(View v) {
        ((InputMethodManager) AppUtils.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(v, 0);
    }
}
