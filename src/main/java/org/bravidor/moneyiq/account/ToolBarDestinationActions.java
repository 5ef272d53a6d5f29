/*
 * A vertical toolbar that builds rows of round action buttons from a table of Action arrays and
 * sends taps to a single listener. setActions takes one of the static row tables plus a source
 * object, keeps that object if it is an Account2 or Transaction, and reads it while picking each
 * button's color, icon and title. Each button is an ActionButton that stacks two tinted images
 * over a two-line title. setEnableActions walks the rows that are already built, so it only
 * affects buttons from the latest setActions call. setListener can be called before or after
 * setActions.
 */
package org.bravidor.moneyiq.account;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import bc.Account2;
import bc.AppTheme;
import bc.ThemeColors;
import bc.Transaction;

import fc.ColorSet;
import fc.DimenHelper;
import fc.IconUtils;
import fc.Strings;

import org.bravidor.moneyiq.R;

public class ToolBarDestinationActions extends LinearLayout {

	public enum Action {
		RECHARGE,
		TRANSFER,
		TRANSFER_TO,
		ADJUST_BALANCE,
		WITHDRAW,
		BORROW,
		REPAY_TO_ME,
		REPAY_FROM_ME,
		LEND,
		PROGRESS,
		INCOME,
		EXPENSE,
		TRANSACTIONS,
		EDIT,
		RESTORE_FROM_ARCHIVE,
		BUDGET,
		BUDGET_MAGIC,
		TRANSACTION,
		HIGHLIGHT,
		DUPLICATE,
		DELETE,
		SKIP,
		NOW,
		DATE
	}

	/**
	 * Places two images centered on the same point, 48dp for iconView and 24dp for backgroundView,
	 * with the title underneath.
	 */
	private class ActionButton extends ViewGroup  {
		private ImageView iconView;
		private ImageView backgroundView;
		private TextView titleView;

		public ActionButton(Context context) {
			super(context);
			iconView = new ImageView( context );
			iconView.setScaleType( ImageView.ScaleType.FIT_XY );
			addView( iconView, DimenHelper.dp[48], DimenHelper.dp[48] );

			backgroundView = new ImageView( context );
			backgroundView.setScaleType( ImageView.ScaleType.FIT_CENTER );
			addView( backgroundView, DimenHelper.dp[24], DimenHelper.dp[24] );

			titleView = new AppCompatTextView( context );
			DimenHelper.setTextStyle( titleView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, AppTheme.ThemeTextStyle.BALANCE_VIEW_TITLE, AppTheme.current().textColor );
			titleView.setMaxLines( 2 );
			titleView.setEllipsize( TextUtils.TruncateAt.END );
			addView( titleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		}

		/**
		 * The first drawable goes to the 48dp iconView tinted with iconColor, and the second to
		 * the 24dp backgroundView tinted with backgroundColor. SRC_IN keeps each drawable's shape
		 * and replaces its color with the tint. setActions passes the shared background mipmap
		 * first, with a 64-alpha version of the action color.
		 */
		public void bind( int backgroundIcon, int icon, int iconColor, int backgroundColor, String title ) {
			iconView.setImageDrawable( IconUtils.getDrawable( backgroundIcon ));
			iconView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
			iconView.setAlpha(1.f);
			backgroundView.setImageDrawable( IconUtils.getDrawable( icon ) );
			backgroundView.setColorFilter( backgroundColor, PorterDuff.Mode.SRC_IN );
			titleView.setText( title );
		}

		@Override
		protected void onLayout( boolean changed, int l, int t, int r, int b ) {
			// Half the icon height is used as the center y, so the 48dp iconView starts at the top
			// edge and the smaller image sits in its middle.
			int offset = iconView.getMeasuredHeight() /2;
			// alignment flags are those of DimenHelper.placeView
			DimenHelper.placeView( backgroundView, (r-l )/2, offset, 12 );
			DimenHelper.placeView( iconView, (r-l )/2, offset, 12 );
			// The title is anchored at the bottom edge (b-t) and centered horizontally, below the
			// icon.
			DimenHelper.placeView( titleView, (r-l )/2, b-t, 6 );
		}

		@Override
		protected void onMeasure( int width, int height ) {
			int widthSize = MeasureSpec.getSize( width );
			int heightSize = MeasureSpec.getSize( height );
			measureChild( iconView, width, height );
			measureChild( backgroundView, width, height );
			measureChild( titleView, width, height );
			// The width is taken from the parent spec as is. The height is 48dp icon + 4dp gap +
			// the title's measured height. backgroundView is not counted because it lies inside
			// the icon's area.
			setMeasuredDimension( widthSize,iconView.getMeasuredHeight()+DimenHelper.dp[4]+titleView.getMeasuredHeight() );
		}
	}


