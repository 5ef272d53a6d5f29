/*
 * Moves user data in and out of the app. The "data" database file is copied byte for byte to, or
 * from, a document the user picks through activity-result launchers, and transactions with account
 * balances are exported to a file shared through a chooser. registerLaunchers must run before
 * startExport or launchImport, because both launchers stay null until then. An import overwrites
 * the database file, then asks AppFlow.restoreLatest to reload the newest backup entry, and the
 * outcome is reported with toasts. Two row classes render records as labelled fields joined by
 * separator characters.
 */
package app.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.FileUtils;
import android.text.TextUtils;
import android.util.Pair;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import app.list.ListItemBase;
import app.account.Amount;
import app.ui.AppUtils;
import app.ui.CsvExporter;
import app.ui.DateUtils;

import androidx.activity.result.contract.ActivityResultContracts.GetContent;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

import org.bravidor.moneyiq.R;

public abstract class BackupHelper {
	public static void startExport() {
		// Slashes and dots in the formatted date are replaced with underscores so the date fits in
		// a file name.
		String fileName = AppUtils.getStringOrNull(R.string.app_name) +
				"_BACKUP" + '_'
				+ DateUtils.formatDate(DateUtils.now(), DateUtils.DateStyle.SHORT).replace('/', '_').replace('.', '_');
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/octet-stream");
		intent.putExtra(Intent.EXTRA_TITLE, fileName);
		// The user picks a save location; the result arrives in handleExportResult.
		exportLauncher.launch(intent);
	}

