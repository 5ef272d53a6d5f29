package org.bravidor.moneyiq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import app.account.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Test
    public void widgetButtonsOpenTheAppAndANewIncomeOrExpense() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(AppHost.context()));
        int id = widgets.createWidget(WidgetIncomeAppExpense_3x1.class, R.layout.widget_income_app_expense_3x1);
        View widget = widgets.getViewFor(id);

        widget.findViewById(R.id.action_app).performClick();
        assertEquals(ActivityApplicationIQ.class.getName(), nextStarted().getComponent().getClassName());
        for (Transaction.TransactionType type : new Transaction.TransactionType[]{Transaction.TransactionType.INCOME, Transaction.TransactionType.EXPENSE}) {
            widget.findViewById(type == Transaction.TransactionType.INCOME ? R.id.action_income : R.id.action_expense).performClick();
            Intent intent = nextStarted();
            assertEquals(ActivityNewTransaction.class.getName(), intent.getComponent().getClassName());
            assertEquals(type.ordinal(), intent.getIntExtra("type", -1));
        }
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
