/*
 * Hosts a scrolling list of transaction rows with a SimpleCalculator panel drawn over it. The
 * panel slides up from the bottom edge to show and back down to hide. While attached to a window,
 * one StateObserver is registered with Settings. It turns each AppEvent into adapter refresh calls
 * on the RecyclerView, calculator updates, or a calculator show or hide. init() builds both
 * children once, and onMeasure and onLayout size and place them using the Dimens helpers.
 */
package org.bravidor.moneyiq.views.transaction;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;

import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.model.Account;
import org.bravidor.moneyiq.model.AppSettings;
import org.bravidor.moneyiq.model.Settings;
import org.bravidor.moneyiq.model.Settings.AppEvent;
import org.bravidor.moneyiq.utils.Animations;
import org.bravidor.moneyiq.utils.Dimens;
import org.bravidor.moneyiq.utils.ObservableValue.ValueChange;
import org.bravidor.moneyiq.views.account.SimpleCalculator;
import org.bravidor.moneyiq.views.common.TransactionDecoration;

public class TransactionLayout extends FrameLayout {
    private RecyclerView recyclerView;
    /**
     * Created by the field initializer, so it already exists when init() hands it to the
     * RecyclerView.
     */
    private TransactionAdapter adapter = new TransactionAdapter();
    private SimpleCalculator calculator;
    private TransactionDecoration decoration;
    /**
     * One instance is kept so the same reference can be removed in onDetachedFromWindow.
     */
    private StateObserver stateObserver = new StateObserver();

    public TransactionLayout(Context context) {
        super(context);
        init();
    }

    public TransactionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TransactionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    /////////////////////////////////////////////////////////////////////////////////
    // observe changes
    private class StateObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            // The notification payload must be an AppEvent or the cast throws. Events with no case
            // here are ignored.
            switch ((AppEvent) data) {
                case CALCULATOR_EXPAND_MATH:
                    calculator.evaluate();
                    break;
                case CALCULATOR_EXPAND:
                    // For this event the Observable itself carries the payload. Its Boolean value
                    // picks an animated or an instant show or hide.
                    ValueChange parameters = (ValueChange) observable;
                    animateCalculator((Boolean) parameters.getValue());
                    break;
                case CURRENCIES_CHANGED:
                case TRANSACTION_EXPRESSION:
                    calculator.update();
                    adapter.refreshData(recyclerView, false);
                    break;
                case TAG_CHANGED:
                case TAGS_ORDER:
                case TAG_DELETED:
                case TRANSACTION_NOTES:
                    adapter.refreshNotes(recyclerView);
                    break;
                case TRANSACTION_TYPE:
                    refresh(true, true);
                    calculator.update();
                    break;
                // Category changes refresh the category rows and then fall into the focus
                // handling, so they also rebind the data and update the calculator.
                case TRANSACTION_CATEGORIES:
                    adapter.refreshCategories(recyclerView);
                    // fall through
                case TRANSACTION_FOCUS:
                    adapter.refreshData(recyclerView, true);
                    calculator.update();
                    break;
                case TRANSACTION_ACCOUNTS:
                    adapter.refreshData(recyclerView, false);
                    calculator.update();
                    break;
                case TRANSACTION_DATE:
                    adapter.refreshData(recyclerView, true);
                    break;
                case BUDGET_DESTINATION_FINISH:
                    // The Observable carries the chosen Account. The data is rebound first, then
                    // the destination row is updated to that account.
                    ValueChange acc = (ValueChange) observable;
                    adapter.refreshData(recyclerView, false);
                    adapter.updateDestination(recyclerView, (Account) acc.getValue());
                    break;
                case LOCK_FEATURE:
                case ACCOUNT_ADDED:
                case ACCOUNT_CHANGED:
                case ACCOUNT_DELETED:
                    adapter.refreshData(recyclerView, false);
                    break;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration lasts only while attached. Events sent while detached are not seen, so
        // reload() is the way to catch up.
        Settings.addListener(stateObserver);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before the superclass detaches, so no event reaches the views during teardown.
        Settings.removeListener(stateObserver);
        super.onDetachedFromWindow();
    }

