/*
 * Turns platform drag events into a row reordering session. startDrag checks the drag's local
 * state against the hub given to setDragDropController and records where the finger holds the row.
 * Each location event then moves the overlay, reports the hovered row and arms the edge scroller,
 * and the end event or a detach runs finishDrag once. The dragging flag is the state every step
 * checks. The hub must be set before a drag starts, since without one every drag is refused.
 */
package app.ui.transaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import app.ui.LayoutHelper;

/**
 * Vertical scroller of a category chart page that also carries the drag and drop of its rows. A
 * row's long press starts a platform drag with the page's RowListenerHub as local state and an
 * invisible shadow; this view then draws the dragged row into the shadow overlay under the finger,
 * reports the rows it passes over to the hub, scrolls near its edges, and ends the session when the
 * drag ends. Drags started by other pages carry another hub and are ignored.
 */
public class DragDropScrollView extends ScrollView {

    /**
     * Compared by identity with a drag's local state, so only drags carrying this very object are
     * accepted.
     */
    private RowListenerHub dragDropController;
    private ImageView dragShadowOverlay;

    /**
     * True from an accepted start until finishDrag. Every handler and the edge scroller check it,
     * so events after the end are ignored and finishDrag runs only once.
     */
    private boolean dragging;
    /**
     * The row last reported to the hub, or null while the finger is between rows. It starts as the
     * dragged row, so that row is not reported to the hub at once.
     */
    private RowView hoveredRow;
    // Where the finger held the dragged row, from the row's top-left corner, in px.
    private int touchOffsetX;
    private int touchOffsetY;
    // The last drag position in this view's coordinates, read again while the edge scrolling moves
    // the rows under a still finger.
    private float lastDragX;
    private float lastDragY;
    /**
     * Scratch buffer that every getLocationOnScreen call overwrites, so each reading is used
     * before the next call.
     */
    private final int[] location = new int[2];

    /**
     * Runs once per animation frame and reposts itself while the step is not zero. It stops on its
     * own when the finger leaves the edge bands, when the page can't scroll further that way, or
     * when the drag has ended.
     */
    private final Runnable edgeScroller = new Runnable() {
        @Override
        public void run() {
            if (!dragging) {
                return;
            }
            int step = getEdgeScrollStep();
            if (step != 0) {
                scrollBy(0, step);
                // The rows moved under the still finger, so the hover is checked again.
                updateHover();
                postOnAnimation(this);
            }
        }
    };

    public DragDropScrollView(Context context) {
        super(context);
        setVerticalScrollBarEnabled(false);
    }

    /**
     * Whether the content may scroll beyond the first screen. While false, touches do not scroll
     * the page and a drag only scrolls it back up. Subclasses decide; the base always allows it.
     */
    public boolean canScrollMore() {
        return true;
    }

    public void setDragDropController(RowListenerHub controller) {
        this.dragDropController = controller;
    }

    /**
     * The activity's overlay image the dragged row is drawn into. Without one the drag still works,
     * only nothing follows the finger.
     */
    public void setDragShadowOverlay(ImageView overlay) {
        this.dragShadowOverlay = overlay;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With canScrollMore false this returns false, so the children keep their touches and the
        // page never starts a scroll gesture.
        return canScrollMore() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canScrollMore() && super.onTouchEvent(ev);
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        switch (event.getAction()) {
            // Returning true on start is what makes the platform send this view the later events
            // of the drag.
            case DragEvent.ACTION_DRAG_STARTED:
                return startDrag(event.getLocalState(), event.getX(), event.getY());
            case DragEvent.ACTION_DRAG_LOCATION:
                if (dragging) {
                    lastDragX = event.getX();
                    lastDragY = event.getY();
                    moveShadow(lastDragX, lastDragY);
                    updateHover();
                    // Removed before reposting, so at most one edge scroll is pending however
                    // often location events arrive.
                    removeCallbacks(edgeScroller);
                    if (getEdgeScrollStep() != 0) {
                        postOnAnimation(edgeScroller);
                    }
                }
                return dragging;
            // The drop carries no work of its own: rows were already reported while hovering, and
            // finishDrag runs on the end event.
            case DragEvent.ACTION_DROP:
                return dragging;
            case DragEvent.ACTION_DRAG_ENDED:
                if (dragging) {
                    finishDrag();
                }
                // Handled whether or not this view took the drag; only an accepted drag is
                // finished.
                return true;
            default:
                return dragging;
        }
    }

    /**
     * Accepts only the drags of this page's hub. The row under the start point becomes the dragged
     * row and the hub opens the session for it; without a row there is nothing to drag.
     */
    private boolean startDrag(Object localState, float x, float y) {
        if (dragDropController == null || localState != dragDropController) {
            return false;
        }
        // Event coordinates are local to this view, so they are shifted by its screen position to
        // match the rows' screen coordinates. For example, the view at screen y 200 and an event
        // at y 330 give screenY 530.
        getLocationOnScreen(location);
        int screenX = location[0] + Math.round(x);
        int screenY = location[1] + Math.round(y);
        RowView row = dragDropController.selectAt(screenX, screenY);
        // The hub must also open the session at that point; if it refuses, the drag is refused and
        // no state changes.
        if (row == null || !dragDropController.dispatchAt(screenX, screenY)) {
            return false;
        }
        dragging = true;
        hoveredRow = row;
        lastDragX = x;
        lastDragY = y;
        row.getLocationOnScreen(location);
        // For example, a row whose top-left corner is at screen (0, 500), held at (120, 530),
        // gives offsets of 120 and 30.
        touchOffsetX = screenX - location[0];
        touchOffsetY = screenY - location[1];
        showShadow(row);
        moveShadow(x, y);
        return true;
    }

