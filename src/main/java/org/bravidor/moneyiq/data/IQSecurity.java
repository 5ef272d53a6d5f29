/*
 * Stores the app's passcode lock state and runs fingerprint unlocking. The passcode is kept only
 * as a hash, together with a timeout choice and the time of the last unlock, all persisted through
 * saveState and loadState. isUnlockRequired combines these with the sign-in state to decide when
 * to ask again. markUnlocked or unlockApp reset the clock. The fingerprint path is created once by
 * initFingerprint and then started and stopped around the unlock screen. Its results come back as
 * DM updates, never as return values.
 */
package org.bravidor.moneyiq.data;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.helpers.ChangeNotifier;
import org.bravidor.moneyiq.helpers.Strings;
import org.bravidor.moneyiq.helpers.TimeHelper;
import org.bravidor.moneyiq.helpers.ViewUtils;
import org.bravidor.moneyiq.registration.BillingManager;

/**
 * Handles security settings.
 */
public class IQSecurity {

    private static final String TAG = IQ.class.getSimpleName();

    public enum PasscodeTimeout { NONE, SHORT, MEDIUM, LONG };
    /**
     * Maps each timeout to its string resource. A null type throws NullPointerException at the
     * switch.
     */
    public static String getTimeoutLabel(PasscodeTimeout type) {
        int label_id = -1;
        switch (type) {
            case NONE:   label_id = R.string.prefs_personal_pass_code_timeout_none; break;
            case SHORT:  label_id = R.string.prefs_personal_pass_code_timeout_short; break;
            case MEDIUM: label_id = R.string.prefs_personal_pass_code_timeout_medium; break;
            case LONG:   label_id = R.string.prefs_personal_pass_code_timeout_long; break;
        }
        return (label_id >= 0) ? Strings.getString(label_id) : null;
    }

    private static String passcodeHash;
    private static PasscodeTimeout timeout = PasscodeTimeout.SHORT;
    /**
     * Zero means never unlocked, which isUnlockRequired treats as locked.
     */
    private static long lastUnlockTime;
    private static FingerprintListener fingerprintListener;

    /**
     * Keys must match loadState; the timeout is stored by ordinal, so reordering PasscodeTimeout
     * changes the meaning of saved values.
     */
    static void saveState(SharedPreferences.Editor editor) {
        editor.putLong("iq_s_l_a", lastUnlockTime);
        editor.putString("iq_s_p_s", passcodeHash);
        editor.putInt("iq_s_ti", timeout.ordinal());
    }

    static void loadState(SharedPreferences preferences) {
        passcodeHash = preferences.getString("iq_s_p_s", "");
        // With no saved value the timeout falls back to NONE, not the field's SHORT default. A
        // stored ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
        timeout = PasscodeTimeout.values()[preferences.getInt("iq_s_ti", PasscodeTimeout.NONE.ordinal())];
        lastUnlockTime = preferences.getLong("iq_s_l_a", 0);
    }

    /**
     * An empty or null passcode clears the lock and always fires SECURITY_CODE_CHANGED. Setting
     * the same non-empty passcode again returns without an event.
     */
    public static void setPasscode(String passcode) {
        String newVal = TextUtils.isEmpty(passcode) ? "" : ViewUtils.hash(passcode);
        if (!TextUtils.isEmpty(passcode) && TextUtils.equals(newVal, passcodeHash)) {
            return;
        }
        passcodeHash = newVal;
        DM.fireUpdate(DM.UpdateType.SECURITY_CODE_CHANGED);
    }

    /**
     * Example: with LONG (600000 ms), an unlock 11 minutes ago gives 660000 > 600000, so unlock is
     * required. With no passcode, or nobody signed in, it never is.
     */
    public static boolean isUnlockRequired() {
        return hasPasscode() && BillingManager.isSignedIn() &&
                (lastUnlockTime == 0 || TimeHelper.now() - lastUnlockTime > getLockTimeoutMillis());
    }

    public static PasscodeTimeout getPasscodeTimeout() {
        return timeout;
    }

    public static void setPasscodeTimeout(PasscodeTimeout t) {
        timeout = t;
        DM.fireUpdate(DM.UpdateType.SETTINGS);
    }

    public static boolean checkPasscode(String passcode) {
        // Compares hashes only. With no passcode set, the stored hash is empty, and the result
        // depends on what ViewUtils.hash returns.
        return TextUtils.equals(ViewUtils.hash(passcode), passcodeHash);
    }

    public static boolean hasPasscode() {
        return !TextUtils.isEmpty(passcodeHash);
    }

    public static boolean isFingerprintReady() {
        return !Strings.isFingerprintApiAvailable() ? false : (fingerprintListener != null) && fingerprintListener.isFingerprintAvailable();
    }

    /**
     * Creates the listener once. Later calls keep the existing one, and its callbacks are the only
     * way fingerprint results reach the rest of the app.
     */
    public static void initFingerprint() {
        if (Strings.isFingerprintApiAvailable() && fingerprintListener == null) {
            fingerprintListener = new FingerprintListener.FingerprintAuthFactory(
                (FingerprintManager) Strings.getContext().getSystemService(Context.FINGERPRINT_SERVICE)
            ).build(new FingerprintListener.TouchIdCallback() {
                @Override
                public void onSuccess() {
                    DM.fireUpdate(DM.UpdateType.SECURITY_TOUCHID_VALID);
                }
                @Override
                public void onFailure() {
                    DM.fireUpdate(DM.UpdateType.SECURITY_TOUCHID_WRONG);
                }
            });
        }
    }

