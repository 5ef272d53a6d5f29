/*
 * Drives a sign-in and registration screen where the user types an email or picks Google or
 * Facebook. Each choice first asks the auth backend which sign-in method already owns the email.
 * Email choices end in a DM.notifyUpdate event for sign-up or password sign-in. Provider choices
 * build an AuthProviderHandler; on success they either switch to the provider already registered
 * for the email or sign in with the credential, linking a carried credential afterwards. An
 * anonymous user is offered a merge and has data backed up and synced first, and SignInObserver
 * lets DM events restart a provider sign-in.
 */
package org.bravidor.moneyiq.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.firebase.auth.FirebaseAuthUserCollisionException;

import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.ActivityPremium;
import org.bravidor.moneyiq.ActivityRegistration;
import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.data.DM;
import org.bravidor.moneyiq.data.IQ;
import org.bravidor.moneyiq.data.IQPremium;
import org.bravidor.moneyiq.helpers.H;
import org.bravidor.moneyiq.helpers.LayoutHelper;
import org.bravidor.moneyiq.helpers.ResourceHelper;
import org.bravidor.moneyiq.helpers.Settings;
import org.bravidor.moneyiq.registration.AuthHelper;
import org.bravidor.moneyiq.registration.AuthProviderHandler;
import org.bravidor.moneyiq.registration.EditorActionHelper;
import org.bravidor.moneyiq.registration.FacebookProviderHandler;
import org.bravidor.moneyiq.registration.GoogleProviderHandler;
import org.bravidor.moneyiq.registration.SignInCredential;
import org.bravidor.moneyiq.registration.TaskFailureLogger;
import org.bravidor.moneyiq.views.account.AppBarLayoutIQ;
import org.bravidor.moneyiq.widgets.ToolBarIQ;

/**
 * Button taps arrive through onClick and the keyboard's done action through onDone; both routes
 * for email input end in submitEmail.
 */
public class FragmentRegistrationAuthMethods extends Fragment implements View.OnClickListener, EditorActionHelper.Listener {
    private static final String LOG_TAG = "FragmentRegistrationAuthMethods";

    /**
     * Ordinals index authHandlers, so GOOGLE uses slot 0 and FACEBOOK slot 1, giving each provider
     * exactly one slot.
     */
    private enum Provider {GOOGLE, FACEBOOK}

    private Button premiumButton;
    private Button emailButton;
    private Button googleButton;
    private Button facebookButton;
    private AppBarLayoutIQ appBarLayout;
    private ToolBarIQ toolBar;
    private android.support.v7.widget.m emailField;
    private TextInputLayout emailLayout;
    /**
     * Created in d once emailLayout has been found, because its constructor reads its error
     * strings from that layout's resources.
     */
    private EmailValidator emailValidator;
    /**
     * Final, so the instance added to DM in d is the same one removed in h.
     */
    private final SignInObserver observer = new SignInObserver();
    /**
     * Holds at most one handler per provider. A new sign-in releases the previous handler in that
     * slot before replacing it, and A releases all of them.
     */
    private AuthProviderHandler[] authHandlers = new AuthProviderHandler[Provider.values().length];

    /**
     * Reacts only to REGISTRATION_SIGN_IN_IDP updates; every other update type falls through the
     * switch with no effect.
     */
    class SignInObserver implements Observer {
        @Override public void update(Observable o, Object arg) {
            // The casts assume DM notifies with a Settings.SettingsNotifier as the observable and
            // a DM.UpdateType as the argument; any other pairing throws ClassCastException.
            Settings.SettingsNotifier settings = (Settings.SettingsNotifier) o;
            DM.UpdateType type = (DM.UpdateType) arg;
            switch (type) {
                case REGISTRATION_SIGN_IN_IDP:
                    // The credential's provider id chooses the provider, and the same credential
                    // travels on as the one to link once that provider has signed in.
                    SignInCredential cred = (SignInCredential) settings.getValue();
                    signInWithProviderId(cred.getProviderId(), cred);
                    break;
            }
        }
    }

