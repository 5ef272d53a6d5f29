/*
 * Shows one account's content in a RecyclerView that fills this view, with an AccountAdapter
 * supplying the rows. setData hands the account to the adapter. An observer is on the EventBus
 * only while the view is attached to a window, and it re-binds and refreshes the list for account
 * and transaction editing events. Measure and layout give the single list child the whole area of
 * this view.
 */
package org.bravidor.moneyiq.views.account;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Observable;
import java.util.Observer;

import model.Account;
import model.ListType;
import model.ListType.ListEvent;
import util.EventBus;

public class AccountLayout extends FrameLayout {

    private RecyclerView          recyclerView;
    /**
     * Created with the view, so setData can be called before the view is attached.
     */
    private AccountAdapter        adapter = new AccountAdapter();
    /**
     * A single instance is kept so that the same object is passed to both register and unregister.
     */
    private AccountObserver       observer = new AccountObserver();

    private Account               account;

    public AccountLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupRecyclerView();
    }

    private void applyBackground() {
        recyclerView.setBackgroundColor(ListType.theme().background);
    }

    private void setupRecyclerView(){
        // The list is the only child and fills the parent, which onLayout depends on when it
        // places it at 0,0.
        addView(recyclerView = new RecyclerView(getContext()), FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.i(new AccountItemDecoration());
        // Returning false means this listener never consumes a touch, so the RecyclerView still
        // handles its own scrolling.
        recyclerView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        // With no item animator, refreshes redraw rows in place without change animations.
        recyclerView.setItemAnimator(null);
        // The theme background is read only once, during setup.
        applyBackground();
    }

    /**
     * Only the observer calls this. It binds the adapter to the list before the list call that
     * follows.
     */
    private void refreshAdapter() {
        adapter.bindTo(recyclerView);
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
        // The list is placed in this view's own coordinates. For example, left 0 and right 1080
        // give a width of 1080 and a layout of 0,0,1080,height.
        final int width = right - left;
        final int height = bottom - top;
        recyclerView.layout(0, 0, width, height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken whatever the mode, so an AT_MOST spec of 800 still measures
        // 800, even for wrap_content.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        measureChild(recyclerView, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    public void setData(Account account){
        this.account = account;
        adapter.setAccount(account);
    }

    // Refreshes the list when account editing events arrive
    private class AccountObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            // Events not listed here are ignored.
            switch ((ListEvent)data){
                case ACCOUNT_ICON:
                case ACCOUNT_EXPRESSION:
                case ACCOUNT_EDIT_CHANGED:
                case TRANSACTION_EXPRESSION:
                case ACCOUNT_EDIT_FINISHED:
                case ACCOUNT_TYPE:
                case ACCOUNT_CALCULATOR:
                    refreshAdapter();
                    break;
            }
        }
    }


}
