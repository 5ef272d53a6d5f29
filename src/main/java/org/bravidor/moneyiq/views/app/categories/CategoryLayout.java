/*
 * FrameLayout that builds a RecyclerView in code and shows categories through CategoryListAdapter
 * wrapped by a drag-and-drop manager, so rows can be reordered after a long press.
 * initRecyclerView wraps the adapter before setting it, sets the layout manager and decoration,
 * then attaches the drag manager and finally resets the adapter. While attached to a window, an
 * inner observer listens on TypefaceManager and, for category and overview-order events,
 * dispatches a diff to the list only while CategoryRegistry reports editing.
 */
package org.bravidor.moneyiq.views.app.categories;

import android.content.Context;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import categories.CategoryItemDecoration;
import app.account.AppSettings;
import app.account.CategoryRegistry;
import app.ui.AppUtils;
import app.ui.ScreenUtils;
import app.ui.TypefaceManager;

import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.R;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

// Layout hosting the category list.
public class CategoryLayout extends FrameLayout {

    private final CategoryListAdapter categoryAdapter = new CategoryListAdapter();
    private final CategoryObserver categoryObserver = new CategoryObserver();
    /**
     * Assigned in initRecyclerView during construction, so it is set for every later call.
     */
    private RecyclerView recyclerView;

    public CategoryLayout(Context ctx, AttributeSet attributeSet) {
        super(ctx, attributeSet );
        initRecyclerView();
    }

    private void applyBackground() {
        recyclerView.setBackgroundColor(AppSettings.Palette.statusBarTone);
    }

    private void initRecyclerView() {
        recyclerView = new RecyclerView(getContext());
        // Bottom inset padding with clipping off lets the last rows scroll clear of the bottom
        // inset.
        recyclerView.setPadding( 0,0,0,ScreenUtils.getBottomInset() );
        recyclerView.setClipToPadding(false);
        // -1 is MATCH_PARENT for both sizes, so the list fills this frame.
        addView(recyclerView, -1, -1);

        RecyclerViewDragDropManager shadowDrawer = new RecyclerViewDragDropManager();
        // The cast needs the shadow resource to load as a nine-patch; any other drawable type
        // throws ClassCastException here.
        shadowDrawer.setDraggingItemShadowDrawable((NinePatchDrawable) ContextCompat.getDrawable(AppUtils.getContext(), R.drawable.material_shadow_z3));
        // Drags begin only on long press, not on movement, so ordinary swipes keep scrolling the
        // list.
        shadowDrawer.setInitiateOnLongPress( true );
        shadowDrawer.setInitiateOnMove( false );

        // The list gets the wrapped adapter, not categoryAdapter itself, so drag handling sits
        // between the list and the adapter.
        recyclerView.setAdapter( shadowDrawer.createWrappedAdapter(categoryAdapter) );
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration( new CategoryItemDecoration() );

        // Change animations are disabled so rows rebound by a diff do not cross-fade.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if ( itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        // Attached after the wrapped adapter and layout manager are in place.
        shadowDrawer.attachRecyclerView(recyclerView);
        applyBackground();
        // The adapter is reset only after the list is fully wired.
        categoryAdapter.resetAndCount();
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        TypefaceManager.addObserver(categoryObserver);
    }

    @Override
    protected void onDetachedFromWindow() {
        TypefaceManager.removeObserver(categoryObserver);
        super.onDetachedFromWindow();
    }

    private void refresh() {
        // Outside editing mode the event is dropped and the list is not diffed.
        if ( CategoryRegistry.isEditing() ) {
            categoryAdapter.dispatchDiff(recyclerView);
        }
    }

    private class CategoryObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            // Unchecked cast: data other than an AppSettings.Event throws ClassCastException, and
            // null fails in the switch.
            AppSettings.Event event = (AppSettings.Event) data;
            switch ( event ) {
                case CATEGORY_ICON:
                case CATEGORY_EXPRESSION:
                case CATEGORY_EDIT_CHANGED:
                case CATEGORY_CALCULATOR:
                case OVERVIEW_ORDER:
                case CATEGORY_ADDED:
                case CATEGORY_CHANGED:
                case CATEGORY_DELETED:
                case CATEGORY_EDIT_FINISHED:
                    refresh();
                    break;
            }
        }
    }
}