    // Sign in with a provider (Google, Facebook)
    private void signInWithProviderId(String providerId, final SignInCredential linkCredential) {
        // Only the exact ids "google.com" and "facebook.com" map to a provider; null, "password"
        // or any other id leaves provider null and the call does nothing.
        Provider provider = null;
        if (TextUtils.equals(providerId, "google.com")) {
            provider = Provider.GOOGLE;
        } else
        if (TextUtils.equals(providerId, "facebook.com")) {
            provider = Provider.FACEBOOK;
        }
        if (provider != null) {
            signInWithProvider(provider, linkCredential);
        }
    }

    private void signInWithProvider(final Provider provider, final SignInCredential linkCredential) {
        // Later callbacks either hide this progress dialog or replace it with an error.
        RegistrationHelper.showProgress(m(), H.getString(R.string.registration_sign_in_progress));
        // Only a carried link credential supplies an email. For example, a Facebook sign-in that
        // found the email registered under "google.com" passes its credential, and its email
        // reaches the Google handler.
        String authenticatedEmail = linkCredential != null ? linkCredential.getEmail() : null;
        final AuthProviderHandler h = authHandlers[provider.ordinal()];
        // Releasing the old handler first keeps a repeated tap from leaving two handlers for one
        // provider, both receiving activity results.
        if (h != null) h.release();
        AuthProviderHandler newHandler = null;
        switch (provider) {
            case GOOGLE:
                newHandler = new GoogleProviderHandler(this, authenticatedEmail); break;
            case FACEBOOK:
                // Unlike the Google handler, the Facebook handler receives no email hint.
                newHandler = new FacebookProviderHandler(0); break;
        }
        authHandlers[provider.ordinal()] = newHandler;
        newHandler.setCallback(new AuthProviderHandler.Callback() {
            @Override public void onError(Bundle data) {
                // An error bundle without a non-empty "error_msg" only hides progress, and no
                // message is shown.
                String error = data.getString("error_msg", null);
                if (!TextUtils.isEmpty(error)) {
                    RegistrationHelper.showErrorMessage(m(), R.string.ui_process_failed, error);
                } else RegistrationHelper.hideProgress();
            }

            @Override public void onSuccess(final SignInCredential credential) {
                // Looks up the method the backend records for the credential's email, so a user
                // who first registered another way is redirected rather than signed in under a
                // second method.
                RegistrationHelper.fetchSignInProvider(AuthHelper.getAuth(), credential.getEmail(), credential.getProviderId())
                        .a(new com.google.android.gms.tasks.b_2<String>() {
                            @Override public void a(com.google.android.gms.tasks.e<String> task) {
                                // If there was an error
                                if (!task.b()) {
                                    RegistrationHelper.showError(m(), R.string.welcome_error_sign_in_connection, R.string.ui_connection_failed_try_again);
                                    return;
                                }

                                // Worked cases: "" means no account, so the sign-up event is sent;
                                // "password" sends the email sign-in event; "facebook.com" after a
                                // Google sign-in restarts with Facebook, carrying the Google
                                // credential to link; a value equal to the credential's own
                                // provider id goes to signInOrLinkCredential with sync true.
                                String signInMethod = task.c();
                                DM.UpdateType type;
                                if (signInMethod != null) {
                                    if (TextUtils.isEmpty(signInMethod)) {
                                        RegistrationHelper.hideProgress();
                                        type = DM.UpdateType.REGISTRATION_SIGN_UP_EMAIL;
                                    } else
                                    if ("password".equalsIgnoreCase(signInMethod)) {
                                        RegistrationHelper.hideProgress();
                                        type = DM.UpdateType.REGISTRATION_SIGN_IN_EMAIL;
                                    } else
                                    if (!TextUtils.equals(credential.getProviderId(), signInMethod)) {
                                        signInWithProviderId(signInMethod, credential);
                                        return;
                                    } else {
                                        signInOrLinkCredential(credential, linkCredential, true);
                                        return;
                                    }
                                } else {
                                    RegistrationHelper.showError(m(), R.string.welcome_error_sign_in_connection, R.string.ui_connection_failed_try_again);
                                    return;
                                }
                                // Only the empty and "password" branches reach this line; every
                                // other branch has already returned.
                                DM.notifyUpdate(type, credential, 0L);
                            }
                        });
            }
        });
        // The callback is attached before signIn is called, so results from the flow can be
        // delivered through it.
        newHandler.signIn(this);
    }