    public static void startFingerprint() {
        if (Strings.isFingerprintApiAvailable() && fingerprintListener != null) {
            try {
                // A SecurityException from starting authentication is swallowed, so the call then
                // simply starts nothing.
                if (fingerprintListener.isFingerprintAvailable()) fingerprintListener.startListening();
            } catch (SecurityException ignored) {}
        }
    }

    public static void stopFingerprint() {
        if (Strings.isFingerprintApiAvailable() && fingerprintListener != null) {
            fingerprintListener.stopListening();
        }
    }

    /**
     * Resets the timeout window used by isUnlockRequired; unlockApp also announces the unlock.
     */
    public static void markUnlocked() {
        lastUnlockTime = TimeHelper.now();
        ChangeNotifier.notifyChanged();
    }

    public static void unlockApp() {
        markUnlocked();
        DM.fireUpdate(DM.UpdateType.SECURITY_UNLOCK_APP);
    }

    /**
     * Milliseconds a session stays unlocked: NONE is 500 ms, not zero, so an immediate re-check
     * right after unlocking still passes.
     */
    private static long getLockTimeoutMillis() {
        switch (timeout) {
            case NONE    : return 500;
            case SHORT   : return 30000;
            case MEDIUM  : return 180000;
            case LONG    : return 600000;
        }
        return 0;
    }

    @TargetApi(23)
    private static class FingerprintListener extends FingerprintManager.AuthenticationCallback {
        public interface TouchIdCallback {
            void onSuccess();
            void onFailure();
        }

        public static class FingerprintAuthFactory {
            private final FingerprintManager fingerprintManager;

            FingerprintAuthFactory(FingerprintManager fingerprintManager) {
                this.fingerprintManager = fingerprintManager;
            }

            public FingerprintListener build(TouchIdCallback touchIdCallback) {
                return new FingerprintListener(fingerprintManager, touchIdCallback);
            }
        }

        private final FingerprintManager fingerprintManager;
        private final TouchIdCallback callback;

        private CancellationSignal cancellationSignal;
        /**
         * Set by stopListening, so the cancel error that follows is not shown as a toast.
         */
        private boolean cancelled;

        private Cipher cipher;
        private KeyStore keyStore;
        private KeyGenerator keyGenerator;

        private FingerprintListener(FingerprintManager fingerPrintManager, TouchIdCallback callback) {
            this.fingerprintManager = fingerPrintManager;
            this.callback = callback;
        }

        /**
         * Returns false on any checked key-store or cipher error, and startListening then does
         * nothing. createKey runs each time, generating the key under alias "moneyone" again
         * before it is read back. RuntimeExceptions thrown by createKey are not caught here.
         */
        private boolean initCipher() {
            try {
                if (keyStore == null) {
                    keyStore = KeyStore.getInstance("AndroidKeyStore");
                }
                createKey();
                // The key store must be loaded before getKey can read the alias.
                keyStore.load(null);
                SecretKey key = (SecretKey) keyStore.getKey("moneyone", null);
                // AES/CBC/PKCS7 matches the block mode and padding the key was generated with; a
                // different transformation would fail at init.
                cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7);
                cipher.init(Cipher.ENCRYPT_MODE, key);
                return true;
            }
            catch (NoSuchPaddingException | KeyStoreException | CertificateException
                    | UnrecoverableKeyException | IOException
                    | NoSuchAlgorithmException | InvalidKeyException ignored) {
                return false;
            }
        }

        void startListening() {
            if (initCipher()) {
                FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                // Checked after the cipher is prepared, so a lost enrollment or lock screen aborts
                // before authenticate is called.
                if (!isFingerprintAvailable()) {
                    return;
                }
                // A new signal per session, because a cancelled CancellationSignal can't be
                // reused.
                cancellationSignal = new CancellationSignal();
                cancelled = false;
                fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
            }
        }

        void stopListening() {
            if (cancellationSignal != null) {
                cancelled = true;
                cancellationSignal.cancel();
                cancellationSignal = null;
            }
        }

        /**
         * All three must hold: hardware present, at least one enrolled fingerprint, and a secure
         * lock screen.
         */
        boolean isFingerprintAvailable() {
            return fingerprintManager.isHardwareDetected() &&
                    fingerprintManager.hasEnrolledFingerprints() &&
                    ((KeyguardManager) Strings.getContext().getSystemService(Context.KEYGUARD_SERVICE)).isDeviceSecure();
        }

        void createKey() {
            try {
                keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder("moneyone",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                keyGenerator.generateKey();
            } catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            // Errors are shown to the user only if this code didn't cancel the session and the
            // system didn't report a cancel.
            if (!cancelled && errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                Strings.showToast(errString, false);
            }
        }

        @Override
        public void onAuthenticationFailed() {
            callback.onFailure();
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            // Help messages, such as a partial read, are reported as failures, so the UI reacts as
            // it does to a wrong finger.
            callback.onFailure();
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            callback.onSuccess();
        }
    }
}
