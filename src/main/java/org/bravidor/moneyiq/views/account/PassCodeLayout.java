/*
 * Draws a passcode screen with a header of four entry dots and a 3x4 number pad, and checks, sets
 * or confirms a four-digit code. Key taps in Keypad build a candidate string and pass it to
 * setPassCode. When the string reaches four digits, setPassCode acts by LockMode: it checks the
 * code against PassCodeManager, or stores it and asks for it again, or compares it with the stored
 * entry and saves it. It then updates PinState, which BalanceHeader.refresh and
 * Keypad.updateTouchIdTint read to colour the title, the dots and the fingerprint icon.
 * Fingerprint results arrive from outside through onTouchUnlocked and onTouchFailed. setData must
 * run before the view is shown, because mode and pinState start as null and refresh switches on
 * both.
 */
package org.bravidor.moneyiq.views.account;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.bravidor.moneyiq.ActivityMoneyIQ;
import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.core.Appearance;
import org.bravidor.moneyiq.core.PassCodeManager;
import org.bravidor.moneyiq.util.AppUtils;
import org.bravidor.moneyiq.util.ColorUtils;
import org.bravidor.moneyiq.util.LayoutUtils;
import org.bravidor.moneyiq.util.ResUtils;
import org.bravidor.moneyiq.util.ScreenUtils;
import org.bravidor.moneyiq.util.Utils;

public class PassCodeLayout extends ViewGroup implements View.OnClickListener
{
	// Keys that show an icon instead of a digit
	private static final PadKey[] keyOrder = {
			PadKey.CLEAR, PadKey.EMPTY, PadKey.TOUCH_ID
	};

	/**
	 * LockMode picks the title text and what a fourth digit does; PinState drives the colours and
	 * is reset to NORMAL after each failure delay.
	 */
	public enum LockMode { LOCK_SCREEN, SET_PASS_CODE, CONFIRM_PASS_CODE }
	enum PinState { NORMAL, WRONG_PIN, WRONG_TOUCH, VALID_PIN, VALID_TOUCH }

	/**
	 * Ordinals index Keypad.keys, so each constant owns exactly one slot; adding a constant grows
	 * that array on its own.
	 */
	public enum PadKey
	{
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
		TOUCH_ID
	}

	BalanceHeader header;
	Keypad keypad;
	/**
	 * Holds the digits entered so far, from 0 to 4. Delayed callbacks clear it in place, so every
	 * reader must go through this field and not keep an old reference.
	 */
	StringBuilder passCode = new StringBuilder();
	LockMode mode;
	PinState pinState;
	/**
	 * Holds the first entry in SET_PASS_CODE; CONFIRM_PASS_CODE compares the second entry against
	 * it.
	 */
	String confirmedCode;
	/**
	 * Reused as the gap between keys and rows in the keypad, sized from the separator drawable's
	 * height.
	 */
	private int dotSpacing;

	public PassCodeLayout(Context context)
	{
		super(context);
		init();
	}

	public PassCodeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PassCodeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private KeyButton getKey(final PadKey type) {
		// Works only after Keypad's constructor has filled keys; a PadKey that was never added
		// gives null.
		return keypad.keys[type.ordinal()];
	}