	/**
	 * The boolean result is ignored by the click handler in setActions.
	 */
	public interface ActionListener {
		boolean onAction( Context context, View view, Action action );
	}

	/**
	 * Each inner array is one row, drawn top to bottom, and the buttons in a row share its width
	 * equally.
	 */
	public static final Action[][] accountActionRows = {
			{ Action.EDIT, Action.ADJUST_BALANCE, Action.TRANSACTIONS },
			{ Action.RECHARGE, Action.WITHDRAW, Action.TRANSFER }
	};
	public static final Action[][] accountActionRowsSimple = {
			{ Action.EDIT, Action.ADJUST_BALANCE, Action.TRANSACTIONS },
			{ Action.RECHARGE, Action.WITHDRAW }
	};
	public static final Action[][] debtActionRows = {
			{ Action.EDIT, Action.ADJUST_BALANCE, Action.TRANSACTIONS },
			{ Action.BORROW, Action.REPAY_FROM_ME }
	};
	public static final Action[][] lendActionRows = {
			{ Action.EDIT, Action.ADJUST_BALANCE, Action.TRANSACTIONS },
			{ Action.REPAY_TO_ME, Action.LEND }
	};
	public static final Action[][] borrowLendActionRows = {
			{ Action.EDIT, Action.ADJUST_BALANCE, Action.TRANSACTIONS },
			{ Action.BORROW, Action.LEND }
	};
	public static final Action[][] archiveActionRows = {
			{ Action.EDIT, Action.RESTORE_FROM_ARCHIVE, Action.TRANSACTIONS }
	};
	public static final Action[][] historyActionRows = {
			{ Action.TRANSACTIONS }
	};
	public static final Action[][] deleteMagicActionRows = {
			{ Action.BUDGET_MAGIC, Action.TRANSACTIONS }
	};
	public static final Action[][] deleteActionRows = {
			{ Action.DELETE, Action.BUDGET_MAGIC, Action.TRANSACTIONS }
	};
	public static final Action[][] historyActionRowsOnly = {
			{ Action.TRANSACTIONS }
	};
	public static final Action[][] budgetActionRows = {
			{ Action.BUDGET, Action.TRANSACTIONS }
	};
	public static final Action[][] budgetEditActionRows = {
			{ Action.BUDGET, Action.EDIT }
	};
	public static final Action[][] transactionActionRows = {
			{ Action.TRANSACTION, Action.TRANSACTIONS }
	};
	public static final Action[][] duplicateActionRows = {
			{ Action.DELETE, Action.DATE, Action.DUPLICATE}
	};
	/**
	 * The same three-button row as duplicateActionRows, with a second row holding SKIP and NOW.
	 */
	public static final Action[][] confirmActionRows = {
			{ Action.DELETE, Action.DATE, Action.DUPLICATE},
			{ Action.SKIP, Action.NOW}
	};

	/**
	 * Read at click time, so a listener set after setActions still receives taps. While it is
	 * null, taps do nothing.
	 */
	private ActionListener actionListener;
	/**
	 * Both source fields are reset on every setActions call and read only by the three lookup
	 * methods below.
	 */
	private Account2 sourceItem;
	private Transaction sourceBudget;

	public ToolBarDestinationActions(Context context) {
		this(context,null);
	}

