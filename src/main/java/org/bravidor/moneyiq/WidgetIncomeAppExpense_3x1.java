/*
 * Three-button widget on the widget_income_app_expense_3x1 layout: the app button launches
 * ActivityApplicationIQ, and the income and expense buttons launch ActivityNewTransaction with the
 * matching type ordinal in "type". Each onUpdate re-wires every listed widget id and hands the
 * views to AppWidgetManager. The remaining callbacks just call super and keep no state.
 */
package org.bravidor.moneyiq;

import app.account.Transaction;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetIncomeAppExpense_3x1 extends AppWidgetProvider {
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_income_app_expense_3x1);
        // All copies of this widget share one app-launch PendingIntent, because request code 0 and
        // the plain intent are the same for each of them.
        views.setOnClickPendingIntent(
                R.id.action_app,
                PendingIntent.getActivity(context, 0, new Intent(context, ActivityApplicationIQ.class), PendingIntent.FLAG_IMMUTABLE));
        Intent intent = new Intent(context, ActivityNewTransaction.class);
        // The action has to differ from the expense intent's, because both use appWidgetId as the
        // request code and the same target, and extras do not count when PendingIntents are
        // matched; with equal actions, the expense button would receive this income PendingIntent.
        intent.setAction(Transaction.TransactionType.INCOME.toString());
        intent.putExtra("type", Transaction.TransactionType.INCOME.ordinal());
        views.setOnClickPendingIntent(R.id.action_income, PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE));
        intent = new Intent(context, ActivityNewTransaction.class);
        intent.setAction(Transaction.TransactionType.EXPENSE.toString());
        intent.putExtra("type", Transaction.TransactionType.EXPENSE.ordinal());
        views.setOnClickPendingIntent(R.id.action_expense, PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }
}