	private void init() {
		dotSpacing = ResUtils.getDrawableHeight(R.drawable.list_separator);

		header = new BalanceHeader(getContext());
		addView(header, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		keypad = new Keypad(getContext());
		keypad.setBackgroundColor(ResUtils.getColor(R.color.calculator_back));
		addView(keypad, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	private int getMainColor() {
		return ActivityMoneyIQ.y();
	}

	/**
	 * Picks the title from mode, and in LOCK_SCREEN also from pinState. mode must be set
	 * beforehand, because switching on a null enum throws.
	 */
	private String getModeAsString() {
		int title = 0;
		switch (mode) {
			case SET_PASS_CODE:
				title = R.string.prefs_personal_pass_code_enter_new_passcode;
				break;
			case CONFIRM_PASS_CODE:
				title = R.string.prefs_personal_pass_code_enter_new_passcode_confirm;
				break;
			case LOCK_SCREEN:
				switch (pinState) {
					case WRONG_PIN: title = R.string.prefs_personal_pass_code_wrong; break;
					case WRONG_TOUCH: title = R.string.prefs_personal_pass_touch_wrong; break;
					default: title = R.string.prefs_personal_pass_code_enter_to_unlock; break;
				}
				break;
		}
		return AppUtils.getString(title);
	}

	/**
	 * Does nothing when the new string equals the current one, so a tap that leaves the code
	 * unchanged (an icon key, or backspace on an empty code) causes no refresh.
	 */
	private void setPassCode(final String code)
	{
		if (!TextUtils.equals(code, passCode)) {
			passCode = new StringBuilder(code);

			// Only a full four-digit entry is judged; shorter entries only redraw the dots.
			if (passCode.length() == 4) {
				switch (mode) {
					case LOCK_SCREEN:
						if (PassCodeManager.check(passCode.toString())) {
							pinState = PinState.VALID_PIN;
							// After a match the keypad is disabled and pinState is VALID_PIN,
							// which also makes Keypad.onClick ignore further taps.
							keypad.setEnabled(false);
							PassCodeManager.unlock();

						} else {
							pinState = PinState.WRONG_PIN;
							// The shake lasts 650 ms, matching the delay below, so the dots clear
							// and turn back to normal as the animation ends.
							header.shakeDots();
							AppUtils.runDelayed(() -> {
								pinState = PinState.NORMAL;
								passCode.setLength(0);
								header.refresh();

							}, 650L);
						}
						break;

					// confirmedCode records the entry, and after a short delay the mode switches to
					// CONFIRM_PASS_CODE so the code is asked for again.
					case SET_PASS_CODE:
						confirmedCode = passCode.toString();
						AppUtils.runDelayed(() -> {
							passCode.setLength(0);
							mode = LockMode.CONFIRM_PASS_CODE;
							header.refresh();

						}, 250L);
						break;

					case CONFIRM_PASS_CODE:
						// A mismatch throws away only the second entry: confirmedCode stays, so
						// the user retries the confirmation, not the first entry.
						if (TextUtils.equals(confirmedCode, passCode)) {
							pinState = PinState.VALID_PIN;
							keypad.setEnabled(false);
							header.refresh();
							// The save runs 250 ms later, so the green dots are drawn before
							// PassCodeManager acts.
							AppUtils.runDelayed(() -> PassCodeManager.save(passCode.toString()), 250L);

						} else {
							pinState = PinState.WRONG_PIN;
							header.shakeDots();
							AppUtils.runDelayed(() -> {
								pinState = PinState.NORMAL;
								passCode.setLength(0);
								header.refresh();

							}, 650L);
						}
						break;
				}

			} else if (passCode.length() > 0 &&
					   (pinState == PinState.WRONG_PIN || pinState == PinState.VALID_PIN)) {
				pinState = PinState.NORMAL;
			}
			header.refresh();
		}
	}

	/**
	 * Only LOCK_SCREEN reacts to a fingerprint match; while setting or confirming a code it is
	 * ignored.
	 */
	public void onTouchUnlocked() {
		switch (mode) {
			case LOCK_SCREEN:
				pinState = PinState.VALID_TOUCH;
				keypad.setEnabled(false);
				keypad.updateTouchIdTint();
				header.refresh();
				PassCodeManager.unlock();
				break;
			case SET_PASS_CODE:
				break;
			case CONFIRM_PASS_CODE:
				break;
		}
	}

	/**
	 * Marks the fingerprint icon red and shakes it, then after 650 ms clears the partly typed code
	 * and turns icon and title back to normal.
	 */
	public void onTouchFailed() {
		switch (mode) {
			case LOCK_SCREEN:
				pinState = PinState.WRONG_TOUCH;
				keypad.shakeTouchId();
				keypad.updateTouchIdTint();
				header.refresh();
				AppUtils.runDelayed(() -> {
					pinState = PinState.NORMAL;
					passCode.setLength(0);
					header.refresh();
					keypad.updateTouchIdTint();

				}, 650L);
				break;
			case SET_PASS_CODE:
				break;
			case CONFIRM_PASS_CODE:
				break;
		}
	}

	@Override
	public void onClick(final View v)
	{
		// Clicks from any other view are ignored; a header click hides the soft keyboard of the
		// hosting Activity.
		if (v == header) {
			final Activity activity = (Activity) Utils.getActivity(v.getContext());
			AppUtils.hideKeyboard(activity, null);
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
	{
		// The header goes at the origin. The keypad gets the full width and height as its
		// reference point, and the header's height is not subtracted here.
		final int w = r - l;
		final int h = b - t;

		if (header.getVisibility() == View.VISIBLE)
			LayoutUtils.layout(header, 0, 0, 0);

		LayoutUtils.layout(keypad, w, h, 3);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		// Total height is the header's height, when visible, plus the keypad's height. The keypad
		// gets an exact width so its three columns split the full width.
		final int w = View.MeasureSpec.getSize(widthMeasureSpec);
		int h = 0;

		if (header.getVisibility() == View.VISIBLE) {
			measureChild(header, widthMeasureSpec, heightMeasureSpec);
			h += header.getMeasuredHeight();
		}

		final int ew = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
		measureChild(keypad, ew, heightMeasureSpec);
		h += keypad.getMeasuredHeight();

		setMeasuredDimension(w, h);
	}

	/**
	 * Resets all entry state for the given mode. This must run before the view is first shown or
	 * refreshed.
	 */
	public void setData(final LockMode mode)
	{
		this.mode = mode;
		pinState = PinState.NORMAL;
		passCode.setLength(0);

		header.setVisibility(View.VISIBLE);

		// EMPTY and TOUCH_ID share the first slot of the bottom row, and only one of them is
		// visible. TOUCH_ID shows only on the lock screen when fingerprint unlock is on.
		final boolean touchIdVisible = this.mode == LockMode.LOCK_SCREEN && PassCodeManager.isFingerprintEnabled();

		final View emptyKey = getKey(PadKey.EMPTY);
		// Both keys are disabled, so taps on them never reach Keypad.onClick; fingerprint input
		// comes only through onTouchUnlocked and onTouchFailed.
		emptyKey.setEnabled(false);
		emptyKey.setVisibility(touchIdVisible ? View.INVISIBLE : View.VISIBLE);

		final View touchIdKey = getKey(PadKey.TOUCH_ID);
		touchIdKey.setEnabled(false);
		touchIdKey.setVisibility(touchIdVisible ? View.VISIBLE : View.INVISIBLE);

		// Сразу же обновляем данные
		if (header.getVisibility() == View.VISIBLE)
			header.refresh();
		// Only visible keys are updated, so the hidden one of EMPTY and TOUCH_ID keeps its old
		// background until it becomes visible and this runs again.
		keypad.updateKeys();

		requestLayout();
	}

	/**
	 * Header showing a status title above four dots. A separator line sits at its top and at its
	 * bottom.
	 */
	public class BalanceHeader extends ViewGroup
	{
		/**
		 * One dot per digit, so the code length of 4 is tied to this array size and the loops over
		 * it.
		 */
		ImageView[] dots = new ImageView[4];
		private TextView title;
		private LinearLayout dotsRow;
		private ImageView topSeparator;
		private ImageView bottomSeparator;
		/**
		 * Title height plus dot height, recomputed on each measure.
		 */
		private int contentHeight;

		public BalanceHeader(Context context)
		{
			super(context);
			setup(context);
		}

		private void setup(Context context) {
			Utils.setSelectorBackground(this,
					ResUtils.getColor(R.color.calculator_icon_back),
					Appearance.get().borderColor,
					Appearance.get().pressedColor,
					Appearance.get().rippleColor);

			topSeparator = new ImageView(context);
			topSeparator.setScaleType(ImageView.ScaleType.FIT_XY);
			topSeparator.setImageDrawable(ResUtils.getDrawable(R.drawable.list_separator));
			addView(topSeparator, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			title = new AppCompatTextView(context);
			LayoutUtils.setupText(title,
					Gravity.TOP | Gravity.CENTER_HORIZONTAL,
					Appearance.Font.TOOLBAR_BALANCE_CURRENCY,
					Appearance.get().titleColor);
			title.setMaxLines(1);
			title.setEllipsize(TextUtils.TruncateAt.END);
			title.setText(AppUtils.getString(R.string.account_balance));
			addView(title, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			dotsRow = new LinearLayout(context);
			dotsRow.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < 4; i++) {
				final ImageView dot = new ImageView(context);
				dot.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				dot.setPadding(LayoutUtils.dp[16], LayoutUtils.dp[20], LayoutUtils.dp[16], LayoutUtils.dp[20]);
				dots[i] = dot;
				dotsRow.addView(dot, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}
			addView(dotsRow, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			bottomSeparator = new ImageView(context);
			bottomSeparator.setScaleType(ImageView.ScaleType.FIT_XY);
			bottomSeparator.setImageDrawable(ResUtils.getDrawable(R.drawable.list_separator));
			addView(bottomSeparator, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}

		/**
		 * Shakes the whole dot row sideways with swings that shrink in size, and ends back at
		 * offset 0.
		 */
		public void shakeDots() {
			final View dots = dotsRow;
			ObjectAnimator.ofFloat(dots, "translationX",
					0,
					LayoutUtils.dp[8],	-LayoutUtils.dp[7],
					LayoutUtils.dp[6],	-LayoutUtils.dp[5],
					LayoutUtils.dp[4],	-LayoutUtils.dp[3],
					LayoutUtils.dp[1], 0)
					.setDuration(650)
					.start();
		}

		/**
		 * Redraws the title and dots from the outer mode, pinState and passCode. Call it after
		 * changing any of these.
		 */
		public void refresh()
		{
			final String newTitle = getModeAsString();
			if (TextUtils.isEmpty(newTitle)) {
				title.setVisibility(View.GONE);
			} else {
				title.setVisibility(View.VISIBLE);
				title.setText(newTitle);
			}

			// dotsTint stays 0 in NORMAL, which below means the per-dot active or inactive colours
			// are used.
			int dotsTint = 0;
			switch (pinState) {
				case VALID_PIN:
				case VALID_TOUCH:
					dotsTint = ResUtils.getColor(R.color.transaction_income);
					break;

				case WRONG_PIN:
				case WRONG_TOUCH:
					dotsTint = ResUtils.getColor(R.color.transaction_expense);
					break;
			}

			final int titleTint = (pinState == PinState.NORMAL ?
					ResUtils.getColor(R.color.calculator_digits_content) : dotsTint);
			title.setTextColor(titleTint);
			// A failed fingerprint turns the title red but leaves the dots in their normal
			// colours, because the digits typed so far were not judged.
			if (pinState == PinState.WRONG_TOUCH)
				dotsTint = 0;

			// Отображаем точки
			for (int i = 0; i < 4; i++) {
				final ImageView dot = dots[i];
				// Dot i is filled once at least i+1 digits exist. For example, with "12" dots 0
				// and 1 are filled and 2 and 3 are hollow; a fingerprint match fills all four.
				boolean colorize = (passCode.length() >= i + 1 ||
									pinState == PinState.VALID_TOUCH);

				int tint = 0;
				if (dotsTint != 0) {
					tint = dotsTint;
				} else if (colorize) {
					tint = Appearance.get().activeColor;
				} else {
					tint = Appearance.get().inactiveColor;
				}

				final int resId = (colorize ? R.drawable.ic_passcode_1 : R.drawable.ic_passcode_0);
				dot.setImageDrawable(ResUtils.getDrawable(resId));
				dot.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
			}
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			final int w = r - l;
			final int h = b - t;

			LayoutUtils.layoutWithSize(topSeparator, 0, 0, w, 0, 0);

			int top = 0;
			final boolean hasTitle = title.getVisibility() == View.VISIBLE;
			// The top margin is 16 dp with a title and 8 dp without one. onMeasure uses the same
			// values, so the content fits the measured height.
			final int margin = LayoutUtils.dp[hasTitle ? 16 : 8];
			top = margin;
			if (title.getVisibility() == View.VISIBLE) {
				// Title and dot row are centred on w / 2, and the dot row sits right under the
				// title when there is one.
				LayoutUtils.layout(title, w / 2, top, 4);
				top += title.getMeasuredHeight();
			}

			LayoutUtils.layout(dotsRow, w / 2, top, 4);

			// The bottom separator is placed against the bottom edge h rather than at a fixed
			// offset.
			LayoutUtils.layoutWithSize(bottomSeparator, 0, h, w, 0, 2);
		}

		@Override
		protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
		{
			final int w = View.MeasureSpec.getSize(widthMeasureSpec);
			contentHeight = 0;

			final boolean hasTitle = title.getVisibility() == View.VISIBLE;
			if (hasTitle) {
				// The title gets at most the full width, so with maxLines 1 and END ellipsis a
				// long title is cut off and does not wrap.
				title.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), heightMeasureSpec);
				contentHeight += title.getMeasuredHeight();
			}

			measureChild(dotsRow, widthMeasureSpec, heightMeasureSpec);

			measureChild(topSeparator, widthMeasureSpec, heightMeasureSpec);
			measureChild(bottomSeparator, widthMeasureSpec, heightMeasureSpec);
			// Uses the first dot's height as the row height, since every dot has the same padding.
			// This is valid only after dotsRow was measured above.
			contentHeight += dots[0].getMeasuredHeight();
			// Height equals content plus the top margin plus an 8 dp bottom margin. For example,
			// with a title: title + dot + 16 dp + 8 dp.
			setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),

								 contentHeight + LayoutUtils.dp[hasTitle ? 16 : 8] + LayoutUtils.dp[8]);
		}
	}

	/**
	 * Base of all pad keys. It records which PadKey it stands for and fills whatever exact size
	 * Keypad.onMeasure gives it.
	 */
	abstract public class KeyButton extends ViewGroup
	{
		PadKey type;

		public KeyButton(Context context, PadKey type) {
			super(context);
			this.type = type;
		}

		public abstract void update();

		public PadKey getType() { return type; }

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			measureChildren(widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
		}
	}

	/**
	 * Number pad. It adds the keys in row order and places them on a grid of three columns,
	 * turning taps into changes to the code.
	 */
	public class Keypad extends ViewGroup implements View.OnClickListener, View.OnLongClickListener
	{
		private KeyButton[] keys = new KeyButton[PadKey.values().length];

		public Keypad(Context context) {
			super(context);

			// The add order is the on-screen order, which layout and measure walk child by child:
			// 1-3, 4-6, 7-9, then EMPTY or TOUCH_ID, 0 and CLEAR.
			addKey(PadKey.SIMPLE_1);
			addKey(PadKey.SIMPLE_2);
			addKey(PadKey.SIMPLE_3);
			addKey(PadKey.SIMPLE_4);
			addKey(PadKey.SIMPLE_5);
			addKey(PadKey.SIMPLE_6);
			addKey(PadKey.SIMPLE_7);
			addKey(PadKey.SIMPLE_8);
			addKey(PadKey.SIMPLE_9);
			addKey(PadKey.EMPTY);
			addKey(PadKey.TOUCH_ID);
			addKey(PadKey.SIMPLE_0);
			addKey(PadKey.CLEAR);
		}

		private KeyButton addKey(final PadKey logicalKey) {
			KeyButton key;
			// Keys listed in keyOrder become IconKey; all others become DigitKey.
			if (Utils.indexOf(keyOrder, logicalKey) != -1)
				key = new IconKey(getContext(), logicalKey);
			else
				key = new DigitKey(getContext(), logicalKey);
			addView(key, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			key.setOnClickListener(this);
			key.setOnLongClickListener(this);
			keys[logicalKey.ordinal()] = key;
			return key;
		}

		/**
		 * Same shake as the header dots, applied only to the fingerprint icon inside the TOUCH_ID
		 * key.
		 */
		public void shakeTouchId() {
			final View dots = ((IconKey)getKey(PadKey.TOUCH_ID)).icon;
			ObjectAnimator.ofFloat(dots, "translationX",
					0,
					LayoutUtils.dp[8],	-LayoutUtils.dp[7],
					LayoutUtils.dp[6],	-LayoutUtils.dp[5],
					LayoutUtils.dp[4],	-LayoutUtils.dp[3],
					LayoutUtils.dp[1], 0)
					.setDuration(650)
					.start();
		}

		public void updateKeys() {
			for (KeyButton key : keys)
				if (key != null && key.getVisibility() == View.VISIBLE)
					key.update();
		}

		/**
		 * Green after a match, red after a failure, and the normal content colour otherwise.
		 */
		public void updateTouchIdTint() {
			final int tint = (pinState == PinState.VALID_PIN || pinState == PinState.VALID_TOUCH ?
						ResUtils.getColor(R.color.transaction_income) :
						pinState == PinState.WRONG_PIN || pinState == PinState.WRONG_TOUCH ?
								ResUtils.getColor(R.color.transaction_expense) :
								ResUtils.getColor(R.color.list_item_content2));
			((IconKey)getKey(PadKey.TOUCH_ID)).icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}

		@Override
		public void onClick(final View v)
		{
			// Taps are ignored after a successful unlock or confirmation.
			if (pinState == PinState.VALID_PIN || pinState == PinState.VALID_TOUCH)
				return;

			final KeyButton key = (KeyButton)v;
			String digit = null;
			switch (key.getType()) {
				// CLEAR maps to null, meaning backspace. EMPTY and TOUCH_ID fall to the default
				// "", meaning no change.
				case CLEAR:
					digit = null;
					break;
				case SIMPLE_0:
					digit = "0";
					break;
				case SIMPLE_1:
					digit = "1";
					break;
				case SIMPLE_2:
					digit = "2";
					break;
				case SIMPLE_3:
					digit = "3";
					break;
				case SIMPLE_4:
					digit = "4";
					break;
				case SIMPLE_5:
					digit = "5";
					break;
				case SIMPLE_6:
					digit = "6";
					break;
				case SIMPLE_7:
					digit = "7";
					break;
				case SIMPLE_8:
					digit = "8";
					break;
				case SIMPLE_9:
					digit = "9";
					break;
				default:
					digit = "";
					break;
			}

			final StringBuilder sb = new StringBuilder(passCode);
			// A full code is cleared before the tap is applied. For example, "1234" then 5 gives
			// "5", and "1234" then CLEAR gives "".
			if (sb.length() == 4) {
				sb.setLength(0);
			}

			if (sb.length() < 4 && !TextUtils.isEmpty(digit)) {
				sb.append(digit);

			} else if (sb.length() != 0 && digit == null) {
				sb.setLength(sb.length() - 1);
			}
			setPassCode(sb.toString());
		}

		@Override
		protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
		{
			int x = 0;
			int y = 0;

			// Relies on the child order from the constructor. Each row-starting key resets x and
			// moves y down by one key height, plus dotSpacing after the first row.
			for (int i = 0, count = getChildCount(); i < count; ++i) {
				final View child = getChildAt(i);
				if (child instanceof KeyButton) {

					final KeyButton key = (KeyButton) child;
					final PadKey logicalKey = key.getType();
					if ((logicalKey == PadKey.SIMPLE_1 ||
						 logicalKey == PadKey.SIMPLE_4 ||
						 logicalKey == PadKey.SIMPLE_7 ||
						 logicalKey == PadKey.EMPTY)) {
						x = 0;
						if (y != 0) y += dotSpacing;
						y += key.getMeasuredHeight();
					}

					LayoutUtils.layout(key, x, y, 2);
					// A hidden key gets no column, so TOUCH_ID takes the first slot of the bottom
					// row when EMPTY is hidden, and EMPTY takes it otherwise.
					if (child.getVisibility() == View.VISIBLE)
						x += key.getMeasuredWidth() + dotSpacing;
				}
			}
		}

		@Override
		public boolean onLongClick(final View v)
		{
			// A long press on CLEAR empties the code at once. It edits passCode directly, skipping
			// setPassCode, so pinState is left as it is.
			if (pinState == PinState.VALID_PIN || pinState == PinState.VALID_TOUCH)
				return false;

			final KeyButton key = (KeyButton)v;
			switch (key.getType()) {
				case CLEAR:
					passCode.setLength(0);
					header.refresh();
					return true;
			}
			return false;
		}

		@Override
		protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
		{
			int w = MeasureSpec.getSize(widthMeasureSpec);

			// Arrange on rows
			final float columnWidth = w / 3f;
			float left = 0;
			int leftCeil = 0;
			// A key's height is an eighth of the screen height in dp, capped at 80 dp. For
			// example, a 600 dp screen gives 75 dp, and a 720 dp screen gives 80.
			final int keyHeight = LayoutUtils.dp[Math.min(80, ScreenUtils.getHeightDp() / 2 / 4)];

			for (int i = 0, count = getChildCount(); i < count; ++i) {
				final View child = getChildAt(i);

				if (child instanceof KeyButton) {
					final KeyButton key = (KeyButton) child;
					final PadKey logicalKey = key.getType();
					if ((logicalKey == PadKey.SIMPLE_1 ||
						 logicalKey == PadKey.SIMPLE_4 ||
						 logicalKey == PadKey.SIMPLE_7 ||
						 logicalKey == PadKey.EMPTY)) {

						left = 0;
						leftCeil = 0;
					}

					final float right = left + columnWidth;
					final int rightCeil = Math.round(right);

					final boolean rightColumn = (logicalKey == PadKey.SIMPLE_3 ||
												 logicalKey == PadKey.SIMPLE_6 ||
												 logicalKey == PadKey.SIMPLE_9 ||
												 logicalKey == PadKey.CLEAR);
					// The right column gets no gap subtracted, so keys meet the right edge while
					// the other columns leave dotSpacing between them.
					final int width = (rightColumn ? 0 : dotSpacing);

					final int keyW = rightCeil - leftCeil - width;
					final int keyWidthSpec = View.MeasureSpec.makeMeasureSpec(keyW, View.MeasureSpec.EXACTLY);
					// dotSpacing is also taken from each key's height, leaving a gap between rows
					// inside the fixed row height.
					final int keyHeightSpec = View.MeasureSpec.makeMeasureSpec(keyHeight - dotSpacing, View.MeasureSpec.EXACTLY);
					measureChild(child, keyWidthSpec, keyHeightSpec);
					// Hidden keys take no column
					if (child.getVisibility() == View.VISIBLE) {
						left = right;
						leftCeil = rightCeil;
					}
				}
			}

			// Four rows of keyHeight each, whatever the children measured.
			final int h= keyHeight * 4;
			setMeasuredDimension(w, h);
		}
	}

	/**
	 * Key that shows one digit, for SIMPLE_0 to SIMPLE_9.
	 */
	class DigitKey extends KeyButton
	{
		private TextView label;
		/**
		 * Holds the main colour last applied to the background. It starts at 0, so the first
		 * update always sets the background.
		 */
		private int color;

		public DigitKey(Context context, PadKey type)
		{
			super(context, type);

			final Appearance.Font font = Appearance.Font.CALC_MATH;

			label = new AppCompatTextView(context);
			LayoutUtils.setupText(label, Gravity.CENTER, font, ResUtils.getColor(R.color.calculator_digits_content));
			label.setMaxLines(1);
			addView(label, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}

		@Override
		public void update() {
			String text = null;
			switch (type) {
				case SIMPLE_0:
					text = "0";
					break;
				case SIMPLE_1:
					text = "1";
					break;
				case SIMPLE_2:
					text = "2";
					break;
				case SIMPLE_3:
					text = "3";
					break;
				case SIMPLE_4:
					text = "4";
					break;
				case SIMPLE_5:
					text = "5";
					break;
				case SIMPLE_6:
					text = "6";
					break;
				case SIMPLE_7:
					text = "7";
					break;
				case SIMPLE_8:
					text = "8";
					break;
				case SIMPLE_9:
					text = "9";
					break;
			}

			if (text == null) {
				label.setText(null);
			} else {
				// A single digit formats unchanged; the pattern only adds grouping to larger
				// numbers.
				final DecimalFormat format = new DecimalFormat("#,###,###");
				label.setText(format.format(Integer.parseInt(text)));
			}

			final int col = getMainColor();
			// The background is rebuilt only when the main colour changed since the last update;
			// its ripple is that colour at alpha 64.
			if (color != col) {
				color = col;
				Utils.setSelectorBackground(this, ResUtils.getColor(R.color.calculator_digits_back), 0,
						ResUtils.getColor(R.color.calculator_btn_selected),
						ColorUtils.withAlpha(getMainColor(), 64));
			}
		}

		@Override
		protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
		{
			final int w = r - l;
			final int h = b - t;
			LayoutUtils.layout(label, w / 2, h / 2, 12);
		}
	}

	/**
	 * Key that shows an icon: backspace for CLEAR, fingerprint for TOUCH_ID, and no image for
	 * EMPTY.
	 */
	class IconKey extends KeyButton
	{
		private ImageView icon;
		private int color;

		public IconKey(Context context, PadKey type)
		{
			super(context, type);

			int drawable = 0;
			int iconColor = R.color.calculator_icon_content;
			switch (getType()) {
				case CLEAR:
					drawable = R.drawable.ic_backspace;
					break;
				case TOUCH_ID:
					drawable = R.drawable.ic_fingerprint;
					iconColor = R.color.list_item_content2;
					break;
			}

			icon = new ImageView(context);
			icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			if (drawable != 0)
				icon.setImageDrawable(ResUtils.getDrawable(drawable));
			icon.setColorFilter(ResUtils.getColor(iconColor), PorterDuff.Mode.SRC_IN);
			// In right-to-left layouts the backspace arrow is mirrored so it points toward the end
			// of the text.
			if (AppUtils.isRtl() && getType() == PadKey.CLEAR)
				icon.setScaleX(-1);
			addView(icon, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}

		@Override
		public void update() {
			// As in DigitKey, the background is rebuilt only when the main colour changes.
			final int col = getMainColor();
			if (color == col)
				return;

			color = col;

			int back = 0;
			switch (getType()) {
				case CLEAR:
				case TOUCH_ID:
				case EMPTY:
					back = ResUtils.getColor(R.color.calculator_icon_back);
					break;
				default:
					back = ResUtils.getColor(R.color.calculator_digits_back);
					break;
			}
			Utils.setSelectorBackground(this,
					back, 0,
					ResUtils.getColor(R.color.calculator_btn_selected),
					ColorUtils.withAlpha(color, 64));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			final int w = r - l;
			final int h = b - t;
			LayoutUtils.layout(icon, w / 2, h / 2, 12);
		}
	}
}