	public ToolBarDestinationActions(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ToolBarDestinationActions(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(VERTICAL);
	}

	/**
	 * Returns a resolved color. For TRANSACTIONS, HIGHLIGHT, BUDGET and TRANSACTION it depends on
	 * sourceItem and falls back to the theme default when there is no Account2 source. A null
	 * action throws at the switch.
	 */
	private int getActionColor( Action action ) {
		switch( action ) {
			case RECHARGE:
			case INCOME:
			case REPAY_TO_ME:
			case BORROW:
				return IconUtils.resolveColor( R.color.transaction_income );
			case WITHDRAW:
			case EXPENSE:
			case REPAY_FROM_ME:
			case LEND:
				return IconUtils.resolveColor( R.color.transaction_expense );
			case TRANSFER_TO:
			case TRANSFER:
			case RESTORE_FROM_ARCHIVE:
				return IconUtils.resolveColor( R.color.transaction_transfer );
			case ADJUST_BALANCE:
			case BUDGET_MAGIC:
				return IconUtils.resolveColor( R.color.account_correction );
			case TRANSACTIONS:
				return sourceItem == null ? ThemeColors.defaultColor() : sourceItem.getColor();
			case BUDGET:
				if ( sourceItem == null ) return ThemeColors.defaultColor();
				// An expense account gives the expense color. Otherwise an INCOME type gives the
				// income color, and every other type gives the transfer color.
				return IconUtils.resolveColor( sourceItem.isExpense() ? R.color.transaction_expense : ( sourceItem.getType() == Transaction.Type.INCOME ? R.color.transaction_income : R.color.transaction_transfer ) );
			case TRANSACTION:
				return sourceItem == null ? ThemeColors.defaultColor() : IconUtils.resolveColor( sourceItem.isExpense() ? R.color.transaction_expense : R.color.transaction_income );
			case EDIT:
				return IconUtils.resolveColor( R.color.account_edit );
			case HIGHLIGHT:
				return sourceItem == null ? ThemeColors.defaultColor() : sourceItem.getColor();
			case SKIP:
				return IconUtils.resolveColor( R.color.transaction_expense );
			case NOW:
				return IconUtils.resolveColor( R.color.transaction_income );
			case DUPLICATE:
				// Uses the color of the transaction's budget, and the theme default if there is no
				// Transaction source or it has no budget.
				return sourceBudget == null || sourceBudget.getBudget() == null ? ThemeColors.defaultColor() : sourceBudget.getBudget().getColor();
			case DELETE:
				return IconUtils.resolveColor( R.color.dlg_btn_delete );
			case DATE:
				return IconUtils.resolveColor( R.color.transaction_transfer );
		}
		// Only PROGRESS reaches this line, giving color 0.
		return 0;
	}

	private int getActionIcon( Action action ) {
		switch( action ) {
			case RECHARGE:
			case INCOME:
			case REPAY_TO_ME:
			case BORROW:
				return R.drawable.ic_income;
			case WITHDRAW:
			case EXPENSE:
			case REPAY_FROM_ME:
			case LEND:
				return R.drawable.ic_expense;
			case TRANSFER_TO:
			case TRANSFER:
				return R.drawable.ic_transfer;
			case ADJUST_BALANCE:
				return R.drawable.ic_refresh;
			case BUDGET_MAGIC:
				return R.drawable.ic_toolbar_assistant;
			case RESTORE_FROM_ARCHIVE:
				return R.drawable.ic_unarchive;
			case TRANSACTIONS:
				return R.drawable.ic_history2;
			case BUDGET:
				return R.drawable.ic_budget2;
			case TRANSACTION:
				// With no Account2 source this defaults to the expense icon, matching the title at
				// the same case.
				return sourceItem == null || sourceItem.isExpense() ? R.drawable.ic_expense : R.drawable.ic_income;
			case EDIT:
				return R.drawable.ic_edit;
			case HIGHLIGHT :
				return R.drawable.ic_highlight;
			case SKIP :
				return R.drawable.ic_toolbar_close;
			case NOW :
				return R.drawable.ic_apply;
			case DUPLICATE :
				return R.drawable.ic_duplicate;
			case DELETE :
				return R.drawable.ic_delete;
			case DATE :
				return R.drawable.ic_date_event;
		}
		// Only PROGRESS reaches this line, giving resource id 0.
		return 0;
	}

	private int getActionTitle( Action action ) {
		switch( action ) {
			case RECHARGE:
				return R.string.account_recharge;
			case WITHDRAW:
				return R.string.account_withdraw;
			case TRANSFER:
				return R.string.account_transfer;
			case TRANSFER_TO:
				return R.string.transaction_transfer;
			case ADJUST_BALANCE:
				return R.string.account_balance;
			case BUDGET_MAGIC:
				return R.string.magic;
			case REPAY_TO_ME:
			case REPAY_FROM_ME:
				return R.string.account_repay;
			case BORROW:
				return R.string.account_borrow;
			case LEND:
				return R.string.account_lend;
			case INCOME:
				return R.string.transaction_income;
			case EXPENSE:
				return R.string.transaction_expense;
			case RESTORE_FROM_ARCHIVE:
				return R.string.toolbar_unarchive;
			case TRANSACTIONS:
				return R.string.ui_page_history;
			case EDIT:
				return R.string.menu_edit;
			case BUDGET:
				return R.string.toolbar_budget;
			case TRANSACTION:
				// Same null rule as the icon: no source means the expense title.
				return sourceItem == null || sourceItem.isExpense() ? R.string.transaction_expense : R.string.transaction_income;
			case HIGHLIGHT:
				return R.string.menu_select;
			case SKIP :
				return R.string.dlg_btn_skip;
			case NOW :
				return R.string.menu_add_now;
			case DUPLICATE :
				return R.string.menu_duplicate;
			case DELETE :
				return R.string.menu_delete;
			case DATE:
				return R.string.transaction_time;
		}
		// Only PROGRESS reaches this line, giving resource id 0.
		return 0;
	}

	public void setActions( Action[][] actions, Object source ) {
		// A source of any other type, or null, clears both fields, so a value from an earlier call
		// never remains.
		sourceItem = (source instanceof Account2) ? (Account2)source : null;
		sourceBudget = (source instanceof Transaction) ? (Transaction)source : null;
		// Earlier rows are dropped, so each call replaces the whole toolbar.
		removeAllViews();
		for( int r=0;r<actions.length;r++ ) {
			// Rows with fewer than three buttons get dp[0] side padding, and full rows get none.
			int horizontalSize = actions[r].length < 3 ? DimenHelper.dp[0] : 0;
			//Row
			LinearLayout row = new LinearLayout( getContext() );
			row.setOrientation( HORIZONTAL );
			// Only rows after the first get a 16dp top gap, which separates rows without adding
			// space above the toolbar.
			row.setPadding( horizontalSize, r == 0 ? 0 : DimenHelper.dp[16], horizontalSize, 0 );
			//Button
			for( int c=0; c < actions[ r ].length; c++ ) {
				final Action action = actions[ r ][ c ];
				ActionButton button = new ActionButton( getContext() );

				int color = getActionColor( action );
				int icon = getActionIcon( action );
				// The larger circle gets the action color at alpha 64 and the icon gets the full
				// color. For example, RECHARGE gives a faint income-colored disc with a solid
				// income icon.
				button.bind(R.mipmap.ic_cat_background, icon, ColorSet.withAlpha( color, 64 ), color, Strings.getString( getActionTitle( action ) ) );

				button.setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v ) {
						// The listener is looked up at tap time, not captured when the button is
						// built.
						if ( actionListener != null ) actionListener.onAction( getContext(), v, action );
					}
				} );
				// Width 0 lets the weight decide the width. With weightSum 1 below, each of n
				// buttons gets 1/n, so a two-button row splits 0.5/0.5 and a three-button row
				// splits into thirds.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( 0, LayoutParams.MATCH_PARENT, 1.f/actions[r].length );
				row.addView( button, params );
			}
			row.setWeightSum( 1.f );
			row.setGravity( Gravity.TOP | Gravity.CENTER_HORIZONTAL );
			addView( row, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		}
	}

	/**
	 * Walks rows and their buttons, skipping any child of another type, so it only affects
	 * ActionButtons added by setActions.
	 */
	public void setEnableActions( boolean enable ) {
		for( int r=0;r<getChildCount();r++ ) {
			View row = getChildAt( r );
			if ( !(row instanceof LinearLayout ) ) continue;
			for( int b=0;b < ( (LinearLayout)row ).getChildCount(); b++ ) {
				View button = ( (LinearLayout)row ).getChildAt( b );
				if ( ! (button instanceof ActionButton) ) continue;
				button.setEnabled( enable );
				// Disabled buttons stay visible at 62% opacity instead of being hidden.
				button.setAlpha( enable ? 1.f : 0.62f );
			}
		}
	}

	/**
	 * Replaces any earlier listener. Passing null stops callbacks.
	 */
	public void setListener( ActionListener listener ) {
		actionListener = listener;
	}


}
