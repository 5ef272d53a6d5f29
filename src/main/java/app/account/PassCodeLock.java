/*
 * Holds the app's pass-code lock as static state: a stored hash of the code, a timeout choice, the
 * last unlock time and a count of active users. isLocked compares the time since the last unlock
 * with the timeout, and shouldLock also needs the active count to be zero, so incrementActiveCount
 * and decrementActiveCount must be called in pairs. Biometric unlock goes through the androidx
 * BiometricPrompt and reports results as AppSettings events. load and save move this state to and
 * from SharedPreferences.
 */
package app.account;

import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.ui.AppUtils;
import app.ui.BackupManager;
import app.ui.DateUtils;
import app.ui.ViewStyles;

import java.util.concurrent.Executor;

import org.bravidor.moneyiq.R;

public abstract class PassCodeLock {

	private static final String TAG = AppFlow.class.getSimpleName ();

	/**
	 * Hex hash from ViewStyles.sha1Hex, or empty when no code is set, as hasPassCode checks.
	 */
	private static String passCode;
	private static int activeCount;
	private static long lastUnlockTime;
	/**
	 * Null until the first canUseBiometric call, after which that first answer is reused.
	 */
	private static Boolean biometricAvailable;
	private static Boolean biometricChecked;
	private static PassCodeTimeout timeout = PassCodeTimeout.SHORT;

	public enum PassCodeTimeout {
		NONE,
		SHORT,
		MEDIUM,
		LONG
	}

	public static void decrementActiveCount () { activeCount--; }
	public static int getActiveCount () { return activeCount; }
	public static PassCodeTimeout getTimeout () { return timeout; }

	public static String getTimeoutLabel (PassCodeTimeout timeout) {
		int res;
		switch (timeout) {
			case NONE:
				res = R.string.prefs_personal_pass_code_timeout_none;
				break;
			case SHORT:
				res = R.string.prefs_personal_pass_code_timeout_short;
				break;
			case MEDIUM:
				res = R.string.prefs_personal_pass_code_timeout_medium;
				break;
			case LONG:
				res = R.string.prefs_personal_pass_code_timeout_long;
				break;
			default:
				return null;
		}
		return AppUtils.getStringOrNull (res);
	}

	/**
	 * For example, SHORT gives 30,000 ms and MEDIUM gives 180,000 ms; even NONE allows a 500 ms
	 * gap.
	 */
	private static long getTimeoutMillis () {
		switch (timeout) {
			case NONE:
				return 500L;
			case SHORT:
				return 30 * 1000L;
			case MEDIUM:
				return 3 * 60 * 1000L;
			case LONG:
				return 10 * 60 * 1000L;
			default:
				return 0L;
		}
	}

	public static void incrementActiveCount () { activeCount++; }

	/**
	 * Only BIOMETRIC_SUCCESS for weak biometrics returns true. Both the no-enrolment result and
	 * other errors return false, and because the answer is cached, enrolling later does not change
	 * it while this static state lives.
	 */
	public static boolean canUseBiometric (Fragment fragment) {
		if (biometricAvailable == null) {
			BiometricManager manager = BiometricManager.from (fragment.getContext ());
			int canAuthenticateResult = manager.canAuthenticate (BiometricManager.Authenticators.BIOMETRIC_WEAK);
			if (canAuthenticateResult == BiometricManager.BIOMETRIC_SUCCESS) {
				biometricAvailable = true;
				biometricChecked = true;
			} else if (canAuthenticateResult == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
				biometricAvailable = false;
				biometricChecked = true;
			} else {
				biometricAvailable = false;
				biometricChecked = false;
			}
		}
		return biometricChecked && biometricAvailable;
	}