	public static void exportAndShare(final Context context, final String subject, final String text, Pair dateRange,
			final Runnable end) {
		String fileName = AppUtils.getStringOrNull(R.string.app_name)
				+ '_' + DateUtils.formatDate(DateUtils.now(), DateUtils.DateStyle.SHORT).replace('/', '_').replace('.', '_');
		final CsvExporter exporter = new CsvExporter(AppUtils.getStringOrNull(R.string.app_name) + "/export", fileName);
		// Collecting transactions and accounts happens on the calling thread; only building the
		// rows and writing the file run on the new thread.
		Ledger ledger = new Ledger(new AccountFilter(dateRange, false));
		BudgetCore.addTransactionsTo(ledger);
		Collection<Transaction> transactions = ledger.getSorted(null);
		final ArrayList<Account2> accounts = new ArrayList<>();
		AccountManager.fillActive(accounts);
		new Thread() {
			@Override public void run() {
				ArrayList<TransactionRow> transactionRows = new ArrayList<>();
				for (Transaction tr : transactions) {
					transactionRows.add(new TransactionRow(tr));
				}
				ArrayList<AccountRow> accountRows = new ArrayList<>();
				for (Account2 acc : accounts) {
					// Every active account must be an Account, or this cast throws on the
					// worker thread.
					accountRows.add(new AccountRow(acc, ((Account) acc).getBalance()));
				}
				// Transactions and accounts go into one file, separated by endRow.
				exporter.export(null, transactionRows);
				exporter.endRow();
				exporter.export(null, accountRows);
				final Uri uri = exporter.toUri();
				// Sharing is posted only when a file URI was produced; end runs in both cases
				// unless an exception stops the thread first.
				if (uri != null) {
					//noinspection Convert2MethodRef
					AppUtils.postOnUiThread(() -> share(subject, text, uri, context));
				}
				AppUtils.runOnUiThread(end);
			}

			// Subject and text are added only when non-empty; the file itself goes in
			// EXTRA_STREAM.
			void share(String subject, String text, Uri uri, Context context) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/html");
				if (!TextUtils.isEmpty(subject)) {
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				}
				if (!TextUtils.isEmpty(text)) {
					intent.putExtra(Intent.EXTRA_TEXT, text);
				}
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				AppUtils.startActivitySafely(context,
						Intent.createChooser(
								intent,
								AppUtils.getStringOrNull(R.string.prefs_personal_export)));
			}
		}.start();
	}

	public static void launchImport() {
		importLauncher.launch("application/octet-stream");
	}

	/**
	 * Raw launcher types, and both are null until registerLaunchers runs.
	 */
	private static ActivityResultLauncher
			exportLauncher, importLauncher;

	/**
	 * AndroidX requires registerForActivityResult to be called before the activity is started, so
	 * call this during activity setup.
	 */
	public static void registerLaunchers(final AppCompatActivity activity) {
		exportLauncher = activity.registerForActivityResult(
				new StartActivityForResult(),
				result -> handleExportResult(activity, result));

		importLauncher = activity.registerForActivityResult(
				new GetContent(),
				uri -> restoreFromUri(activity, uri));
	}

	/**
	 * Success needs an OK result, a non-null URI and a copy without exceptions; every other path
	 * ends in the failure toast.
	 */
	private static void handleExportResult(final AppCompatActivity activity, ActivityResult result) {
		if (result.getResultCode() == Activity.RESULT_OK) {
			if (result.getData() != null) {
				Intent intent = result.getData();
				if (intent.getData() != null) {
					Uri uri = intent.getData();
					try {
						// The database is closed before its file is read.
						AppFlow.getDatabase().close();
						File currentDB = activity.getDatabasePath("data");
						OutputStream outputDB = activity.getContentResolver().openOutputStream(uri);
						InputStream inputDB = new FileInputStream(currentDB);
						Objects.requireNonNull(outputDB);
						FileUtils.copy(inputDB, outputDB);
						inputDB.close();
						outputDB.flush();
						outputDB.close();
						AppUtils.showToast(AppUtils.getStringOrNull(R.string.ui_process_successful), true);
						return;
					} catch (Exception ignored) {}
				}
			}
		}
		AppUtils.showToast(AppUtils.getStringOrNull(R.string.ui_process_failed), true);
	}

	private static void restoreFromUri(final AppCompatActivity activity, Uri uri) {
		// A null URI, as when the picker is cancelled, returns without any toast.
		if (uri == null) {
			return;
		}
		try {
			AppFlow.getDatabase().close();
			File currentDB = activity.getDatabasePath("data");
			InputStream inputDB = activity.getContentResolver().openInputStream(uri);
			// Opening the FileOutputStream truncates the current database file before the copy.
			OutputStream outputDB = new FileOutputStream(currentDB);
			Objects.requireNonNull(inputDB);
			FileUtils.copy(inputDB, outputDB);
			inputDB.close();
			outputDB.flush();
			outputDB.close();
			AppSettings.fireEvent(AppSettings.Event.PARAMS);
			// This call reports the outcome. Exceptions thrown before it are reported as a failed
			// restore.
			AppFlow.restoreLatest(BackupHelper::onRestoreSuccess, BackupHelper::onRestoreFailed);
		} catch (Exception e) {
			onRestoreFailed();
		}
	}

	private static void onRestoreSuccess() {
		AppUtils.showToast(AppUtils.getStringOrNull(R.string.backup_restore_message_success), true);
		AppSettings.fireEvent(AppSettings.Event.SETTINGS_FINISH);
	}

	private static void onRestoreFailed() {
		AppUtils.showToast(AppUtils.getStringOrNull(R.string.backup_restore_message_failed), true);
	}

	/**
	 * Joins a label and a value with one separator character; the rows join pairs with a different
	 * one.
	 */
	private static String formatPair(String id, String value) {
		return id + "\u2017" + value;
	}

	/**
	 * Equality and hash use the account and the balance, compared through the same values array.
	 */
	private static final class AccountRow extends ListItemBase {
		private final Account2 account;
		private final Amount balance;

		private AccountRow(final Account2 account, final Amount balance) {
			this.account = account;
			this.balance = balance;
		}

		@Override public String toString() {
			return formatPair(AppUtils.getStringOrNull(R.string.account_prefs_name), getNameText()) + "\u02e0" +
					formatPair(AppUtils.getStringOrNull(R.string.account_balance), getBalanceText()) + "\u02e0" +
					formatPair(AppUtils.getStringOrNull(R.string.currency), getCurrencyText());
		}

		private String getCurrencyText() {
			return account.getCurrency().getIso();
		}

		private String getBalanceText() {
			return balance.toString();
		}

		private String getNameText() {
			return account.getTitle();
		}

		private boolean sameValues(Object o) {
			//noinspection EqualsWhichDoesntCheckParameterClass
			if (o == null) return false;
			// An exact class match is required, so subclasses never compare equal.
			if (AccountRow.class != o.getClass()) return false;
			return Arrays.equals(values(), ((AccountRow) o).values());
		}

		@Override public final int hashCode() {
			return HashUtil.hash(AccountRow.class, values());
		}

		@Override public final boolean equals(Object o) {
			return sameValues(o);
		}

		private Object[] values() {
			return new Object[] { account, balance };
		}
	}

	/**
	 * Renders ten labelled fields in a fixed order; equality uses only the wrapped transaction.
	 */
	private static final class TransactionRow extends ListItemBase {
		private final Transaction transaction;

		private TransactionRow(final Transaction transaction) {
			this.transaction = transaction;
		}

		@Override public String toString() {
			return formatPair(AppUtils.getStringOrNull(R.string.transaction_time), getDateText()) + "\u02e0" +
					formatPair(AppUtils.getStringOrNull(R.string.account_prefs_item_type), getTypeText()) + "\u02e0" +
					formatPair(AppUtils.getStringOrNull(R.string.transaction_account_from), getFromAccountText()) + "\u02e0" +
					formatPair(
							AppUtils.getStringOrNull(R.string.transaction_account_to)
									+ "/"
									+ AppUtils.getStringOrNull(R.string.transaction_to_category),
							getToText()) + "\u02e0" +
					formatPair(AppUtils.getStringOrNull(R.string.transaction_amount), getAmountText()) + "\u02e0" +
					formatPair(AppUtils.getStringOrNull(R.string.currency), getCurrencyText()) + "\u02e0" +
					formatPair(AppUtils.getStringOrNull(R.string.transaction_amount) + " 2", getAmount2Text()) + "\u02e0" +
					formatPair(AppUtils.getStringOrNull(R.string.currency) + " 2", getCurrency2Text()) + "\u02e0" +
					formatPair(AppUtils.getStringOrNull(R.string.tag_management), getTagsText()) + "\u02e0" +
					formatPair(AppUtils.getStringOrNull(R.string.transaction_notes), getNotes());
		}

		private String getNotes() {
			// A null memo becomes an empty field rather than the text "null".
			return transaction.getMemo() == null ? "" : transaction.getMemo();
		}

		private String getDateText() {
			return DateUtils.formatDate(transaction.getDate(), DateUtils.DateStyle.SHORT);
		}

		private String getCurrencyText() {
			return TransactionEditor.getSourceCurrency(transaction).getIso();
		}

		private String getFromAccountText() {
			// A child category is shown through format_value_braces with the parent title and its
			// own title; a top-level category shows its title only.
			Account2 category = transaction.getCategory();
			return category.getParent() == null
					? category.getTitle()
					: AppUtils.getStringFormatted(
							R.string.format_value_braces,
							category.getParent().getTitle(),
							category.getTitle());
		}

		private String getAmountText() {
			return TransactionEditor.getAmount(transaction).toString();
		}

		private String getTagsText() {
			// A null tag set gives an empty field. Names are joined with "; " in HashSet iteration
			// order, so the order is not fixed.
			HashSet<IdLevel> tags = transaction.getTags();
			if (tags == null) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			for (IdLevel tag : tags) {
				if (sb.length() != 0) {
					sb.append("; ");
				}
				sb.append(tag.getName());
			}
			return sb.toString();
		}

		private String getCurrency2Text() {
			return TransactionEditor.getTransactionCurrency(transaction).getIso();
		}

		private String getToText() {
			Account2 category = transaction.getDestCategory();
			return category.getParent() == null
					? category.getTitle()
					: AppUtils.getStringFormatted(
							R.string.format_value_braces,
							category.getParent().getTitle(),
							category.getTitle());
		}

		private String getAmount2Text() {
			return TransactionEditor.getAmountDefault(transaction).toString();
		}

		private String getTypeText() {
			// An income category takes priority over an expense category; a transaction with
			// neither is labelled a transfer.
			return AppUtils.getStringOrNull(transaction.hasIncomeCategory()
					? R.string.transaction_income
					: transaction.hasExpenseCategory() ? R.string.transaction_expense : R.string.transaction_transfer);
		}

		@Override public final int hashCode() {
			return HashUtil.hash(TransactionRow.class, values());
		}

		@Override public final boolean equals(Object o) {
			return sameValues(o);
		}

		private boolean sameValues(Object o) {
			//noinspection EqualsWhichDoesntCheckParameterClass
			if (o == null) return false;
			if (TransactionRow.class != o.getClass()) return false;
			return Arrays.equals(values(), ((TransactionRow) o).values());
		}

		private Object[] values() {
			return new Object[] { transaction };
		}
	}
}
