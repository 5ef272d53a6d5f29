/*
 * Drives the transaction editing screen. ModelObserver is registered with Settings in onCreate and
 * removed in onDestroy. Each app event is first handed to the bottom sheet, and then it refreshes
 * the toolbar and expression view, recolors the app bar and floating button, shows or hides the
 * calculator, or finishes the activity. Back presses go to the bottom sheet first and then to
 * confirmDiscard, which collapses an expanded calculator or asks for discard confirmation before
 * leaving. The bottom sheet is attached in onStart and detached in onStop.
 */
package org.bravidor.moneyiq;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.e;
import android.support.v7.widget.ay;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.model.AppSettings;
import org.bravidor.moneyiq.model.Settings;
import org.bravidor.moneyiq.model.Transaction;
import org.bravidor.moneyiq.model.TransactionSelector;
import org.bravidor.moneyiq.util.AppContext;
import org.bravidor.moneyiq.util.ColorResolver;
import org.bravidor.moneyiq.util.ObservableValue;
import org.bravidor.moneyiq.fragments.BottomSheetController;
import org.bravidor.moneyiq.views.account.AppBarLayoutIQ;
import org.bravidor.moneyiq.views.account.AccountViews;
import org.bravidor.moneyiq.views.transaction.ToolBarTransactionExpressionView;
import org.bravidor.moneyiq.views.transaction.TransactionLayout;
import org.bravidor.moneyiq.views.transaction.CalculatorController;
import org.bravidor.moneyiq.widgets.ToolBarIQ;

public class ActivityTransaction extends e implements AccountViews.OnItemSelectedListener, ToolBarTransactionExpressionView.ExpressionListener {

  /**
   * Stays null when the toolbar exposes no options button, which is why onKeyDown checks it.
   */
  private OptionsMenuPopup optionsMenu;

  private class ModelObserver implements Observer {
    @Override
    public void update(Observable o, Object obj) {
      // The notification argument is cast to Settings.AppEvent, and the bottom sheet receives
      // every event before this switch runs.
      Settings.AppEvent e = (Settings.AppEvent) obj;
      bottomSheet.onAppEvent(e);
      switch (e) {
        case REGISTRATION_SIGN_OUT: {
          finish();
        }
        break;
        case TRANSACTION_FOCUS:
        // Focus, account filter, type and category changes refresh both the toolbar and the
        // expression view but leave the colors as they are.
        case FILTER_ACCOUNT:
        case TRANSACTION_TYPE:
        case TRANSACTION_CATEGORIES: {
          toolbar.refresh(true);
          expressionView.refresh(true, ActivityTransaction.this);
        }
        break;
        case TRANSACTION_ACCOUNTS:
        // Account and expression changes also recolor the screen through applyThemeColor, whose
        // color comes from the transaction's last category.
        case TRANSACTION_EXPRESSION: {
          expressionView.refresh(true, ActivityTransaction.this);
          applyThemeColor();
        }
        break;
        case TRANSACTION_EDIT_FINISHED: {
          finish();
        }
        break;
        case CALCULATOR_EXPAND: {
          // The observable is cast to ObservableValue.ValueChange and its value to Boolean. Only a
          // true value acts: the calculator is hidden when AppSettings reports it expanded and
          // shown otherwise.
          if ((Boolean) ((ObservableValue.ValueChange) o).getValue()) {
            if (AppSettings.isCalculatorExpanded()) {
              calculatorController.hide();
            } else {
              calculatorController.show();
            }
          }
        }
      }

    }
  }

  private ModelObserver modelObserver = new ModelObserver();
  private AppBarLayoutIQ appBar;
  private ToolBarIQ toolbar;
  private ToolBarTransactionExpressionView expressionView;
  private TransactionLayout transactionLayout;
  private CalculatorController calculatorController;
  private FloatingActionButton fab;
  /**
   * Created with the activity, attached in onStart and detached in onStop.
   */
  private final BottomSheetController bottomSheet = new BottomSheetController();