    /**
     * Replaces LinearLayoutManager's smooth scroll with one that runs at a fixed speed and stops
     * with the target row at the top.
     */
    public static class SmoothScrollLinearLayoutManager extends LinearLayoutManager {
        public SmoothScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            RecyclerView.SmoothScroller smoothScroller = new SnapToStartScroller(recyclerView.getContext()) {
                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics metrics) {
                    // LinearSmoothScroller reads this as milliseconds per pixel. At 480 dpi that
                    // is 150/480 = 0.3125 ms, so a 1000 px scroll takes about 312 ms.
                    return 150f / metrics.densityDpi;
                }

                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    // Takes precedence over the delegation in SnapToStartScroller, so the search
                    // for an unlaid-out target always moves toward higher positions.
                    return new PointF(0, 1);
                }
            };
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        // scrolls so that the target item ends up at the top
        class SnapToStartScroller extends LinearSmoothScroller {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return SmoothScrollLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            public SnapToStartScroller(Context context) {
                super(context);
            }

            @Override
            protected int getVerticalSnapPreference() {
                // Aligns the target's top edge with the RecyclerView's top edge, whichever
                // direction the scroll came from.
                return SNAP_TO_START;
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // animations
    private void refresh(boolean rebind, boolean deep) {
        // Resets the adapter and drops every row view. When rebind is true, the adapter is
        // attached again so rows are created afresh.
        adapter.reset();
        recyclerView.removeAllViews();
        if (rebind) {
            adapter.attach(recyclerView);
        }
    }

    private void animateCalculator(boolean animate) {
        if (!animate) {
            // jump straight to the final state
            calculator.setTranslationY(AppSettings.isCalculatorVisible() ? 0 : calculator.getMeasuredHeight());
            calculator.setVisibility(AppSettings.isCalculatorVisible() ? View.VISIBLE : View.INVISIBLE);
            return;
        }
        ViewPropertyAnimator animator;
        AnimatorListenerAdapter listener;
        if (AppSettings.isCalculatorVisible()) {
            // Made visible first and parked one height below its resting place at half alpha, so
            // the show always starts from the same point.
            calculator.setVisibility(View.VISIBLE);
            calculator.setTranslationY(calculator.getMeasuredHeight());
            calculator.setAlpha(0.5f);
            animator = calculator.animate()
                    .translationY(0)
                    .alpha(1)
                    .setDuration(Animations.duration)
                    .setInterpolator(Animations.showInterpolator);
            listener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                }
            };
        } else {
            animator = calculator.animate()
                    .translationY(calculator.getMeasuredHeight())
                    .alpha(.25f)
                    .setDuration(Animations.duration)
                    .setInterpolator(Animations.hideInterpolator);
            listener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Marked invisible only once the slide-out ends, so it stays on screen while
                    // it moves.
                    calculator.setVisibility(View.INVISIBLE);
                }
            };
        }
        // setListener replaces any listener left on the view's shared ViewPropertyAnimator by an
        // earlier show or hide.
        animator.setListener(listener).start();
    }

    /////////////////////////////////////////////////////////////////////////////////
    // layout, measure
    private void init() {
        Context ctx = getContext();
        recyclerView = new RecyclerView(ctx);
        // Added first, so it is drawn beneath the calculator, and given MATCH_PARENT in both
        // dimensions.
        addView(recyclerView, -1, -1);

        SmoothScrollLinearLayoutManager layoutManager = new SmoothScrollLinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.a(decoration = new TransactionDecoration());

        calculator = new SimpleCalculator(ctx);
        calculator.setMode(SimpleCalculator.Mode.TRANSACTION, null);
        // MATCH_PARENT width and WRAP_CONTENT height. Being added second, it overlays the list.
        addView(calculator, -1, -2);
        applyBackground();
    }

    private void applyBackground() {
        recyclerView.setBackgroundColor(Settings.getTheme().backgroundColor);
    }

    public void reload() {
        // Rebuilds the rows and snaps the calculator to the state in AppSettings without
        // animating.
        refresh(true, false);
        animateCalculator(false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Dimens.place(recyclerView, 0, 0, 0);
        // Placed from this view's own width and height, the bottom-right corner.
        Dimens.place(calculator, right - left, bottom - top, 3);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes whatever the spec mode, so the layout always fills what it is
        // offered. Both children are measured against the same parent specs.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        measureChild(recyclerView, widthMeasureSpec, heightMeasureSpec);
        measureChild(calculator, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