    /**
     * For an anonymous current user, the data is backed up first. sync true asks the user whether
     * to merge, and sync false skips the backup, since it has already run. Any other user
     * signs in with the credential directly.
     */
    private void signInOrLinkCredential(final SignInCredential credential, final SignInCredential linkCredential, boolean sync) {
        // The current user decides the path. An anonymous user with sync true goes to the merge
        // dialog; any other case signs in with the credential immediately.
        com.google.firebase.auth.h user = AuthHelper.getCurrentUser();
        final boolean isAnonymous = (user != null) && (user.b());
        if (isAnonymous && sync) {
            if (sync) {
                // Both answers run syncBackupData: the first Runnable passes shouldMerge true and
                // the second passes false.
                RegistrationHelper.showMergeDataDialog(m(), new Runnable() {
                    @Override
                    public void run() {
                        syncBackupData(true, credential, linkCredential);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        syncBackupData(false, credential, linkCredential);
                    }
                });
            } else {
                syncBackupData(false, credential, linkCredential);
            }

        } else {
            RegistrationHelper.showProgress(m(), H.getString(R.string.registration_sign_in_progress));
            // Signs in with the provider credential. TaskFailureLogger logs an unsuccessful
            // attempt, and the next listener handles both outcomes.
            AuthHelper.getAuth()
                .a(credential.getAuthCredential())
                .a(new TaskFailureLogger(LOG_TAG,
                        "Firebase sign in with credential " + credential.getAuthCredential().a() + " unsuccessful."))
                .a(new com.google.android.gms.tasks.b_2<com.google.firebase.auth.c>() {
                    @Override public void a(com.google.android.gms.tasks.e<com.google.firebase.auth.c> task) {
                        com.google.android.gms.tasks.e finalTask = null;
                        com.google.android.gms.tasks.b_2 finalListener = null;
                        if (task.b()) {
                            // Sign in was successful, now need to check if there is an account to link.
                            if (linkCredential != null && linkCredential.getAuthCredential() != null) {
                                finalTask = task.c().a().b(linkCredential.getAuthCredential()).a(new TaskFailureLogger(LOG_TAG, "Error linking with credential " + linkCredential.getAuthCredential().a()));
                                finalListener = new com.google.android.gms.tasks.b_2<com.google.firebase.auth.c>() {
                                    @Override
                                    public void a(com.google.android.gms.tasks.e<com.google.firebase.auth.c> task) {
                                        RegistrationHelper.finishSignIn(m(), linkCredential);
                                    }
                                };
                            } else {
                                // No account to link.
                                RegistrationHelper.finishSignIn(m(), isAnonymous ? credential : linkCredential);
                                return;
                            }
                        } else {
                            Exception taskException = task.d();
                            // A collision is answered by fetching the method already recorded for
                            // the credential's email, so the user can be redirected to it.
                            if (taskException instanceof FirebaseAuthUserCollisionException) {
                                finalTask = RegistrationHelper.fetchSignInProviderForEmail(AuthHelper.getAuth(), credential.getEmail());
                                finalListener = new com.google.android.gms.tasks.b_2<String>() {
                                    @Override
                                    public void a(com.google.android.gms.tasks.e<String> task) {
                                        if (task.b()) {
                                            // "password" sends the email sign-in event with this
                                            // credential. A different provider id restarts sign-in
                                            // with that provider, carrying this credential to
                                            // link. The same id as the credential that just
                                            // collided is shown as a failure. A null or empty
                                            // result falls through to the connection error below.
                                            String signInMethod = task.c();
                                            if (signInMethod != null && !TextUtils.isEmpty(signInMethod)) {
                                                if (TextUtils.equals(signInMethod, "password")) {
                                                    RegistrationHelper.hideProgress();
                                                    DM.notifyUpdate(DM.UpdateType.REGISTRATION_SIGN_IN_EMAIL, credential, 0L);
                                                    return;
                                                } else
                                                if (!TextUtils.equals(signInMethod, credential.getAuthCredential().a())) {
                                                    signInWithProviderId(signInMethod, credential);
                                                    return;
                                                } else {
                                                    RegistrationHelper.showError(m(), R.string.ui_process_failed, R.string.ui_connection_failed_try_again);
                                                    return;
                                                }
                                            }
                                        }
                                        RegistrationHelper.showError(m(), R.string.welcome_error_sign_in_connection, R.string.ui_connection_failed_try_again);
                                    }
                                };

                            } else {
                                // Any other failure is logged and only hides progress; the user
                                // sees no message.
                                Log.e(LOG_TAG, "Unexpected exception when signing in with credential " +
                                        credential.getAuthCredential().a() + " unsuccessful.", taskException);
                                RegistrationHelper.hideProgress();
                                return;
                            }
                        }
                        // Both branches that reach this line, link and collision, have assigned
                        // finalTask and finalListener.
                        finalTask.a(finalListener);
                    }
                });
        }
    }

