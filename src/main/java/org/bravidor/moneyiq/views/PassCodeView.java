/*
 * Draws a four-digit passcode pad with a title and a row of dots, and drives it through three
 * modes: checking the entered code to unlock, choosing a new code, and confirming that choice. Key
 * presses in the nested keypad build a candidate string that set() stores in the shared input
 * buffer. Once the buffer holds four digits, set() checks or saves it according to mode, and
 * refreshViews() redraws the dots and title from mode, state and input. Biometric results arrive
 * from outside through onTouchAuthenticated and onTouchFailed, and delayed callbacks undo error
 * states or advance the mode after a short pause. configure has to run before the first key press,
 * because mode and state start out null and refreshViews switches on mode.
 */
package org.bravidor.moneyiq.views;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static app.ui.LayoutHelper.applyTextAppearanceSingleLine;
import static app.ui.LayoutHelper.dpToPx;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.account.AppSettings;
import app.account.PassCodeLock;
import app.account.PremiumGate;
import app.ui.AppUtils;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import org.bravidor.moneyiq.R;

public class PassCodeView extends LinearLayout {

	/**
	 * Chosen by the caller of configure; afterwards only the delayed callbacks change it, moving
	 * PASS_CODE_SET to PASS_CODE_CONFIRM and back again on a mismatch.
	 */
	public enum PassCodeMode {
		LOCK_SCREEN,
		PASS_CODE_SET,
		PASS_CODE_CONFIRM
	}

	/**
	 * One constant per keypad button. KeypadView stores each button at its ordinal, so the 13
	 * constants here match the 13 addKey calls and findKeyView finds a button for every type.
	 */
	enum KeyType {
		SIMPLE_0,
		SIMPLE_1,
		SIMPLE_2,
		SIMPLE_3,
		SIMPLE_4,
		SIMPLE_5,
		SIMPLE_6,
		SIMPLE_7,
		SIMPLE_8,
		SIMPLE_9,
		CLEAR,
		EMPTY,
		TOUCH_ID;

		/**
		 * Used only as the button's content description, so screen readers announce the digits,
		 * Clear and Touch ID; EMPTY gets an empty description.
		 */
		String getLabel() {
			switch (this) {
				case SIMPLE_0: return "0";
				case SIMPLE_1: return "1";
				case SIMPLE_2: return "2";
				case SIMPLE_3: return "3";
				case SIMPLE_4: return "4";
				case SIMPLE_5: return "5";
				case SIMPLE_6: return "6";
				case SIMPLE_7: return "7";
				case SIMPLE_8: return "8";
				case SIMPLE_9: return "9";
				case CLEAR: return "Clear";
				case TOUCH_ID: return "Touch ID";
				case EMPTY: return "";
				default:
					throw new IncompatibleClassChangeError();
			}
		}
	}

	/**
	 * Result of the last check; while it is VALID_PIN or VALID_TOUCH, the keypad's click and
	 * long-click handlers ignore every press.
	 */
	enum PassCodeState {
		NORMAL,
		WRONG_PIN,
		WRONG_TOUCH,
		VALID_PIN,
		VALID_TOUCH
		;
		/**
		 * Success states map to the accent color, failures to incomeColor and NORMAL to the plain
		 * value color; both PinDotsView and tintTouchId color from this.
		 */
		int getColor() {
			return this == VALID_PIN || this == VALID_TOUCH
					? AppSettings.Palette.accentPrimary
					: this == WRONG_PIN || this == WRONG_TOUCH
							? AppSettings.Palette.incomeColor
							: AppSettings.Palette.listValueColor;
		}
	}

	private PassCodeMode mode;
	private PassCodeState state;
	/**
	 * Digits typed so far, at most four; shared by set(), the reset callbacks, the long-press
	 * clear and refreshViews.
	 */
	private final StringBuilder input = new StringBuilder();
	/**
	 * The first entry made in PASS_CODE_SET mode, compared against the second entry in
	 * PASS_CODE_CONFIRM mode and handed on by openSecuritySettings.
	 */
	private String savedPassCode;

	private PinDotsView dotsView;
	private KeypadView keypad;

