/*
 * Shows one bottom sheet whose layout and actions depend on a Mode and on a Host that supplies the
 * destination and calculator input. attach() must come first, because setupSheet() hides the sheet
 * and gives up while no activity is set. show() records the mode and host, and setupSheet()
 * inflates the layout once per showing, builds the header part and then calls buildSheetContent()
 * to fill the content area. Actions picked in the sheet pass through IQPremium.checkAccess and
 * mostly run only after the sheet is dismissed. The dismissal listener clears the mode and view
 * references, so the next show() builds everything again.
 */
package org.bravidor.moneyiq.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.bravidor.moneyiq.ActivityAccountEditor;
import org.bravidor.moneyiq.ActivityCategoryEditor;
import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.account.ToolBarDestinationActions;
import org.bravidor.moneyiq.data.DM;
import org.bravidor.moneyiq.data.DataUtils;
import org.bravidor.moneyiq.data.Destination;
import org.bravidor.moneyiq.data.IQAccount;
import org.bravidor.moneyiq.data.IQAccounts;
import org.bravidor.moneyiq.data.IQCategories;
import org.bravidor.moneyiq.data.IQOverview;
import org.bravidor.moneyiq.data.IQPremium;
import org.bravidor.moneyiq.data.IQTransactions;
import org.bravidor.moneyiq.data.OverviewStats;
import org.bravidor.moneyiq.data.Tag;
import org.bravidor.moneyiq.helpers.H;
import org.bravidor.moneyiq.helpers.LayoutHelper;
import org.bravidor.moneyiq.helpers.ResourceHelper;
import org.bravidor.moneyiq.views.account.AccountButtonView;
import org.bravidor.moneyiq.views.account.AppBarLayoutIQ;
import org.bravidor.moneyiq.views.account.DialogBudgetMagic;
import org.bravidor.moneyiq.views.account.SimpleCalculator;
import org.bravidor.moneyiq.views.account.ToolBarTitleHeaderView;
import org.bravidor.moneyiq.views.budget.BudgetProgressView;
import org.bravidor.moneyiq.views.budget.BudgetReportView;
import org.bravidor.moneyiq.views.budget.BudgetTagView;

public class BottomSheetActions
{
	/**
	 * Picks both the header setup in setupSheet() and the content in buildSheetContent(): the
	 * account modes, the destination chooser modes, the calculator modes and the destination
	 * action and report modes.
	 */
	public enum Mode
	{
		ACCOUNT_ACTIONS,
		ACCOUNT_FIELDS,
		
		ACCOUNT_INCOME,
		ACCOUNT_EXPENSE,
		
		ACCOUNT_TRANSFER_TO_ACCOUNT,
		ACCOUNT_TRANSFER_FROM_ACCOUNT,
		ACCOUNT_INCOME_TRANSFER_FROM_ACCOUNT,
		ACCOUNT_EXPENSE_TRANSFER_TO_ACCOUNT,
		
		TRANSACTION_INCOME_EXPENSE_TRANSFER,
		
		DESTINATION_CATEGORIES_ACTIONS,
		DESTINATION_BUDGET_ACTIONS,
		DESTINATION_BUDGET_VALUE,
		
		DESTINATION_REPORT_ACTIONS
	}

	/**
	 * Owner of the sheet's data; its destination and calculator input are read each time content
	 * or the header is built.
	 */
	public interface Host
	{
		// Called when the sheet is shown for this host.
		void prepare();

		// Called when the sheet is closed or back is pressed.
		boolean onClose(BottomSheetActions sheet);

		// True while the host can show the sheet.
		boolean isActive();

		// Returns destination object.
		Destination getDestination();

		// Returns calculator input.
		SimpleCalculator.Input getCalculatorInput();
	}

	/**
	 * Set by attach() and cleared by detach(); while null, setupSheet() dismisses any sheet and
	 * refuses to build.
	 */
	private AppCompatActivity activity;
	/**
	 * Looked up by containerId in setupSheet(); non-null means a sheet is built, and the dismissal
	 * listener clears it.
	 */
	private BottomSheetLayout sheet;
	/**
	 * Null means no sheet is in use; show() ignores a request for the mode already set.
	 */
	private Mode mode;
	private Host host;

	private ViewGroup headerCard;
	private ViewGroup headerTitle;
	private LinearLayout content;
	private AppBarLayoutIQ appBar;
	private FloatingActionButton fab;
	private ToolBarTitleHeaderView titleHeader;

