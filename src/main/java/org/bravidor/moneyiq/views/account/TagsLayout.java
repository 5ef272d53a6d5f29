/*
 * Shows a list of tags in a RecyclerView that fills this view, with a TagsAdapter that is wrapped
 * by dragMgr, tinted with the primary palette colour and given the theme background.
 * setSelectedTags forwards a selection to the adapter. An EventBus observer, registered only while
 * the view is attached, calls adapter.refresh for tag reorder, change and delete events. Measure
 * and layout give the single list child the full size of this view.
 */
package org.bravidor.moneyiq.views.account;

import android.content.Context;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.R;

import model.ListType;
import model.ListType.ListEvent;
import model.Tag;
import tags.TagsAdapter;
import tags.TagsItemDecoration;
import util.Drawing;
import util.EventBus;
import util.IconUtils;

public class TagsLayout extends FrameLayout {

    private RecyclerView          recyclerView;
    private TagsAdapter adapter = new TagsAdapter();
    /**
     * A single instance is kept so that the same object is passed to both register and unregister.
     */
    private TagsObserver observer = new TagsObserver();

    public TagsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupRecyclerView();
    }

    /**
     * Runs once, at the end of setup. It tints the list with the primary palette colour and sets
     * the theme background.
     */
    private void applyColors() {
        Drawing.setTint(recyclerView, IconUtils.getColor(R.color.palette_primary));
        recyclerView.setBackgroundColor(ListType.theme().background);
    }

    private void setupRecyclerView() {
        // The list is the only child and fills the parent, which onLayout depends on.
        addView(recyclerView = new RecyclerView(getContext()), FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        va.l_2 dragMgr = new va.l_2();
        dragMgr.Z(
                (NinePatchDrawable) b0.a_2.e(getContext(), R.drawable.material_shadow_z3));
        dragMgr.a0(true);
        dragMgr.b0(true);
        // The list gets the wrapped adapter, while the observer and setSelectedTags talk to the
        // inner adapter.
        RecyclerView.Adapter wrappedAdapter = dragMgr.i(adapter);
        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.i(new TagsItemDecoration());
        dragMgr.a(recyclerView);
        applyColors();
    }

    // Refreshes the list when tags are reordered, changed or deleted
    private class TagsObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            // Only these three events refresh the list, through adapter.refresh rather than a
            // re-bind. Any other event is ignored.
            switch ((ListEvent)data){
                case TAGS_ORDER:
                case TAG_CHANGED:
                case TAG_DELETED:
                    adapter.refresh(recyclerView);
                    break;
            }
        }
    }

    /**
     * Passes the given set straight to the adapter.
     */
    public void setSelectedTags(HashSet<Tag> tags) {
        adapter.selectTags(tags);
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

}
