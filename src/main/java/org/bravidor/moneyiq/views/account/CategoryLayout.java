/*
 * Shows a category's content in a RecyclerView that fills this view, with a CategoryAdapter that
 * is wrapped by dragMgr before it is set on the list. setData passes the category to the adapter.
 * An EventBus observer, registered only while the view is attached, re-binds and refreshes the
 * list for category edit, add, change and delete events and for overview ordering. Measure and
 * layout give the single list child the full size of this view.
 */
package org.bravidor.moneyiq.views.account;

import android.content.Context;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.R;

import model.Category;
import model.ListType;
import model.ListType.ListEvent;
import util.EventBus;
import util.Strings;

public class CategoryLayout extends FrameLayout {

    private RecyclerView recyclerView;

    public CategoryLayout(Context context, AttributeSet attrs) {
        // Delegates with a defStyleAttr of 0.
        this(context, attrs, 0);
    }

    public CategoryLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupRecyclerView();
    }
    /**
     * Field initializers run after super() and before the rest of the constructor body, so these
     * exist when setupRecyclerView runs, even though they are declared below the constructors.
     */
    private CategoryAdapter adapter = new CategoryAdapter();
    private CategoryObserver observer = new CategoryObserver();

    private void setupRecyclerView(){
        addView(recyclerView = new RecyclerView(getContext()), FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        va.l_2 dragMgr = new va.l_2();
        dragMgr.Z(
                (NinePatchDrawable) b0.a_2.e(Strings.context(), R.drawable.material_shadow_z3));
        dragMgr.a0(true);
        dragMgr.b0(false);
        // The list gets the wrapped adapter, while refreshAdapter still binds the inner adapter.
        RecyclerView.Adapter wrappedAdapter = dragMgr.i(adapter);
        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.i(new CategoryItemDecoration());
        // The theme background is read only once, during setup.
        recyclerView.setBackgroundColor(ListType.theme().background);
        dragMgr.a(recyclerView);
    }


    private void refreshAdapter() {
        adapter.bindTo(recyclerView);
        // Only the observer calls this. It binds the inner adapter to the list first.
        recyclerView.u0();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows attach and detach, so refreshes happen only while the view is in a
        // window.
        EventBus.register(observer);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.unregister(observer);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        // The list is placed at 0,0 in this view's own coordinates with this view's full size.
        final int width = right - left;
        final int height = bottom - top;
        recyclerView.layout(0, 0, width, height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken whatever the mode, so wrap_content still gets all of the
        // available space.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        measureChild(recyclerView, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    // Refreshes the list when category editing or ordering events arrive
    private class CategoryObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            // OVERVIEW_ORDER is included, so reordering also refreshes this list. Events not
            // listed are ignored.
            switch ((ListEvent)data) {
                case CATEGORY_ICON:
                case CATEGORY_EXPRESSION:
                case CATEGORY_EDIT_CHANGED:
                case CATEGORY_EDIT_FINISHED:
                case CATEGORY_CALCULATOR:
                case OVERVIEW_ORDER:
                case CATEGORY_ADDED:
                case CATEGORY_CHANGED:
                case CATEGORY_DELETED:
                    refreshAdapter();
                    break;
            }
        }
    }

    private Category category;

    /**
     * Keeps the category and passes it to the adapter.
     */
    public void setData(Category category){
        this.category = category;
        adapter.setCategory(category);
    }


}