	public static boolean isPassCodeCorrect (String value) {
		// Hashes the input and compares it with the stored hash; the plain code is never kept.
		return TextUtils.equals (ViewStyles.sha1Hex (value), passCode);
	}
	public static boolean hasPassCode () { return !TextUtils.isEmpty (passCode); }
	/**
	 * With SHORT and an unlock at time t, the app is still unlocked at t+20 s and locked at t+31
	 * s. A lastUnlockTime of 0 always means locked when a code exists.
	 */
	public static boolean isLocked () { return hasPassCode () && (lastUnlockTime == 0 || DateUtils.now () - lastUnlockTime > getTimeoutMillis ()); }
	public static boolean shouldLock () { return getActiveCount () == 0 && isLocked (); }

	public static void showBiometricPrompt (Fragment fragment) {
		if (canUseBiometric (fragment)) {
			final Executor executor = ContextCompat.getMainExecutor (fragment.getContext ());
			final BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder ();
			// Prompt title and cancel button text
			builder.setTitle (AppUtils.getStringOrNull (R.string.app_name));
			builder.setNegativeButtonText (AppUtils.getStringOrNull (R.string.dlg_btn_cancel));
			final BiometricPrompt.PromptInfo promptInfo = builder.build ();
			// Callbacks run on the fragment's main executor. Both an error, which includes
			// cancelling, and a failed match fire SECURITY_TOUCHID_WRONG.
			BiometricPrompt prompt = new BiometricPrompt (fragment, executor, new BiometricPrompt.AuthenticationCallback () {
				@Override
				public void onAuthenticationError (int errCode, CharSequence errString) {
					super.onAuthenticationError (errCode, errString);
					AppSettings.fireEvent (AppSettings.Event.SECURITY_TOUCHID_WRONG);
				}
				@Override
				public void onAuthenticationFailed () {
					super.onAuthenticationFailed ();
					AppSettings.fireEvent (AppSettings.Event.SECURITY_TOUCHID_WRONG);
				}
				@Override
				public void onAuthenticationSucceeded (BiometricPrompt.AuthenticationResult result) {
					super.onAuthenticationSucceeded (result);
					AppSettings.fireEvent (AppSettings.Event.SECURITY_TOUCHID_VALID);
				}
			});
			prompt.authenticate (promptInfo);
		}
	}

	static void load (SharedPreferences prefs) {
		passCode = prefs.getString ("iq_s_p_s", "");
		// The timeout is saved as an enum ordinal, so reordering PassCodeTimeout changes what
		// stored values mean.
		timeout = PassCodeLock.PassCodeTimeout.values ()[prefs.getInt ("iq_s_ti", PassCodeLock.PassCodeTimeout.SHORT.ordinal ())];
		lastUnlockTime = prefs.getLong ("iq_s_l_a", 0);
	}
	static void save (SharedPreferences.Editor edit) {
		edit.putLong ("iq_s_l_a", lastUnlockTime);
		edit.putString ("iq_s_p_s", passCode);
		edit.putInt ("iq_s_ti", timeout.ordinal ());
	}

	public static void setPassCode (String value) {
		// An empty value clears the code and always fires the event; a new code fires only when
		// its hash differs from the stored one.
		String hash = TextUtils.isEmpty (value) ? "" : ViewStyles.sha1Hex (value);
		if (TextUtils.isEmpty (value) || !TextUtils.equals (hash, passCode)) {
			passCode = hash;
			AppSettings.fireEvent (AppSettings.Event.SECURITY_CODE_CHANGED);
		}
	}
	public static void setTimeout (PassCodeTimeout value) {
		timeout = value;
		AppSettings.fireEvent (AppSettings.Event.SETTINGS);
	}
	public static void markUnlockTime () {
		lastUnlockTime = DateUtils.now ();
		BackupManager.markDirty ();
	}
	public static void unlockApp () {
		// The time is recorded before the event fires, so listeners already see isLocked return
		// false.
		markUnlockTime ();
		AppSettings.fireEvent (AppSettings.Event.SECURITY_UNLOCK_APP);
	}

}