    private void finishDrag() {
        // The local state and the overlay are reset before the hub is told.
        dragging = false;
        hoveredRow = null;
        removeCallbacks(edgeScroller);
        hideShadow();
        // The hub first lets the page apply the new order, then closes the edit opened for the
        // dragged row.
        dragDropController.refreshAll();
        dragDropController.notifyChanged(0, 0, false);
    }

    /**
     * Reports the row under the finger to the hub once each time the finger reaches another row;
     * the page swaps the dragged row with it.
     */
    private void updateHover() {
        getLocationOnScreen(location);
        // Uses the last stored position, so the edge scroller can call this without a new event.
        RowView row = dragDropController.selectAt(location[0] + Math.round(lastDragX), location[1] + Math.round(lastDragY));
        // Reported only on change. Moving from row A over a gap (null) and back onto A reports A
        // again, while small moves within A report nothing.
        if (row != hoveredRow) {
            hoveredRow = row;
            if (row != null) {
                dragDropController.notifyBound(row);
            }
        }
    }

    /**
     * Scrolls up within 48dp of the top edge and down within 48dp of the bottom edge, faster the
     * closer the finger is. Down is only allowed while canScrollMore.
     */
    private int getEdgeScrollStep() {
        // At 3 px per dp, edge is 144 px and maxStep is 36 px. A finger at y 36 gives -round(36 ×
        // 108 / 144) = -27 px per frame, and a finger just inside the band still moves the page by
        // at least 1 px.
        int edge = LayoutHelper.dpToPx[48];
        int maxStep = LayoutHelper.dpToPx[12];
        // getScrollY above 0 keeps the top band from scrolling once the page is at its top.
        if (lastDragY < edge && getScrollY() > 0) {
            return -Math.max(1, Math.round(maxStep * (edge - lastDragY) / edge));
        }
        // canScrollVertically(1) stops the downward scroll at the bottom of the content.
        if (lastDragY > getHeight() - edge && canScrollMore() && canScrollVertically(1)) {
            return Math.max(1, Math.round(maxStep * (lastDragY - (getHeight() - edge)) / edge));
        }
        return 0;
    }

    private void showShadow(RowView row) {
        // A row with no size yet has nothing to copy, so no shadow is shown and moveShadow then
        // does nothing.
        if (dragShadowOverlay == null || row.getWidth() <= 0 || row.getHeight() <= 0) {
            return;
        }
        // The row is copied into a bitmap at its own size, then shown slightly see-through and
        // enlarged by a tenth.
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        dragShadowOverlay.setImageBitmap(bitmap);
        dragShadowOverlay.setAlpha(0.9f);
        dragShadowOverlay.setScaleX(1.1f);
        dragShadowOverlay.setScaleY(1.1f);
        dragShadowOverlay.setVisibility(View.VISIBLE);
        // bringToFront puts the overlay above its siblings, so the copy is drawn over the list.
        dragShadowOverlay.bringToFront();
    }

    /**
     * Places the overlay so the finger holds it at the same point it held the row.
     */
    private void moveShadow(float x, float y) {
        if (dragShadowOverlay == null || dragShadowOverlay.getVisibility() != View.VISIBLE) {
            return;
        }
        getLocationOnScreen(location);
        // With the offsets from the example above, this view at screen y 200 and an event at y 400
        // give screenY 200 + 400 - 30 = 570.
        int screenX = location[0] + Math.round(x) - touchOffsetX;
        int screenY = location[1] + Math.round(y) - touchOffsetY;
        // setX and setY are relative to the overlay's parent, hence the second screen position. A
        // parent at screen y 30 puts the overlay at y 540.
        View parent = (View) dragShadowOverlay.getParent();
        parent.getLocationOnScreen(location);
        dragShadowOverlay.setX(screenX - location[0]);
        dragShadowOverlay.setY(screenY - location[1]);
    }

    private void hideShadow() {
        if (dragShadowOverlay == null) {
            return;
        }
        // Scale and alpha return to their defaults and the bitmap is let go, so the overlay is
        // left as it was before the drag.
        dragShadowOverlay.setVisibility(View.GONE);
        dragShadowOverlay.setImageDrawable(null);
        dragShadowOverlay.setScaleX(1f);
        dragShadowOverlay.setScaleY(1f);
        dragShadowOverlay.setAlpha(1f);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A page that leaves the window mid-drag still closes the session.
        if (dragging) {
            finishDrag();
        }
        super.onDetachedFromWindow();
    }
}