  /**
   * Returns true only when leaving is allowed. With finishOnSuccess false, an expanded calculator
   * is collapsed and the call returns false, so a back press first just closes the calculator.
   * Next, AppSettings may intercept the press or the user may decline the discard, and both return
   * false. On success the activity finishes itself when finishOnSuccess is true; otherwise
   * onBackPressed leaves through super.onBackPressed.
   */
  private boolean confirmDiscard(boolean finishOnSuccess) {
    if (!finishOnSuccess && AppSettings.isCalculatorExpanded()) {
      AppSettings.setCalculatorExpanded(false, true);
      return false;
    }
    if (AppSettings.interceptBackPressed()) {
      return false;
    }
    if (!AppSettings.confirm(AppSettings.ConfirmAction.DISCARD)) {
      return false;
    }
    if (finishOnSuccess) {
      finish();
    }
    return true;
  }

  public static int getThemeColor() {
    // The color follows the transaction's last category; the fixed constant below is returned when
    // there is no transaction or it has no last category.
    if (AppSettings.getTransaction() != null && AppSettings.getTransaction().getLastCategory() != null) {
      return AppSettings.getTransaction().getLastCategory().getColor();
    }
    return 0xFF9E9E9E;
  }

  // Toolbar click listener
  class ToolbarClickListener implements ToolBarIQ.ToolBarListener {

    @Override
    public void onClick(View view) {
      // Button ids are matched as plain numbers: 12 asks to discard and finish, 14 adds a
      // category, and 15 adds a subcategory under the focused category. Any other id is ignored.
      switch (view.getId()) {
        case 12: {
          confirmDiscard(true);
        }
        break;
        case 14: {
          AppSettings.addCategory();
        }
        break;
        case 15: {
          AppSettings.addSubcategory(AppSettings.getFocusedCategory());
        }
        break;
      }
    }

    @Override
    public boolean onButtonLongClick(int buttonID) {
      return true;
    }
  }

  /**
   * Reused by dispatchTouchEvent so that no new Rect is allocated on each touch.
   */
  final Rect tempRect = new Rect();