    // Back up the anonymous user's data, then continue the sign in.
    private void syncBackupData(final boolean shouldMerge, final SignInCredential credential, final SignInCredential linkCredential) {
        // The data is backed up, then synced. Only after both succeed are the flags set and
        // sign-in resumed with sync false, so the merge dialog is not shown a second time.
        RegistrationHelper.showProgress(m(), H.getString(R.string.registration_sync_data_progress));
        IQ.backupData(
                new Runnable() {
                    @Override
                    public void run() {
                        IQ.syncData(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Records that an anonymous backup exists and whether the
                                        // user chose to merge; both flags are set before sign-in
                                        // resumes.
                                        DM.setFlag(DM.Flag.BACKUP_DATA_ANONYM_AVAILABLE, true);
                                        DM.setFlag(DM.Flag.BACKUP_DATA_MERGE, shouldMerge);
                                        signInOrLinkCredential(credential, linkCredential, false);
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        RegistrationHelper.showError(m(), R.string.registration_sync_data_error_title, R.string.ui_connection_failed_try_again);
                                    }
                                }
                        );
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        // A backup failure ends the chain here, and the sync is never attempted.
                        RegistrationHelper.showError(m(), R.string.backup_data_error_title, R.string.backup_data_error_content);
                    }
                }
        );
    }

    private void submitEmail() {
        // The validator shows its own inline error, so an empty or malformed address stops here
        // without a network call.
        String email = emailField.getText().toString();
        if (emailValidator.validate(email)) {
            signInWithEmail(email);
        }
    }

    private void showKeyboardFor(final View view) {
        // Focus and the keyboard are requested 500 ms later on the given view, not during setup
        // itself.
        H.postDelayed(
                new Runnable() {
                    @Override public void run() {
                        view.requestFocus();
                        H.showKeyboard(view);
                    }
                },
                500L);
    }

    private void signInWithEmail(final String email) {
        RegistrationHelper.showProgress(m(), H.getString(R.string.registration_sign_in_progress));
        RegistrationHelper.fetchSignInProvider(AuthHelper.getAuth(), email, "password")
                .a(m(), new com.google.android.gms.tasks.d<String>() {
                    // A null method means the lookup failed. An empty one means no account, so a
                    // sign-up dialog appears. "password" sends the email sign-in event. Any other
                    // method, e.g. "google.com", starts that provider with a credential holding
                    // only the email.
                    @Override public void a(String signInMethod) {
                        // Failed to get sign in methods from server. Cannot proceed with sign in.
                        if (signInMethod == null) {
                            RegistrationHelper.showError(m(), R.string.welcome_error_sign_in_connection, R.string.ui_connection_failed_try_again);
                            return;
                        }

                        // An empty sign in method means there is no account for this email.
                        if (TextUtils.isEmpty(signInMethod)) {
                            // The sign-up event fires only if the dialog's Runnable is run.
                            RegistrationHelper.showSignUpDialog(m(), new Runnable() {
                                @Override public void run() {
                                    RegistrationHelper.hideProgress();
                                    DM.notifyUpdate(DM.UpdateType.REGISTRATION_SIGN_UP_EMAIL,
                                            new SignInCredential.Builder(email).setProviderId("password").build(), 0L);
                                }
                            });
                        } else
                        if ("password".equalsIgnoreCase(signInMethod)) {
                            RegistrationHelper.hideProgress();
                            DM.notifyUpdate(
                                    DM.UpdateType.REGISTRATION_SIGN_IN_EMAIL,
                                    new SignInCredential.Builder(email).setProviderId("password").build(),
                                    0L);
                        } else {
                            signInWithProviderId(signInMethod, new SignInCredential.Builder(email).build());
                        }
                    }
                })
                .a(new com.google.android.gms.tasks.c() {
                    @Override public void a(Exception e) {
                        RegistrationHelper.hideProgress();
                    }
                });
    }

    private void updateAppBar() {
        // The app bar layout follows the type reported by ActivityRegistration each time this
        // runs.
        int type = ActivityRegistration.getAppBarType();
        appBarLayout.setup(type, 0, false);
    }

    @Override
    public void a(Context context) {
        super.a(context);
    }

    @Override public void A() {
        super.A();
        // Releases every handler still held in authHandlers.
        for (AuthProviderHandler h : authHandlers) if (h != null) h.release();
    }

    @Override public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.registration_auth_methods, container, false);
    }

    @Override public void a(int requestCode, int resultCode, Intent data) {
        super.a(requestCode, resultCode, data);
        // Every live handler receives the result, whichever provider started the request.
        for (AuthProviderHandler h : authHandlers) if (h != null) h.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        // The observer is added here and removed in h, so IDP sign-in requests from DM are handled
        // only between those two calls.
        DM.addObserver(observer);
        View root = x();
        Context cx = root.getContext();
        appBarLayout = root.findViewById(R.id.appbar);
        toolBar = root.findViewById(R.id.toolbar);
        android.support.v7.app.e act = (android.support.v7.app.e) m();
        act.a(toolBar);
        act.h().c(false);
        act.h().b(false);
        act.h().a(true);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The toolbar's navigation icon behaves like the back button.
                m().onBackPressed();
            }
        });
        toolBar.setup(ToolBarIQ.Type.SIGN_IN, H.getString(R.string.registration_sign_in_title), false);

        // Root layout
        FrameLayout layout = root.findViewById(R.id.content);
        layout.setBackgroundColor(DM.getTheme().backgroundColor);

        emailButton = root.findViewById(R.id.email_button);
        emailButton.setOnClickListener(this);

        googleButton = root.findViewById(R.id.google_button);
        googleButton.setCompoundDrawablesWithIntrinsicBounds(android.support.v7.c.a.b_2.b(cx, R.drawable.ic_googleg_color_24dp), null, null, null);
        googleButton.setOnClickListener(this);

        facebookButton = root.findViewById(R.id.facebook_button);
        facebookButton.setCompoundDrawablesWithIntrinsicBounds(android.support.v7.c.a.b_2.b(cx, R.drawable.ic_facebook_white_22dp), null, null, null);
        facebookButton.setOnClickListener(this);

        premiumButton = root.findViewById(R.id.premium_button);
        premiumButton.setOnClickListener(this);
        premiumButton.setCompoundDrawablesWithIntrinsicBounds(android.support.v7.c.a.b_2.b(cx, R.drawable.ic_premium), null, null, null);
        android.support.v4.view.s.a(premiumButton, ColorStateList.valueOf(ResourceHelper.getColor(R.color.premium)));
        premiumButton.setTextColor(ResourceHelper.getColor(R.color.premium_text));

        // Email field
        emailField = root.findViewById(R.id.email);
        emailField.setSingleLine(true);
        emailLayout = root.findViewById(R.id.email_layout);
        emailLayout.setHint(H.getString(R.string.prefs_profile_email));
        LayoutHelper.styleInputLayout(emailLayout, Gravity.TOP | Gravity.LEFT, DM.Font.LIST_TITLE,
                ResourceHelper.getColors(R.array.list_title));

        // Built only after emailLayout has been looked up, since the validator reads its messages
        // from that layout.
        emailValidator = new EmailValidator(emailLayout);
        // Tapping either the field or its layout clears a shown error; see onClick.
        emailLayout.setOnClickListener(this);
        emailField.setOnClickListener(this);

        // The keyboard's done action calls onDone, which submits just as the email button does.
        EditorActionHelper.setListener(emailField, this);

        AppCompatTextView text = root.findViewById(R.id.auth_methods_or);
        text.setText(H.getString(R.string.registration_sign_in_other_methods));
        LayoutHelper.styleText(text, Gravity.CENTER, DM.Font.NAV_LIST_HEADER,
                ResourceHelper.getColor(R.color.list_item_content2));

        text = root.findViewById(R.id.information);
        text.setText(H.getString(R.string.welcome_error_sign_in_not_found_content));
        LayoutHelper.styleText(text, Gravity.TOP | Gravity.CENTER_HORIZONTAL, DM.Font.LIST_VALUE_SETTINGS,
                ResourceHelper.getColor(R.color.list_item_content2));

        // Set focus and show the keyboard after a short delay
        showKeyboardFor(emailField);

        updateAppBar();
    }

    @Override public void e() {
        super.e();
    }

    @Override public void h() {
        super.h();
        DM.deleteObserver(observer);
    }

    /**
     * Views are matched by identity against the stored fields; a view that matches none of them
     * does nothing.
     */
    @Override public void onClick(View v) {
        // Register/sign in with email
        if (v == emailButton) {
            submitEmail();

        } else
        // Clear the error
        if ((v == emailField) || (v == emailLayout)) {
            emailLayout.setError(null);

        } else
        // Sign in with an identity provider
        if ((v == googleButton) || (v == facebookButton)) {
            // Provider buttons pass no link credential, so the Google handler starts without an
            // email hint.
            signInWithProvider((v == googleButton) ? Provider.GOOGLE : Provider.FACEBOOK, null);

        } else
        // Premium
        if (v == premiumButton) {
            Intent intent = new Intent(l(), ActivityPremium.class);
            H.startActivity(l(), intent);
        }
    }

    @Override public void y() {
        super.y();
        View root = x();
        if (root != null) {
            // INVISIBLE keeps the layout's space. It is shown only when the user is not premium
            // and this is not the first launch, and the check repeats each time y runs.
            root.findViewById(R.id.premium_layout).setVisibility(
                    (IQPremium.isPremium() || DM.getFlag(DM.Flag.FIRST_LAUNCH)) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override public void onDone() {
        submitEmail();
    }

    /**
     * isValid here accepts everything, and emptyMessage stays null unless a subclass sets it, so a
     * plain InputValidator never fails.
     */
    public static class InputValidator {
        protected TextInputLayout layout;
        protected String errorMessage = "";
        protected String emptyMessage;

        public InputValidator(TextInputLayout layout) {
            this.layout = layout;
        }

        protected boolean isValid(CharSequence input) {
            return true;
        }

        public boolean validate(CharSequence input) {
            // Empty input is checked before isValid only when emptyMessage is set. EmailValidator
            // on "" shows the missing-email message and returns false. RequiredFieldValidator
            // leaves emptyMessage null, so "" reaches its isValid and gets the required-field
            // message.
            if ((emptyMessage != null) && TextUtils.isEmpty(input)) {
                layout.setError(emptyMessage);
            } else
            if (isValid(input)) {
                // A valid input sets an empty error string rather than null.
                layout.setError("");
                return true;
            } else layout.setError(errorMessage);
            return false;
        }
    }

    public static class EmailValidator extends InputValidator {
        public EmailValidator(TextInputLayout layout) {
            super(layout);
            errorMessage = layout.getResources().getString(R.string.registration_error_email_invalid);
            emptyMessage = layout.getResources().getString(R.string.registration_error_email_missing);
        }

        @Override protected boolean isValid(CharSequence input) {
            // Uses the platform's EMAIL_ADDRESS pattern with matches(), so the whole input must
            // fit the pattern; a valid address followed by extra text fails.
            return Patterns.EMAIL_ADDRESS.matcher(input).matches();
        }
    }

    public static class RequiredFieldValidator extends InputValidator {
        public RequiredFieldValidator(TextInputLayout layout) {
            super(layout);
            errorMessage = layout.getResources().getString(R.string.registration_required_field);
        }

        @Override protected boolean isValid(CharSequence input) {
            return (input != null) && (input.length() > 0);
        }
    }

    public static class PasswordStrengthValidator extends InputValidator {
        private int minLength;

        public PasswordStrengthValidator(TextInputLayout layout, int minLength) {
            super(layout);
            this.minLength = minLength;
            // minLength is formatted into the weak-password message.
            errorMessage = layout.getResources().getString(R.string.registration_error_password_weak, minLength);
        }

        @Override protected boolean isValid(CharSequence input) {
            // Only length counts: with minLength 6, "abcdef" (6 characters) passes and "abcde" (5)
            // fails. Since emptyMessage is null here, "" reaches this check and fails for any
            // minLength above 0.
            return (input.length() >= minLength);
        }
    }

}