	private SimpleCalculator calculator;
	private BudgetReportView budgetReport;
	private BudgetProgressView budgetView;
	/**
	 * The host's destination cast to an account; only the account modes set it.
	 */
	private IQAccount account;
	/**
	 * The account that was current before the account button switched away from it, so a second
	 * tap can switch back.
	 */
	private IQAccount pendingAccount;

	/**
	 * Id of the BottomSheetLayout inside the activity, given to attach().
	 */
	private int containerId;

	/**
	 * Runs once per showing: it unregisters both listeners, lets the host react, then clears the
	 * mode and view references so isReady() turns false and the next show() inflates a new layout.
	 */
	private BottomSheetLayout.OnSheetDismissedListener sheetListener = new BottomSheetLayout.OnSheetDismissedListener()
	{
		@Override
		public void onDismissed(BottomSheetLayout layout)
		{
			layout.removeOnSheetDismissedListener(sheetListener);
			layout.removeOnSheetStateChangeListener(stateListener);
			host.onClose(BottomSheetActions.this);
			mode = null;
			headerCard = null;
			headerTitle = null;
			content = null;
			fab = null;
			sheet = null;
			appBar = null;
			titleHeader = null;
			calculator = null;
			H.hideKeyboard((Activity) activity, null);
		}
	};
	/**
	 * Whenever the sheet settles in the peeked state it is expanded at once, so it never stays
	 * half open.
	 */
	private BottomSheetLayout.OnSheetStateChangeListener stateListener = new BottomSheetLayout.OnSheetStateChangeListener()
	{
		@Override
		public void onStateChanged(BottomSheetLayout.State state)
		{
			if (state == BottomSheetLayout.State.PEEKED)
			{
				sheet.expandSheet();
			}
		}
	};

	/**
	 * True only while a sheet is built and the host still accepts it; the calculator and header
	 * updates check this first.
	 */
	private boolean isReady()
	{
		return sheet != null && host.isActive();
	}