	public PassCodeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PassCodeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		buildLayout();
	}

	/**
	 * Looks up by ordinal in the array that KeypadView fills in its constructor, so it works only
	 * after buildLayout has created the keypad.
	 */
	private KeyButton findKeyView(@NonNull KeyType keyType) {
		return keypad.keys[keyType.ordinal()];
	}

	/**
	 * On the lock screen the title also reflects a wrong PIN or a failed biometric attempt, while
	 * the two set-up modes ignore state.
	 */
	private String getModeAsString() {
		int rId = 0;
		switch (mode) {
			case LOCK_SCREEN:
				switch (state) {
					default:
					case VALID_PIN:
					case VALID_TOUCH:
					case NORMAL:
						rId = R.string.prefs_personal_pass_code_enter_to_unlock;
						break;
					case WRONG_TOUCH:
						rId = R.string.prefs_personal_pass_touch_wrong;
						break;
					case WRONG_PIN:
						rId = R.string.prefs_personal_pass_code_wrong;
						break;
				}
				break;
			case PASS_CODE_SET:
				rId = R.string.prefs_personal_pass_code_enter_new_passcode;
				break;
			case PASS_CODE_CONFIRM:
				rId = R.string.prefs_personal_pass_code_enter_new_passcode_confirm;
				break;
		}
		return AppUtils.getStringOrNull(rId);
	}

	private void buildLayout() {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);

		dotsView = new PinDotsView(getContext());
		addView(dotsView, MATCH_PARENT, WRAP_CONTENT);

		keypad = new KeypadView(getContext());
		LayoutParams lp = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		lp.topMargin = LayoutHelper.dpToPx[16];
		addView(keypad, lp);
	}

	/**
	 * Does nothing when value equals the current input, so Clear on an empty buffer triggers no
	 * redraw. With four digits it acts on mode: on the lock screen a correct code disables the
	 * keypad and unlocks, and a wrong one shakes the dots and clears after 650 ms. In set mode it
	 * saves the code and switches to confirm after 250 ms. In confirm mode a match moves on after
	 * 250 ms, and a mismatch shakes and returns to set mode after 650 ms.
	 */
	private void set(String value) {
		if (!TextUtils.equals(value, input)) {
			input.setLength(0);
			input.append(value);

			if (input.length() == 4) {
				switch (mode) {
					case LOCK_SCREEN:
						if (PassCodeLock.isPassCodeCorrect(input.toString())) {
							state = PassCodeState.VALID_PIN;
							keypad.setEnabled(false);
							PassCodeLock.unlockApp();
						} else {
							state = PassCodeState.WRONG_PIN;
							dotsView.shake();
							AppUtils.runOnUiThreadDelayed(this::onWrongPinReset, 650L);
						}
						break;
					case PASS_CODE_SET:
						savedPassCode = input.toString();
						AppUtils.runOnUiThreadDelayed(this::onPassCodeSetDone, 250L);
						break;
					case PASS_CODE_CONFIRM:
						if (TextUtils.equals(savedPassCode, input)) {
							state = PassCodeState.VALID_PIN;
							keypad.setEnabled(false);
							refreshViews();
							AppUtils.runOnUiThreadDelayed(this::openSecuritySettings, 250L);
						} else {
							state = PassCodeState.WRONG_PIN;
							dotsView.shake();
							AppUtils.runOnUiThreadDelayed(this::onConfirmMismatch, 650L);
						}
						break;
				}
			} else if (input.length() > 0 && (state == PassCodeState.WRONG_PIN || state == PassCodeState.VALID_PIN)) {
				// Typing after a wrong or accepted code drops the colored state: for example,
				// "1234" is rejected, then pressing 5 gives input "5" and state NORMAL.
				state = PassCodeState.NORMAL;
			}

			refreshViews();
		}
	}

	/**
	 * Runs 650 ms after onTouchFailed and does nothing if the state has left WRONG_TOUCH
	 * meanwhile; the retint returns the biometric icon to the NORMAL color.
	 */
	private void onWrongTouchReset() {
		if (state == PassCodeState.WRONG_TOUCH) {
			input.setLength(0);
			state = PassCodeState.NORMAL;
			refreshViews();
			keypad.tintTouchId();
		}
	}

	private static void onTouchIdClicked(Fragment f, View v) {
		PassCodeLock.showBiometricPrompt(f);
	}

	/**
	 * Posted 650 ms after a wrong PIN. If a digit was pressed in the meantime, set() has already
	 * switched the state to NORMAL, so this does nothing and the new digit is kept.
	 */
	private void onWrongPinReset() {
		if (state == PassCodeState.WRONG_PIN) {
			input.setLength(0);
			state = PassCodeState.NORMAL;
			refreshViews();
		}
	}

	/**
	 * Called 250 ms after the fourth digit in set mode, so all four dots show briefly before the
	 * confirm title appears with empty dots.
	 */
	private void onPassCodeSetDone() {
		mode = PassCodeMode.PASS_CODE_CONFIRM;
		input.setLength(0);
		refreshViews();
	}

	/**
	 * Hands two callbacks to PremiumGate: one stores savedPassCode through
	 * PassCodeLock.setPassCode, and the other, resetSavedPassCode, stores null instead.
	 */
	private void openSecuritySettings() {
		PremiumGate.checkFeatureWithFallback(getContext(), PremiumGate.Feature.SETTINGS, null, () -> {
			PassCodeLock.setPassCode(savedPassCode);
		}, PassCodeView::resetSavedPassCode);
	}

	private static void resetSavedPassCode() {
		PassCodeLock.setPassCode(null);
	}

	/**
	 * After a confirm mismatch, goes back to choosing a code; savedPassCode keeps its old value
	 * until the next four-digit entry overwrites it.
	 */
	private void onConfirmMismatch() {
		if (state == PassCodeState.WRONG_PIN) {
			mode = PassCodeMode.PASS_CODE_SET;
			input.setLength(0);
			state = PassCodeState.NORMAL;
			refreshViews();
		}
	}

	/**
	 * Redraws from the current mode, state and input; each change to mode, state or input in this
	 * class is followed by a call here.
	 */
	private void refreshViews() {
		dotsView.updateView(getModeAsString(), state, input.toString());
		keypad.onInputCleared();
	}

	/**
	 * Ignored outside LOCK_SCREEN mode. VALID_TOUCH makes PinDotsView fill every dot, and the
	 * biometric icon takes the success color before unlocking.
	 */
	public void onTouchAuthenticated() {
		if (mode == PassCodeMode.LOCK_SCREEN) {
			state = PassCodeState.VALID_TOUCH;
			keypad.setEnabled(false);
			keypad.tintTouchId();
			refreshViews();
			PassCodeLock.unlockApp();
		}
	}

	/**
	 * Ignored outside LOCK_SCREEN mode. It shakes only the biometric icon, not the dots, and tints
	 * the icon with the failure color.
	 */
	public void onTouchFailed() {
		if (mode == PassCodeMode.LOCK_SCREEN) {
			state = PassCodeState.WRONG_TOUCH;
			keypad.shakeTouchId();
			keypad.tintTouchId();
			refreshViews();
			AppUtils.runOnUiThreadDelayed(this::onWrongTouchReset, 650L);
		}
	}

	/**
	 * Resets input and state for the new mode. EMPTY and TOUCH_ID share the slot under 7, and
	 * exactly one of them stays visible; the biometric button appears only on the lock screen when
	 * PassCodeLock reports biometrics usable for this fragment.
	 */
	public void configure(final Fragment fragment, PassCodeMode newMode) {
		mode = newMode;
		state = PassCodeState.NORMAL;
		input.setLength(0);

		boolean showTouchId = mode == PassCodeMode.LOCK_SCREEN && PassCodeLock.canUseBiometric(fragment);

		KeyButton empty = findKeyView(KeyType.EMPTY);
		empty.setEnabled(false);
		empty.setVisibility(showTouchId ? View.GONE : View.VISIBLE);

		KeyButton touchId = findKeyView(KeyType.TOUCH_ID);
		touchId.setEnabled(showTouchId);
		touchId.setVisibility(showTouchId ? View.VISIBLE : View.GONE);
		// Replaces the keypad's own listener on this button, so a tap opens the biometric prompt
		// instead of reaching KeypadView.onClick.
		touchId.setOnClickListener(view -> onTouchIdClicked(fragment, view));

		refreshViews();
	}

	/**
	 * Places three vertical columns side by side: 1-4-7 with the EMPTY/TOUCH_ID pair below,
	 * 2-5-8-0, and 3-6-9-Clear, which gives the usual phone grid.
	 */
	private class KeypadView extends LinearLayout implements OnClickListener, OnLongClickListener {

		private final KeyButton[] keys = new KeyButton[KeyType.values().length];

		private void addKey(@NonNull LinearLayout container, KeyType type) {
			KeyButton key = new KeyButton(getContext(), type);
			// A 72 dp square combined with the 36 dp corner radius in KeyButton makes each button
			// a circle.
			LayoutParams params = new LayoutParams(dpToPx[72], dpToPx[72]);
			params.setMargins(dpToPx[10], dpToPx[8], dpToPx[10], dpToPx[8]);
			container.addView(key, params);
			key.setOnClickListener(this);
			key.setOnLongClickListener(this);
			keys[type.ordinal()] = key;
		}

		public KeypadView(Context context) {
			super(context);

			setOrientation(HORIZONTAL);
			setGravity(Gravity.TOP);
			// Forced left-to-right so the digit order stays the same in right-to-left locales.
			setLayoutDirection(LAYOUT_DIRECTION_LTR);

			LinearLayout col1 = new LinearLayout(context);
			col1.setOrientation(LinearLayout.VERTICAL);
			addKey(col1, KeyType.SIMPLE_1);
			addKey(col1, KeyType.SIMPLE_4);
			addKey(col1, KeyType.SIMPLE_7);
			addKey(col1, KeyType.EMPTY);
			addKey(col1, KeyType.TOUCH_ID);
			addView(col1, new LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

			LinearLayout col2 = new LinearLayout(context);
			col2.setOrientation(LinearLayout.VERTICAL);
			addKey(col2, KeyType.SIMPLE_2);
			addKey(col2, KeyType.SIMPLE_5);
			addKey(col2, KeyType.SIMPLE_8);
			addKey(col2, KeyType.SIMPLE_0);
			addView(col2, new LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

			LinearLayout col3 = new LinearLayout(context);
			col3.setOrientation(LinearLayout.VERTICAL);
			addKey(col3, KeyType.SIMPLE_3);
			addKey(col3, KeyType.SIMPLE_6);
			addKey(col3, KeyType.SIMPLE_9);
			addKey(col3, KeyType.CLEAR);
			addView(col3, new LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		}

		@Override
		public void onClick(View v) {
			if (state != PassCodeState.VALID_PIN && state != PassCodeState.VALID_TOUCH) {
				KeyButton key = (KeyButton)v;

				// null removes the last digit, an empty value changes nothing
				String value;

				switch (key.getKeyType()) {
					case SIMPLE_0: value = "0"; break;
					case SIMPLE_1: value = "1"; break;
					case SIMPLE_2: value = "2"; break;
					case SIMPLE_3: value = "3"; break;
					case SIMPLE_4: value = "4"; break;
					case SIMPLE_5: value = "5"; break;
					case SIMPLE_6: value = "6"; break;
					case SIMPLE_7: value = "7"; break;
					case SIMPLE_8: value = "8"; break;
					case SIMPLE_9: value = "9"; break;
					case CLEAR: value = null; break;
					default: value = ""; break;
				}

				// a complete code starts over with the next key
				StringBuilder newValue = new StringBuilder(input);
				// Examples: after a rejected "1234", pressing 5 gives "5"; Clear on "12" gives
				// "1"; Clear on a full "1234" gives "" rather than "123".
				if (newValue.length() == 4) newValue.setLength(0);
				if (newValue.length() < 4 && !TextUtils.isEmpty(value)) {
					newValue.append(value);
				} else if (newValue.length() != 0 && value == null) {
					newValue.setLength(newValue.length() - 1);
				}

				set(newValue.toString());
			}
		}

		@Override
		public boolean onLongClick(View v) {
			// Long-pressing Clear empties input directly, bypassing set(), so no check or state
			// change happens; returning false for other keys leaves the press to the normal click
			// handling.
			if (state != PassCodeState.VALID_PIN && state != PassCodeState.VALID_TOUCH) {
				KeyButton key = (KeyButton) v;
				switch (key.getKeyType()) {
					case CLEAR:
						input.setLength(0);
						refreshViews();
						return true;
				}
			}
			return false;
		}

		public void onInputCleared() {
		}

		public void shakeTouchId() {
			ImageView v = findKeyView(KeyType.TOUCH_ID).icon;
			// A side-to-side jitter shrinking from 8 dp to 1 dp over 650 ms, the same length as
			// the delayed reset in onTouchFailed.
			ObjectAnimator.ofFloat(v, "translationX", 0, dpToPx[8], -dpToPx[7], dpToPx[6], -dpToPx[5], dpToPx[4], -dpToPx[3], dpToPx[1], 0).setDuration(650).start();
		}

		public void tintTouchId() {
			// Colors from the current state, so calling it after a failure tints the icon, and
			// calling it after the reset restores the normal tint.
			findKeyView(KeyType.TOUCH_ID).icon
					.setColorFilter(state.getColor(), PorterDuff.Mode.SRC_IN);
		}
	}

	private static class KeyButton extends FrameLayout {

		private final View spacer;

		private TextView label;
		private ImageView icon;
		KeyType keyType;

		public KeyButton(@NonNull Context context, @NonNull KeyType keyType) {
			super(context);

			this.keyType = keyType;

			// Half of the 72 dp button size set in addKey, so the outline is a full circle;
			// clipping to it keeps the drawn background inside that circle.
			int radius = dpToPx[36];

			ShapeAppearanceModel shape = new ShapeAppearanceModel()
					.toBuilder()
					.setTopLeftCorner(0, radius)
					.setTopRightCorner(0, radius)
					.setBottomRightCorner(0, radius)
					.setBottomLeftCorner(0, radius)
					.build()
					;

			setOutlineProvider(new ViewOutlineProvider() {
				@Override
				public void getOutline(View view, Outline outline) {
					outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
				}
			});
			setClipToOutline(true);

			spacer = new View(context);
			addView(spacer, MATCH_PARENT, MATCH_PARENT);

			String value = null;
			int image = 0;

			switch (keyType) {
				case SIMPLE_0: value = "0"; break;
				case SIMPLE_1: value = "1"; break;
				case SIMPLE_2: value = "2"; break;
				case SIMPLE_3: value = "3"; break;
				case SIMPLE_4: value = "4"; break;
				case SIMPLE_5: value = "5"; break;
				case SIMPLE_6: value = "6"; break;
				case SIMPLE_7: value = "7"; break;
				case SIMPLE_8: value = "8"; break;
				case SIMPLE_9: value = "9"; break;
				case CLEAR: image = R.drawable.toolbar_remove; break;
				case TOUCH_ID: image = R.drawable.toolbar_touchid; break;
				case EMPTY: break;
				default: throw new IncompatibleClassChangeError();
			}

			// Only CLEAR and TOUCH_ID get an icon and only digits get a label, so EMPTY holds just
			// the spacer.
			if (image != 0) {
				icon = new ImageView(context);
				icon.setImageDrawable(ResourceCache.getDrawable(image));
				icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
				icon.setLayoutDirection(AppUtils.isRtl() ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
				addView(icon, new LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
			}

			if (value != null) {
				label = new TextView(context);
				label.setText(value);
				applyTextAppearanceSingleLine(label, Gravity.CENTER, AppSettings.TextStyle.BUTTON_PASSCODE, 1, TextUtils.TruncateAt.END);
				addView(label, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
			}

			int bgColor = AppSettings.Palette.listSubtitleColor;
			int textColor = AppSettings.Palette.listValueColor;

			switch (keyType) {
				case EMPTY:
					// Color 0 is fully transparent, so the empty key draws nothing; configure also
					// disables it.
					bgColor = textColor = 0;
					break;
				case CLEAR:
				case TOUCH_ID:
					bgColor = AppSettings.Palette.balanceColorDim;
					textColor = AppSettings.Palette.balanceColorMute;
					break;
			}
			if (label != null) {
				label.setTextColor(textColor);
			}
			if (icon != null) {
				icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
			}

			new MaterialShapeDrawable(shape).setFillColor(ColorStateList.valueOf(bgColor));
			// The ripple uses bgColor as its base and a pressed color derived from the key's text
			// color.
			setBackground(ViewStyles.createRippleDrawable(bgColor, bgColor, 0, AppSettings.Palette.getPressedColor(textColor), 0));

			setContentDescription(keyType.getLabel());
		}

		public KeyType getKeyType() {
			return keyType;
		}
	}

	/**
	 * Shows the title and four dots, keeps no state of its own, and is redrawn completely by each
	 * updateView call.
	 */
	public static class PinDotsView extends LinearLayout {

		/**
		 * Fixed at four, matching the four-digit length that set() checks.
		 */
		private final ImageView[] dots = new ImageView[4];
		private TextView title;
		private LinearLayout dotRow;

		public PinDotsView(Context context) {
			this(context, null, 0);
		}

		public PinDotsView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			buildDots(context);
		}

		private void buildDots(Context context) {
			setOrientation(VERTICAL);
			setGravity(Gravity.CENTER);

			title = new TextView(context);
			applyTextAppearanceSingleLine(title, Gravity.CENTER, AppSettings.TextStyle.LIST_TITLE0, 1, TextUtils.TruncateAt.END);
			addView(title, WRAP_CONTENT, WRAP_CONTENT);

			dotRow = new LinearLayout(context);
			dotRow.setOrientation(HORIZONTAL);
			dotRow.setGravity(Gravity.CENTER);

			for (int i = 0; i < dots.length; i++) {
				ImageView dot = new ImageView(context);
				dot.setScaleType(ImageView.ScaleType.FIT_CENTER);
				dots[i] = dot;

				LayoutParams params = new LayoutParams(dpToPx[16], dpToPx[16]);
				params.setMargins(dpToPx[12], dpToPx[12], dpToPx[12], dpToPx[12]);
				dotRow.addView(dot, params);
			}

			addView(dotRow, WRAP_CONTENT, WRAP_CONTENT);
		}

		/**
		 * A null or empty mode text hides the title instead of leaving a blank line.
		 */
		public void updateView(@Nullable String mode, @NonNull PassCodeState state, @NonNull String pin) {
			if (TextUtils.isEmpty(mode)) {
				title.setVisibility(GONE);
			} else {
				title.setVisibility(VISIBLE);
				title.setText(mode);
			}

			int pinColor = state.getColor();
			title.setTextColor(state == PassCodeState.NORMAL ? AppSettings.Palette.dialogTitleColor : pinColor);
			// WRONG_TOUCH yields 0 here, so the dots fall back to their filled or empty colors;
			// any other state paints every dot in the state color unless that color is 0.
			int shakeColor = state == PassCodeState.WRONG_TOUCH ? 0 : pinColor;

			// a successful touch check shows every dot as filled
			for (int i = 0; i < dots.length; i++) {
				ImageView dot = dots[i];
				// Dot i counts as filled once the PIN has more than i digits: with "12", dots 0
				// and 1 are filled and dots 2 and 3 stay empty.
				boolean hasValue = pin.length() >= i + 1 || state == PassCodeState.VALID_TOUCH;
				int color = shakeColor != 0 ? shakeColor
						: hasValue ? AppSettings.Palette.listValueColor : AppSettings.Palette.dialogTitleColor;
				dot.setImageDrawable(ResourceCache.getDrawable(hasValue ? R.drawable.ic_passcode_1 : R.drawable.ic_passcode_0));
				dot.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}

		public void shake() {
			// Moves the whole dot row with the same shrinking 8-to-1 dp jitter over 650 ms that
			// the wrong-PIN reset waits for.
			ObjectAnimator.ofFloat(dotRow, "translationX", 0, dpToPx[8], -dpToPx[7], dpToPx[6], -dpToPx[5], dpToPx[4], -dpToPx[3], dpToPx[1], 0).setDuration(650).start();
		}
	}
}
