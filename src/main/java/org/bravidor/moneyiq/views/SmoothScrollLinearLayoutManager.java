/*
 * LinearLayoutManager whose smooth scrolls run through DownwardSmoothScroller, a BaseScroller
 * subclass that snaps the target item to the start edge. Each smoothScrollToPosition call builds a
 * fresh scroller aimed at the position and hands it to startSmoothScroll.
 */
package org.bravidor.moneyiq.views;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

abstract class BaseScroller extends LinearSmoothScroller {
    BaseScroller(Context context) {
        super(context);
    }

    // Snap preference: -1 aligns the target view to the start.
    @Override
    protected int getVerticalSnapPreference() {
        return -1;
    }
}

public class SmoothScrollLinearLayoutManager extends LinearLayoutManager {

    public SmoothScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout );
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // The state argument is not consulted; only the target position drives the scroll.
        RecyclerView.SmoothScroller linearSmoothScroller = new DownwardSmoothScroller(recyclerView.getContext());
        // The target is set before startSmoothScroll, which starts moving toward it.
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }

}