	/**
	 * Returns false after dismissing when there is no activity, no mode or an inactive host.
	 * Returns true with no work when a sheet already exists. Otherwise it builds a sheet for the
	 * current mode. The host must already be set, since its isActive() is called.
	 */
	private boolean setupSheet()
	{
		if (activity == null || mode == null || !host.isActive())
		{
			hide();
			return false;
		}
		if (isReady())
		{
			return true;
		}
		// containerId must name a BottomSheetLayout in the attached activity, or this cast fails.
		sheet = ((BottomSheetLayout)activity.findViewById(containerId));
		sheet.setTouchSlopYScale(10);
		sheet.addOnSheetDismissedListener(sheetListener);
		sheet.addOnSheetStateChangeListener(stateListener);

		boolean scrollable = false;

		// Inflated without a parent because it is handed to the sheet, or to a scroll view,
		// further down.
		final View layout = activity.getLayoutInflater().inflate(R.layout.fragment_bottom_sheet_actions, null);

		headerCard = layout.findViewById(R.id.header_card);
		headerTitle = layout.findViewById(R.id.header_title);
		content = layout.findViewById(R.id.content);
		content.setBackgroundColor(DM.getTheme().background);
		appBar = layout.findViewById(R.id.budget_appbar);
		appBar.setPadding(0, 0, 0, 0);
		fab = layout.findViewById(R.id.budget_fab);
		titleHeader = layout.findViewById(R.id.budget_title);

		switch (mode)
		{
			case DESTINATION_REPORT_ACTIONS:
			case DESTINATION_CATEGORIES_ACTIONS:
			case DESTINATION_BUDGET_ACTIONS:
			case DESTINATION_BUDGET_VALUE:
			{
				budgetReport = null;
				budgetView = null;
				// Budget modes get a progress view only; categories get a progress view in budget
				// mode and a report view otherwise; the report mode gets only a report view.
				switch (mode)
				{
					case DESTINATION_BUDGET_ACTIONS:
					case DESTINATION_BUDGET_VALUE:
					{
						budgetReport = null;
						budgetView = new BudgetProgressView(activity);
						break;
					}
					case DESTINATION_CATEGORIES_ACTIONS:
					{
						if (IQOverview.isBudgetMode())
						{
							budgetView = new BudgetProgressView(activity);
						}
						else budgetReport = new BudgetReportView(activity);
						break;
					}
					case DESTINATION_REPORT_ACTIONS:
					{
						budgetReport = new BudgetReportView(activity);
						budgetView = null;
						break;
					}
				}

				if (budgetReport != null)
				{
					budgetReport.setPadding(
							LayoutHelper.dp[20],
							LayoutHelper.dp[8],
							LayoutHelper.dp[20],
							LayoutHelper.dp[2]);
					appBar.addView(budgetReport, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				}
				if (budgetView != null)
				{
					// The top padding shrinks when a report view sits above this view, so the two
					// read as one block.
					budgetView.setPadding(
							LayoutHelper.dp[20],
							LayoutHelper.dp[budgetReport == null ? 8 : 4],
							LayoutHelper.dp[20],
							LayoutHelper.dp[0]);
					appBar.addView(budgetView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				}

				if (budgetReport != null)
				{
					final Destination destination = host.getDestination();
					final OverviewStats source = IQOverview.getStats(IQOverview.getPeriod());
					// Only tags that have data for this destination in the current period get a
					// row.
					final HashSet<Tag> activeTagsSet = source.getTags(null, destination);
					ArrayList<Tag> activeTags = new ArrayList<>(activeTagsSet);
					// Largest amount first.
					Collections.sort(activeTags, new Comparator<Tag>()
					{
						@Override
						public int compare(Tag s, Tag s1)
						{
							return source.getAmount(null, destination, s1).compareTo(source.getAmount(null, destination, s));
						}
					});

					for (Tag tag : activeTags)
					{
						BudgetTagView rowView = new BudgetTagView(activity);
						rowView.setData(source, destination, tag);
						rowView.setPadding(
								LayoutHelper.dp[20],
								LayoutHelper.dp[10],
								LayoutHelper.dp[20],
								LayoutHelper.dp[0]);
						appBar.addView(rowView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					}
				}

				// Fixed gap under the last header row.
				View space = new View(activity);
				appBar.addView(space, LayoutParams.MATCH_PARENT, LayoutHelper.dp[12]);

				headerTitle.setVisibility(View.VISIBLE);
				headerCard.setVisibility(View.GONE);
				fab.setVisibility(View.VISIBLE);
				// Destination modes can grow tall with many tag rows, so the layout is wrapped in
				// a NestedScrollView below.
				scrollable = true;
				break;
			}
			// The calculator needs neither title, card nor edit button.
			case ACCOUNT_FIELDS:
			{
				headerTitle.setVisibility(View.GONE);
				headerCard.setVisibility(View.GONE);
				fab.setVisibility(View.GONE);
				scrollable = true;
				break;
			}
			case ACCOUNT_INCOME:
			case ACCOUNT_EXPENSE:
			case ACCOUNT_TRANSFER_TO_ACCOUNT:
			case ACCOUNT_TRANSFER_FROM_ACCOUNT:
			case ACCOUNT_INCOME_TRANSFER_FROM_ACCOUNT:
			case ACCOUNT_EXPENSE_TRANSFER_TO_ACCOUNT:
			case TRANSACTION_INCOME_EXPENSE_TRANSFER:
			case ACCOUNT_ACTIONS:
			{
				headerTitle.setVisibility(View.GONE);
				headerCard.setVisibility(View.VISIBLE);
				fab.setVisibility(View.GONE);
				CardView card = layout.findViewById(R.id.card);
				card.setRadius(LayoutHelper.dp[4]);
				card.setMaxCardElevation(LayoutHelper.dp[4]);
				card.setCardElevation(LayoutHelper.dp[4]);

				// On older platforms the card does not pad its content to keep clear of rounded
				// corners.
				if (!H.isLollipop())
				{
					card.setPreventCornerOverlap(false);
				}

				// In these modes the host's destination must be an IQAccount, or this cast throws.
				account = (IQAccount)host.getDestination();
				pendingAccount = null;
				// Account button
				final AccountButtonView accountView = new AccountButtonView(activity);
				accountView.setData(account);
				accountView.setListener(new AccountButtonView.Listener()
				{
					@Override
					public void onClick()
					{
						// Switch the current account to this one, or back to the previous one.
						IQAccount accountTo;
						// Tapping the sheet's account while it is already current switches back to
						// pendingAccount if one is stored, and otherwise to the first other
						// account in the list (null when there is none). Tapping it while another
						// account is current stores that account as pending and switches to the
						// sheet's account. Example: current A, sheet shows B; tap: pending = A,
						// switch to B; tap again: B is current and pending is A, so it switches to
						// A and pending is cleared.
						if (DataUtils.same(IQAccounts.getCurrentAccount(), BottomSheetActions.this.account))
						{
							if (pendingAccount == null)
							{
								accountTo = null;
								for (Destination acc : IQAccounts.getAccounts())
								{
									if (!DataUtils.same(IQAccounts.getCurrentAccount(), acc))
									{
										accountTo = IQAccounts.getAccount(acc);
										break;
									}
								}
							}
							else
							{
								accountTo = pendingAccount;
								pendingAccount = null;
							}
						}
						else
						{
							pendingAccount = IQAccounts.getCurrentAccount();
							accountTo = BottomSheetActions.this.account;
						}

						final IQAccount account = accountTo;

						Runnable switchAccount = new Runnable()
						{
							@Override
							public void run()
							{
								IQAccounts.setCurrentAccount(account);
							}
						};

						// The switch itself only happens inside the runnable passed to the access
						// check, not on this line.
						IQPremium.checkAccess(
								activity,
								IQPremium.LockFeature.USE_ACCOUNT,
								accountTo,
								switchAccount,
								null);

						// Redraws the button for the sheet's account, which may have changed
						// current state.
						accountView.setData(BottomSheetActions.this.account);
					}
				});
				card.addView(accountView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				break;
			}
		}

		// Content must be built before the view goes to the sheet, because buildSheetContent()
		// sets peek behaviour on the sheet.
		buildSheetContent();

		if (scrollable)
		{
			NestedScrollView scrollView = new NestedScrollView(activity);
			scrollView.addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			sheet.showWithSheetView(scrollView);
		}
		else
		{
			sheet.showWithSheetView(layout);
		}

		return true;
	}

	/**
	 * Fills the content area for the current mode and wires the edit button. It is called from
	 * setupSheet() on a new sheet, and from show() when the mode changes on a sheet that is
	 * already open. fab and mode must be set.
	 */
	private void buildSheetContent()
	{
		final Destination destination = host.getDestination();

		fab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The destination is read once when content is built, so a later change of host
				// destination is not seen until content is rebuilt.
				if (destination == null) return;
				if (IQCategories.isCategory(destination))
				{
					H.startActivity(activity, ActivityCategoryEditor.createIntent(activity, destination, null));
				}
				else
				{
					H.startActivity(activity, ActivityAccountEditor.createIntent(activity, destination, null));
				}
			}
		});
		if (titleHeader != null && destination != null)
		{
			titleHeader.setTitle(null, destination.getName());
		}

		// Clears the previous mode's views, so a mode change on an open sheet replaces the content
		// instead of stacking it.
		if (content != null) content.removeAllViews();
		switch (mode)
		{
			case DESTINATION_CATEGORIES_ACTIONS:
			case DESTINATION_BUDGET_ACTIONS:
			case DESTINATION_REPORT_ACTIONS:
			{
				sheet.setPeekEnabled(true);

				ToolBarDestinationActions.Action[][] actionsList = null;
				ToolBarDestinationActions actions = new ToolBarDestinationActions(activity);
				switch (mode)
				{
					case DESTINATION_BUDGET_ACTIONS:
					{
						// The magic variant is offered only when DialogBudgetMagic can apply a
						// budget to this destination.
						actionsList = DialogBudgetMagic.canApply(SimpleCalculator.Type.BUDGET, destination) ?
								ToolBarDestinationActions.BUDGET_WITH_MAGIC : ToolBarDestinationActions.BUDGET;
						break;
					}
					case DESTINATION_CATEGORIES_ACTIONS:
					{
						actionsList = IQOverview.isBudgetMode() ? ToolBarDestinationActions.CATEGORIES_BUDGET_MODE :
								DialogBudgetMagic.canApply(SimpleCalculator.Type.BUDGET, destination) ?
										ToolBarDestinationActions.CATEGORIES_WITH_MAGIC : ToolBarDestinationActions.CATEGORIES;
						break;
					}
					case DESTINATION_REPORT_ACTIONS:
					{
						actionsList = ToolBarDestinationActions.REPORT;
						break;
					}
				}
				actions.setActions(actionsList, destination);
				actions.setEnableActions(true);
				actions.setListener(new ToolBarDestinationActions.OnActionListener()
				{
					@Override
					public boolean onAction(final Context context, View view, final ToolBarDestinationActions.Action action)
					{
						// Edit is checked under ALLOW_ALL, while every other action must pass the
						// USE_DESTINATION check before it runs.
						IQPremium.checkAccess(
							context,
							action == ToolBarDestinationActions.Action.EDIT ? IQPremium.LockFeature.ALLOW_ALL : IQPremium.LockFeature.USE_DESTINATION,
							destination,
							new Runnable()
							{
								@Override
								public void run()
								{
									Runnable runAction = null;
									switch (action)
									{
										case EDIT:
										{
											runAction = new Runnable()
											{
												@Override
												public void run()
												{
													if (destination == null) return;
													if (IQCategories.isCategory(destination))
													{
														H.startActivity(activity, ActivityCategoryEditor.createIntent(activity, destination, null));
													}
													else
													{
														H.startActivity(activity, ActivityAccountEditor.createIntent(activity, destination, null));
													}
												}
											};
											break;
										}
										case HIGHLIGHT:
										{
											runAction = new Runnable()
											{
												@Override
												public void run()
												{
													IQOverview.select(destination, true);
												}
											};
											break;
										}
										case TRANSACTIONS:
										{
											runAction = new Runnable()
											{
												@Override
												public void run()
												{
													IQOverview.select(destination, false);
													DM.openPage(DM.ApplicationPage.HISTORY, true);
												}
											};
											break;
										}
										// Budget editing starts at once and the sheet stays open,
										// so this case skips the hide-and-run path below.
										case BUDGET:
										{
											// For budget set instant change.
											IQOverview.startBudgetEdit(destination);
											collapseSheet();
											return;
										}
										case BUDGET_MAGIC:
										{
											runAction = new Runnable()
											{
												@Override
												public void run()
												{
													DialogBudgetMagic.newInstance(SimpleCalculator.Type.BUDGET, destination).
															show(activity.getSupportFragmentManager(), null);
												}
											};
											break;
										}
										// Creation is wrapped in its own access check and starts
										// right away when that check allows it; runAction stays
										// null and the sheet is hidden as for the other actions.
										case TRANSACTION:
										{
											// Create a new transaction for this destination.
											IQPremium.checkAccess(
												context,
												IQPremium.LockFeature.USE_DESTINATION,
												destination,
												new Runnable()
												{
													@Override
													public void run()
													{
														IQTransactions.createNewTransaction(null, null, destination);
													}
												});
											break;
										}
									}

									// Run the action once the sheet is dismissed.
									final Runnable finalAction = runAction;
									sheet.addOnSheetDismissedListener(new BottomSheetLayout.OnSheetDismissedListener()
									{
										@Override
										public void onDismissed(BottomSheetLayout sheet)
										{
											sheet.removeOnSheetDismissedListener(this);
											H.postDelayed(finalAction, 0L);
										}
									});
									hide();
								}
							}
						);
						// Don't rise Toolbar menu listener.
						return false;
					}
				});

				actions.setPadding(
					LayoutHelper.dp[4],
					LayoutHelper.dp[24],
					LayoutHelper.dp[4],
					LayoutHelper.dp[16]);
				content.addView(actions, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				break;
			}
			// Peek is off so the calculator opens fully; an existing calculator is reused and set
			// up again with the host's input.
			case DESTINATION_BUDGET_VALUE:
			{
				sheet.setPeekEnabled(false);

				if (calculator == null) calculator = new SimpleCalculator(activity);
				calculator.setup(SimpleCalculator.Type.BUDGET, host.getCalculatorInput());
				content.addView(calculator);
				break;
			}
			case ACCOUNT_INCOME:
			case ACCOUNT_EXPENSE:
			case ACCOUNT_TRANSFER_TO_ACCOUNT:
			case ACCOUNT_TRANSFER_FROM_ACCOUNT:
			case ACCOUNT_INCOME_TRANSFER_FROM_ACCOUNT:
			case ACCOUNT_EXPENSE_TRANSFER_TO_ACCOUNT:
			case TRANSACTION_INCOME_EXPENSE_TRANSFER:
			{
				sheet.setPeekEnabled(false);

				DestinationChooserLayout.Type type = null;
				switch (mode)
				{
					case TRANSACTION_INCOME_EXPENSE_TRANSFER:
						// The chooser offers an account step only when there is more than one
						// account: with one account, categories only; with two or more, categories
						// then account.
						type = IQAccounts.getAccountCount() <= 1 ?
								DestinationChooserLayout.Type.FROM_CATEGORY_TO_CATEGORY :
								DestinationChooserLayout.Type.FROM_CATEGORY_TO_CATEGORY_TO_ACCOUNT;
						break;
					case ACCOUNT_TRANSFER_TO_ACCOUNT:
						type = DestinationChooserLayout.Type.TO_ACCOUNT;
						break;
					case ACCOUNT_TRANSFER_FROM_ACCOUNT:
						type = DestinationChooserLayout.Type.FROM_ACCOUNT;
						break;
					case ACCOUNT_INCOME_TRANSFER_FROM_ACCOUNT:
						type = DestinationChooserLayout.Type.FROM_CATEGORY_FROM_ACCOUNT;
						break;
					case ACCOUNT_EXPENSE_TRANSFER_TO_ACCOUNT:
						type = DestinationChooserLayout.Type.TO_CATEGORY_TO_ACCOUNT;
						break;
					case ACCOUNT_EXPENSE:
						type = DestinationChooserLayout.Type.TO_CATEGORY;
						break;
					case ACCOUNT_INCOME:
						type = DestinationChooserLayout.Type.FROM_CATEGORY;
						break;
				}

				DestinationChooserLayout chooser = new DestinationChooserLayout(activity);
				// Any choice made in the chooser dismisses the sheet.
				chooser.setup(destination, type, new DestinationChooserLayout.Callback()
				{
					@Override
					public void onChanged()
					{
						hide();
					}
				});
				content.addView(chooser, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				break;
			}
			case ACCOUNT_FIELDS:
			{
				sheet.setPeekEnabled(true);

				if (calculator == null) calculator = new SimpleCalculator(activity);
				SimpleCalculator.Type type = null;
				// The calculator type follows the field being edited and whether the edited
				// account is a credit account. BALANCE and CREDIT_LIMIT need
				// IQAccounts.getEditedAccount() to return an account.
				switch (IQAccounts.getCalculatorField())
				{
					case BALANCE:
						type = IQAccounts.getEditedAccount().getType() == IQAccount.Type.CREDIT ?
								SimpleCalculator.Type.ACCOUNT_CREDIT_BALANCE :
								SimpleCalculator.Type.ACCOUNT_SIMPLE_BALANCE;
						break;
					case CREDIT_LIMIT:
						type = IQAccounts.getEditedAccount().getType() == IQAccount.Type.CREDIT ?
								SimpleCalculator.Type.ACCOUNT_CREDIT_LIMIT :
								SimpleCalculator.Type.ACCOUNT_SIMPLE_LIMIT;
						break;
					case GOAL:
						type = SimpleCalculator.Type.ACCOUNT_GOAL;
						break;
				}
				calculator.setup(type, host.getCalculatorInput());

				content.addView(calculator);
				break;
			}
			case ACCOUNT_ACTIONS:
			{
				sheet.setPeekEnabled(true);

				ToolBarDestinationActions.Action[][] actionsList;
				// Archived accounts get the archived list whatever their type. Credit accounts are
				// split by the sign of their balance: negative, positive, or exactly zero.
				if (account.isArchived())
				{
					actionsList = ToolBarDestinationActions.ACCOUNT_ARCHIVED;
				}
				else
				{
					switch (account.getType())
					{
						case SAVINGS:
							actionsList = ToolBarDestinationActions.ACCOUNT_SAVINGS;
							break;
						case CREDIT:
							if (DataUtils.isNegative(account.getBalance()))
							{
								actionsList = ToolBarDestinationActions.ACCOUNT_CREDIT_NEGATIVE;
							}
							else if (DataUtils.isPositive(account.getBalance()))
							{
								actionsList = ToolBarDestinationActions.ACCOUNT_CREDIT_POSITIVE;
							}
							else
							{
								actionsList = ToolBarDestinationActions.ACCOUNT_CREDIT_ZERO;
							}
							break;
						default:
							actionsList = ToolBarDestinationActions.ACCOUNT_REGULAR;
							break;
					}
				}

				ToolBarDestinationActions actions = new ToolBarDestinationActions(activity);
				actions.setActions(actionsList, account);
				actions.setEnableActions(true);
				actions.setListener(new ToolBarDestinationActions.OnActionListener()
				{
					@Override
					public boolean onAction(final Context context, View view, final ToolBarDestinationActions.Action action)
					{
						// Captures the account as it is now, so the deferred runnables act on the
						// account the actions were built for.
						final IQAccount b = account;
						IQPremium.checkAccess(
							context,
							action == ToolBarDestinationActions.Action.EDIT ? IQPremium.LockFeature.ALLOW_ALL : IQPremium.LockFeature.USE_ACCOUNT,
							b,
							new Runnable()
							{
								@Override
								public void run()
								{
									Runnable runAction = null;
									switch (action)
									{
										case EDIT:
										{
											runAction = new Runnable()
											{
												@Override
												public void run()
												{
													H.startActivity(context, ActivityAccountEditor.createIntent(context, b, IQAccounts.EditSource.ACCOUNTS));
												}
											};
											break;
										}
										case RESTORE_FROM_ARCHIVE:
										{
											runAction = new Runnable()
											{
												@Override
												public void run()
												{
													// Restoring is an edit session that is started and
													// then finished at once with the RESTORE type.
													IQAccounts.startEdit(b, IQAccounts.EditSource.ACCOUNTS, null);
													IQAccounts.finishEdit(IQAccounts.FinishEditType.RESTORE);
												}
											};
											break;
										}
										case TRANSACTIONS:
										{
											runAction = new Runnable()
											{
												@Override
												public void run()
												{
													IQOverview.select(b, false);
													DM.openPage(DM.ApplicationPage.HISTORY, true);
												}
											};
											break;
										}
										// These switch the open sheet to the transfer chooser:
										// show() sees a non-null mode and rebuilds the content in
										// place, then the sheet is expanded.
										case TRANSFER_TO:
										case BORROW:
										case REPAY_TO_ME:
										case TRANSFER:
										{
											show(Mode.ACCOUNT_TRANSFER_TO_ACCOUNT, host);
											collapseSheet();
											return;
										}
										case ADJUST_BALANCE:
										{
											// Starts an editor-source edit on the balance field
											// and leaves the sheet open.
											IQAccounts.startEdit(b, IQAccounts.EditSource.EDITOR, null);
											IQAccounts.setCalculatorField(IQAccounts.CalculatorField.BALANCE);
											collapseSheet();
											return;
										}
										case WITHDRAW:
										{
											// Regular accounts get a chooser for an expense
											// category or a target account; every other type gets
											// a plain transfer to an account.
											show(account.getType() == IQAccount.Type.REGULAR ?
													Mode.ACCOUNT_EXPENSE_TRANSFER_TO_ACCOUNT :
													Mode.ACCOUNT_TRANSFER_TO_ACCOUNT, host);
											collapseSheet();
											return;
										}
										case LEND:
										case REPAY_FROM_ME:
										case RECHARGE:
										{
											// The same split as withdrawal, in the other
											// direction: income category or source account for
											// regular accounts, otherwise a transfer from an
											// account.
											show(account.getType() == IQAccount.Type.REGULAR ?
													Mode.ACCOUNT_INCOME_TRANSFER_FROM_ACCOUNT :
													Mode.ACCOUNT_TRANSFER_FROM_ACCOUNT, host);
											collapseSheet();
											return;
										}
										case INCOME:
										{
											show(Mode.ACCOUNT_INCOME, host);
											collapseSheet();
											return;
										}
										case EXPENSE:
										{
											show(Mode.ACCOUNT_EXPENSE, host);
											collapseSheet();
											return;
										}
									}

									// Run the action once the sheet is dismissed.
									final Runnable finalAction = runAction;
									sheet.addOnSheetDismissedListener(new BottomSheetLayout.OnSheetDismissedListener()
									{
										@Override
										public void onDismissed(BottomSheetLayout sheet)
										{
											sheet.removeOnSheetDismissedListener(this);
											H.postDelayed(finalAction, 0L);
										}
									});
									hide();
								}
							}
						);
						// Don't rise Toolbar menu listener.
						return false;
					}
				});
				actions.setPadding(
					LayoutHelper.dp[4],
					LayoutHelper.dp[24],
					LayoutHelper.dp[4],
					LayoutHelper.dp[16]);
				content.addView(actions, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// Returns without updateHeader(), because account modes show the card and not the
				// coloured app bar.
				return;
			}
		}

		updateHeader();
	}

	/**
	 * Expands the open sheet and calls view.d(View.FOCUS_DOWN) on its NestedScrollView, if it has
	 * one. The 200 ms delay gives the rebuilt content time to lay out, and the sheet is checked
	 * for null again because it may be dismissed meanwhile.
	 */
	private void collapseSheet()
	{
		if (!isReady()) return;
		if (sheet.isSheetShowing())
		{
			// Expand the sheet and scroll to the bottom after a short delay.
			H.postDelayed(
				new Runnable()
				{
					@Override
					public void run()
					{
						if (sheet != null)
						{
							sheet.expandSheet();
							if (sheet.getSheetView() instanceof NestedScrollView)
							{
								NestedScrollView view = (NestedScrollView)sheet.getSheetView();
								view.d(View.FOCUS_DOWN);
							}
						}
					}
				},
				200L);
		}
	}

	/**
	 * Colours the app bar and edit button from the destination and refreshes the budget views.
	 * With no destination the colour and icon stay 0, and the button keeps its old drawable
	 * because a zero icon is skipped.
	 */
	private void updateHeader()
	{
		if (!isReady()) return;

		// Update toolbar icon and colors.
		int color = 0;
		int icon = 0;
		final Destination destination = host.getDestination();
		if (destination != null)
		{
			color = destination.getColor();
			icon = destination.getIcon();
		}

		if (appBar != null)
		{
			appBar.setColor(color);
			appBar.setPadding(0, 0, 0, 0);
		}

		if (icon != 0)
		{
			fab.setImageDrawable(ResourceHelper.getDrawable(icon));
			fab.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			fab.setBackgroundTintList(ColorStateList.valueOf(ResourceHelper.getColor(R.color.toolbar_content)));
		}

		if (budgetReport != null)
		{
			budgetReport.setData(IQOverview.getStats(IQOverview.getPeriod()), destination);
		}
		if (budgetView != null)
		{
			budgetView.setData(IQOverview.getPeriod(), destination, false);
		}
	}

	/**
	 * Each calculator hook does nothing when no sheet is ready or the mode has no calculator.
	 */
	private void calcStart()
	{
		if (!isReady()) return;
		if (calculator != null) calculator.start();
	}

	private void calcChanged()
	{
		if (!isReady()) return;
		if (calculator != null) calculator.update();
	}

	private void calcExpanded()
	{
		if (!isReady()) return;
		if (calculator != null) calculator.expandMath();
	}

	/**
	 * After this, any update or show dismisses the sheet until attach() is called again.
	 */
	public void detach()
	{
		activity = null;
	}

	public void attach(AppCompatActivity act, int id)
	{
		activity = act;
		containerId = id;
	}

	/**
	 * Each update first goes through setupSheet(), which may build the sheet or dismiss it, and it
	 * is routed only when that succeeds.
	 */
	public void onUpdate(DM.UpdateType update)
	{
		if (!setupSheet()) return;
		switch (update)
		{
			case ACCOUNT_CALCULATOR:
			case CATEGORY_CALCULATOR:
			case ACCOUNT_BALANCE:
			case ACCOUNT_EXPRESSION:
			case CATEGORY_EXPRESSION:
			case BUDGET_DESTINATION_START:
			{
				calcStart();
				break;
			}
			case ACCOUNT_EDIT_CHANGED:
			case CATEGORY_EDIT_CHANGED:
			{
				calcChanged();
				break;
			}
			case CALCULATOR_EXPAND_MATH:
			{
				calcExpanded();
				break;
			}
			// An icon change recolours the header, then restarts the calculator so it picks up the
			// new look.
			case ACCOUNT_ICON:
			case CATEGORY_ICON:
			{
				updateHeader();
				calcStart();
				break;
			}
		}
	}
	/**
	 * A repeat of the current mode is ignored even when the host differs. When a mode was already
	 * set, setupSheet() returns early on the existing sheet, so the content is rebuilt here.
	 * Example: ACCOUNT_ACTIONS to ACCOUNT_INCOME keeps the account card header and swaps the
	 * action row for the chooser. From a null mode, setupSheet() builds the content itself.
	 */
	public void show(Mode newMode, Host newHost)
	{
		if (mode == newMode) return;
		boolean needUpdate = mode != null;
		mode = newMode;
		host = newHost;
		host.prepare();
		if (setupSheet() && needUpdate)
			buildSheetContent();
	}
	/**
	 * With unsaved budget changes in the budget value mode, back is consumed and a discard prompt
	 * is shown. Otherwise back is handed to the host only when a mode is set and the host is
	 * active; the mode check also keeps a never-set host from being called.
	 */
	public boolean onBackPressed()
	{
		if (mode == Mode.DESTINATION_BUDGET_VALUE && IQOverview.hasBudgetChanges())
		{
			new DiscardDialog().show(activity.getSupportFragmentManager(), null);
			return true;
		}
		return mode != null && host.isActive() && host.onClose(this);
	}
	/**
	 * Dismissal fires the sheet listener, which does the cleanup; nothing happens when no sheet is
	 * showing.
	 */
	public void hide()
	{
		if (sheet != null && sheet.isSheetShowing())
		{
			sheet.dismissSheet();
		}
	}

	/**
	 * Confirmation for leaving budget editing. The first callback registered ends budget editing
	 * through IQOverview.setBudgetEditing(false); the second only dismisses this dialog fragment.
	 */
	public static class DiscardDialog extends DialogFragment
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			MaterialDialog.a_2 builder = new MaterialDialog.a_2(getActivity())
					.b(R.string.budget_discard_changes)
					.c(H.getString(R.string.account_btn_discard_changes))
					.d(ResourceHelper.getColor(R.color.dlg_btn_delete))
					.e(H.getString(R.string.account_btn_keep_editing))
					.a(StackingBehavior.ALWAYS)
					.a(new MaterialDialog.h()
					{
						@Override
						public void a(MaterialDialog materialDialog, DialogAction dialogAction)
						{
							IQOverview.setBudgetEditing(false);
						}
					})
					.b(new MaterialDialog.h()
					{
						@Override
						public void a(MaterialDialog materialDialog, DialogAction dialogAction)
						{
							dismiss();
						}
					});
			return builder.b();
		}
	}
}