  private void setupOptionsMenu() {
    // Needs appBar and fab, which onCreate assigns before it calls this method.
    applyThemeColor();
    toolbar.setButtonClickListener(new ToolbarClickListener());
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        confirmDiscard(true);
      }
    });
    toolbar.setPage(ToolBarIQ.ToolBarPage.TRANSACTION, null, false);
    transactionLayout.init();
    expressionView.refresh(true, this);
    View v = toolbar.getOptionsMenuButton();
    // The popup is created only when the toolbar has an options button.
    if(v != null) {
      optionsMenu = new OptionsMenuPopup(this, v);
      optionsMenu.a(optionsMenu);
      v.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          optionsMenu.c();
        }
      });
      v.setOnTouchListener(optionsMenu.a());
    }
  }

  // Apply the transaction color to the app bar and the floating button.
  private void applyThemeColor() {
    int c = getThemeColor();
    appBar.setColor(c);
    // Tints the floating button with the same color as the app bar.
    fab.setBackgroundTintList(ColorStateList.valueOf(c));
  }

  //=========================
  //  AccountViews.OnItemSelectedListener
  //=========================

  @Override
  public void onItemSelected(AccountViews view, int position, int id) {
    // Passes the chosen id and position straight to TransactionSelector.
    TransactionSelector.select(id, position);
  }

  //=========================
  // ToolBarTransactionExpressionView.ExpressionListener
  //=========================

  @Override
  public void onExpressionChanged(ToolBarTransactionExpressionView view, boolean isIncomeExpression) {
    Transaction t = AppSettings.getTransaction();
    // An income expression focuses the transaction's last category and any other focuses category
    // 0. The calculator is then expanded, and that change comes back to ModelObserver as
    // CALCULATOR_EXPAND.
    AppSettings.setFocusedCategory(isIncomeExpression ? t.getLastCategory() : t.getCategory(0));
    AppSettings.setCalculatorExpanded(true, true);
  }


  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      View v = getCurrentFocus();
      if (v instanceof EditText) {
        v.getGlobalVisibleRect(tempRect);
        if (!tempRect.contains((int) event.getRawX(), (int) event.getRawY())) {
          v.clearFocus();
          AppContext.hideKeyboard(v);
        }
      }
    }
    return super.dispatchTouchEvent(event);
  }

  @Override
  public boolean j() {
    confirmDiscard(true);
    return true;
  }

  @Override
  public void onBackPressed() {
    // An open bottom sheet consumes the back press first; otherwise confirmDiscard(false) may
    // collapse the calculator or stop the screen from leaving.
    if (bottomSheet.handleBackPressed()) {
      return;
    }
    if (confirmDiscard(false)) {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // When the activity is restored from saved state before the application has been initialized,
    // it closes at once without building any views.
    if (bundle != null && !ApplicationIQ.isInitialized()) {
      finish();
      return;
    }
    ActivityMoneyIQ.applyTheme(this);
    setContentView(R.layout.activity_transaction);

    expressionView = (ToolBarTransactionExpressionView) findViewById(R.id.appbar_expression);
    // Paired with removeObserver in onDestroy.
    Settings.addObserver(modelObserver);
    appBar = (AppBarLayoutIQ) findViewById(R.id.appbar);
    toolbar = (ToolBarIQ) findViewById(R.id.toolbar);
    a(toolbar);
    i().c(false);
    i().b(false);
    i().a(true);
    // mutate() gives this screen its own drawable instance, so the color filter does not change
    // the shared resource.
    Drawable drawable = ColorResolver.getDrawable(R.drawable.ic_toolbar_close).mutate();
    drawable.setColorFilter(ColorResolver.getColor(R.color.toolbar_content), PorterDuff.Mode.SRC_IN);
    i().a(drawable);
    fab = (FloatingActionButton) findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AppSettings.setCalculatorExpanded(true, true);
      }
    });
    // The button starts INVISIBLE, still keeping its space in the layout, when the calculator is
    // already expanded.
    fab.setVisibility(AppSettings.isCalculatorExpanded() ? View.INVISIBLE : View.VISIBLE);
    calculatorController = new CalculatorController(this, fab, null);
    transactionLayout = (TransactionLayout) findViewById(R.id.transaction);
    setupOptionsMenu();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return false;
  }

  @Override
  protected void onDestroy() {
    // Unregistered before the superclass call so that app events stop reaching the destroyed
    // activity.
    Settings.removeObserver(modelObserver);
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The menu key opens the popup when one exists and is consumed either way.
    if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
      if (optionsMenu != null) {
        optionsMenu.c();
      }
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    item.getItemId();
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Attached on each start and detached on each stop, so the sheet is connected only while the
    // activity is started.
    bottomSheet.attach(this, R.id.bottom_sheet);
  }

  @Override
  protected void onStop() {
    bottomSheet.detach();
    super.onStop();
  }

  private class OptionsMenuPopup extends ay implements ay.b_2 {

    public OptionsMenuPopup(Context context, View anchor) {
      super(context, anchor, Gravity.START);
    }

    @Override
    public boolean a(MenuItem menuItem) {
      // Item id 1 is the one added in c(); returning true marks the click as handled, and any
      // other id returns false.
      switch (menuItem.getItemId()) {
        case 1: {
          AppSettings.addCategory();
          return true;
        }
        case 2: {
          AppSettings.addSubcategory(AppSettings.getFocusedCategory());
          return true;
        }
      }
      return false;
    }

    @Override
    public void c() {
      // The menu is rebuilt each time c() runs. It is cleared and then given one add-category
      // item, which is enabled only when the transaction has at least one category level and the
      // first field of its last level is non-null.
      Menu menu = b();
      menu.clear();
      int levels = AppSettings.getTransaction().getCategoryLevelCount();
      menu.add(Menu.NONE, 1, 0, AppContext.getString(R.string.transaction_add_category))
          .setEnabled(levels > 0 && AppSettings.getTransaction().getCategoryLevel(AppSettings.getTransaction().getCategoryLevelCount() - 1).first != null);
      super.c();
    }

  }

}
