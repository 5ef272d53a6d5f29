package org.bravidor.moneyiq;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // ApplicationIQ is not in the build yet
public class WidgetLayoutTest {
    @Test
    public void widgetShowsItsThreeLaunchButtons() {
        Context context = RuntimeEnvironment.getApplication();
        View widget = LayoutInflater.from(context).inflate(R.layout.widget_income_app_expense_3x1, null);
        assertEquals(context.getString(R.string.widget_income), ((TextView) widget.findViewById(R.id.action_income)).getText().toString());
        assertEquals(context.getString(R.string.widget_app), ((TextView) widget.findViewById(R.id.action_app)).getText().toString());
        assertEquals(context.getString(R.string.widget_expense), ((TextView) widget.findViewById(R.id.action_expense)).getText().toString());
    }
}
