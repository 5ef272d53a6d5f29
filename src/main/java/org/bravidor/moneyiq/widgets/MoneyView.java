package org.bravidor.moneyiq.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bc.Theme.ThemeTextStyle;

import fc.Assistant;
import fc.ColorSet;
import fc.DimenHelper;
import fc.Strings;

/**
 * Single-line row of four texts (start text, value, end text and a format prefix or suffix) laid
 * out in reading order; value and format are baseline-aligned to the start text, or to the end
 * text when start is empty.
 */
public class MoneyView extends ViewGroup {

	private TextView startTextView;
	private TextView endTextView;
	private TextView valueTextView;
	private TextView formatTextView;
	private int textColor;
	private int formatColor;
	private boolean formatAtStart;

	public MoneyView(Context context) {
		this(context, null);
	}

	public MoneyView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MoneyView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	public MoneyView(Context context, ThemeTextStyle style, ThemeTextStyle formatStyle) {
		this(context, style, formatStyle, formatStyle);
	}
	public MoneyView(Context context, ThemeTextStyle startStyle, ThemeTextStyle valueStyle, ThemeTextStyle formatStyle) {
		super(context);
		initViews();
		applyGravity(startStyle, valueStyle, formatStyle);
	}

	/**
	 * Children are added in the order start, end, value, format. Each is one line, ellipsized at
	 * the end, with text direction forced from the app locale where supported.
	 */
	private void initViews() {
		Context ctx = getContext();

		// Init start text block.
		startTextView = new TextView(ctx);
		startTextView.setMaxLines(1);
		if (Strings.supportsTextDirection()) {
			startTextView.setTextDirection(Strings.isRtl() ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
		}
		startTextView.setEllipsize(TextUtils.TruncateAt.END);
		addView(startTextView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// Init end text block.
		endTextView = new TextView(ctx);
		endTextView.setMaxLines(1);
		if (Strings.supportsTextDirection()) {
			endTextView.setTextDirection(Strings.isRtl() ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
		}
		endTextView.setEllipsize(TextUtils.TruncateAt.END);
		addView(endTextView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// Init value text block.
		valueTextView = new TextView(ctx);
		valueTextView.setMaxLines(1);
		if (Strings.supportsTextDirection()) {
			valueTextView.setTextDirection(Strings.isRtl() ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
		}
		valueTextView.setEllipsize(TextUtils.TruncateAt.END);
		addView(valueTextView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// Init format text block.
		formatTextView = new TextView(ctx);
		formatTextView.setMaxLines(1);
		if (Strings.supportsTextDirection()) {
			formatTextView.setTextDirection(Strings.isRtl() ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
		}
		formatTextView.setEllipsize(TextUtils.TruncateAt.END);
		addView(formatTextView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Store pre-formatted text with monetary value to the view. Text is split into start and end
	 * parts around the value section.
	 *
	 * @param formatColor Format text colors.
	 * @param valueColors Colors of the value, start and end text (can be the same as formatColor).
	 * @param text Full text block.
	 * @param value Value section inside the text.
	 */
	private void setSplitText(ColorSet formatColor, ColorSet valueColors, String text, String value) {
		// The value must occur in the text, and its first occurrence is used: "$1,200 total" with
		// "1,200" splits into "$" and " total".
		int start = text.indexOf(value);
		startTextView.setText(text.substring(0, start));
		endTextView.setText(text.substring(start + value.length()));
		valueTextView.setText(value);
		DimenHelper.setTextColors(valueTextView, valueColors);
		DimenHelper.setTextColors(startTextView, valueColors);
		DimenHelper.setTextColors(endTextView, valueColors);
		DimenHelper.setTextColors(formatTextView, formatColor);
	}

	/**
	 * The end part is measured with the start paint because applyGravity styles start and end with
	 * the same style. The format part uses its view's current paint. The float sum is truncated to
	 * int.
	 */
	public int measureTextWidth(ThemeTextStyle start, ThemeTextStyle value) {
		return (int)(
				Assistant.getPaint(start).measureText(startTextView.getText().toString()) +
				Assistant.getPaint(value).measureText(valueTextView.getText().toString()) +
				Assistant.getPaint(start).measureText(endTextView.getText().toString()) +
				formatTextView.getPaint().measureText(formatTextView.getText().toString()));
	}

	/**
	 * Re-applies text styles and gravity and requests a new layout.
	 */
	public void refresh(ThemeTextStyle startStyle, ThemeTextStyle endStyle) {
		// The format view gets startStyle here and the value view gets endStyle.
		applyGravity(startStyle, endStyle, startStyle);
		requestLayout();
	}

	/**
	 * Start and end always share startStyle; the third argument styles only the format view.
	 * Gravity is top plus left, or right under RTL.
	 */
	public void applyGravity(ThemeTextStyle startStyle, ThemeTextStyle valueStyle, ThemeTextStyle endStyle) {
		int gravity = Gravity.NO_GRAVITY;
		if (Strings.isRtl()) {
			gravity |= Gravity.RIGHT;
		} else {
			gravity |= Gravity.LEFT;
		}
		DimenHelper.setTextStyle(startTextView, Gravity.TOP | gravity, startStyle, null);
		DimenHelper.setTextStyle(endTextView, Gravity.TOP | gravity, startStyle, null);
		DimenHelper.setTextStyle(valueTextView, Gravity.TOP | gravity, valueStyle, null);
		gravity = Gravity.NO_GRAVITY;
		if (Strings.isRtl()) {
			gravity |= Gravity.RIGHT;
		} else {
			gravity |= Gravity.LEFT;
		}
		DimenHelper.setTextStyle(formatTextView, Gravity.TOP | gravity, endStyle, null);
	}

	/**
	 * Stores pre-formatted text to the view.
	 *
	 * @param formatColor Format text color.
	 * @param valueColor Color of the value, start and end text.
	 * @param startText Full text containing the monetary value.
	 * @param endText Value section inside the text; may be empty.
	 */
	public void setTextAndColors(int formatColor, int valueColor, String startText, String endText) {
		// An empty value puts the whole text into the start view and clears the end view.
		if (TextUtils.isEmpty(endText)) {
			valueTextView.setText(endText);
			startTextView.setText(startText);
			endTextView.setText("");
		} else {
			int start = startText.indexOf(endText);
			if (start == -1) {
				// Text is set only when it differs, so repeated calls with the same strings do not
				// make the TextView lay out again.
				if (!TextUtils.equals(startTextView.getText(), startText)) {
					startTextView.setText(startText);
				}
				if (endTextView.getText().length() != 0) {
					endTextView.setText("");
				}
			} else {
				final String left = startText.substring(0, start);
				final String right = startText.substring(start + endText.length());
				if (!TextUtils.equals(startTextView.getText(), left)) {
					startTextView.setText(left);
				}
				if (!TextUtils.equals(endTextView.getText(), right)) {
					endTextView.setText(right);
				}
			}

			// The value view is updated whether or not the value was found in the text.
			if (!TextUtils.equals(valueTextView.getText(), endText)) {
				valueTextView.setText(endText);
			}
		}

		// Colors are cached in fields that start at 0, so a first call passing 0 leaves the views'
		// own colors untouched.
		if (textColor != valueColor) {
			textColor = valueColor;
			valueTextView.setTextColor(textColor);
			startTextView.setTextColor(textColor);
			endTextView.setTextColor(textColor);
		}
		if (this.formatColor != formatColor) {
			this.formatColor = formatColor;
			formatTextView.setTextColor(this.formatColor);
		}
	}

	/**
	 * Stores pre-formatted text to the view with a single color for all parts.
	 *
	 * @param color Text color.
	 * @param text Text containing monetary value.
	 * @param value Value section inside the text.
	 */
	public void setText(int color, String text, String value) {
		setTextAndColors(color, color, text, value);
	}

	@Override
	public int getBaseline() {
		// This reference view is the same one that onLayout uses to align value and format.
		return (startTextView.getText().length() == 0 ? endTextView : startTextView).getBaseline();
	}

	/**
	 * This method splits text into several parts surrounding division sign or monetary value,
	 * so it could be positioned or highlighted when needed.
	 *
	 * @param text Full text string.
	 * @param value Sign or value to use as a split point.
	 */
	public void setSplitTextWithFormat(ColorSet formatColor, String text, String value) {
		setSplitText(formatColor, formatColor, text, value);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// top centres only the taller of start and end within the padded height; value and format
		// heights play no part.
		int w = r - l, h = b - t;
		// Children are vertically centered; value and format views are aligned to the baseline of the text.
		int top = getPaddingTop() + (h - Math.max(startTextView.getMeasuredHeight(), endTextView.getMeasuredHeight()) - getPaddingTop() - getPaddingBottom()) / 2;
		if (Strings.isRtl()) {
			// x starts at the right padding edge and decreases, so each later child lands left of
			// the previous one.
			int wp = w - getPaddingRight();
			// Order of format and text parts follows the written language order:
			if (formatAtStart) {
				// START_FORMAT, START_DIV, END_DIV
				DimenHelper.layoutView(formatTextView, wp, top + (startTextView.getText().length() == 0 ? endTextView : startTextView).getBaseline() - formatTextView.getBaseline(), 1);
				wp -= formatTextView.getMeasuredWidth();
			}
			// START_DIV,
			DimenHelper.layoutView(startTextView, wp, top, 1);
			wp -= startTextView.getMeasuredWidth();
			// START_DIV, VALUE,
			DimenHelper.layoutView(valueTextView, wp, top + (startTextView.getText().length() == 0 ? endTextView : startTextView).getBaseline() - valueTextView.getBaseline(), 1);
			wp -= valueTextView.getMeasuredWidth();
			// START_DIV, VALUE, END_DIV.
			DimenHelper.layoutView(endTextView, wp, top, 1);
			wp -= endTextView.getMeasuredWidth();
			if (!formatAtStart) {
				// START_DIV, VALUE, END_DIV, END_FORMAT
				DimenHelper.layoutView(formatTextView, wp, top + (startTextView.getText().length() == 0 ? endTextView : startTextView).getBaseline() - formatTextView.getBaseline(), 1);
			}
		} else {
			// x starts at the left padding edge and grows by each placed child's measured width.
			int wp = getPaddingLeft();
			// Order of format and text parts follows the written language order:
			if (formatAtStart) {
				// START_FORMAT, START_DIV, END_DIV
				DimenHelper.layoutView(formatTextView, wp, top + (startTextView.getText().length() == 0 ? endTextView : startTextView).getBaseline() - formatTextView.getBaseline(), 0);
				wp += formatTextView.getMeasuredWidth();
			}
			// START_DIV,
			DimenHelper.layoutView(startTextView, wp, top, 0);
			wp += startTextView.getMeasuredWidth();
			// START_DIV, VALUE,
			DimenHelper.layoutView(valueTextView, wp, top + (startTextView.getText().length() == 0 ? endTextView : startTextView).getBaseline() - valueTextView.getBaseline(), 0);
			wp += valueTextView.getMeasuredWidth();
			// START_DIV, VALUE, END_DIV.
			DimenHelper.layoutView(endTextView, wp, top, 0);
			wp += endTextView.getMeasuredWidth();
			if (!formatAtStart) {
				// START_DIV, VALUE, END_DIV, END_FORMAT
				DimenHelper.layoutView(formatTextView, wp, top + (startTextView.getText().length() == 0 ? endTextView : startTextView).getBaseline() - formatTextView.getBaseline(), 0);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = MeasureSpec.getSize(widthMeasureSpec);
		int w;
		int h;

		// The value is measured first against the full spec so it is never squeezed. Start, end
		// and format then share what is left, each AT_MOST and clamped at 0. Size 300, value 120,
		// start 100 leaves end at most 80.
		measureChild(valueTextView, widthMeasureSpec, heightMeasureSpec);
		w = 0 + valueTextView.getMeasuredWidth();

		measureChild(startTextView, MeasureSpec.makeMeasureSpec(Math.max(0, size - valueTextView.getMeasuredWidth()), MeasureSpec.AT_MOST), heightMeasureSpec);
		w += startTextView.getMeasuredWidth();

		measureChild(endTextView, MeasureSpec.makeMeasureSpec(Math.max(0, size - valueTextView.getMeasuredWidth() - startTextView.getMeasuredWidth()), MeasureSpec.AT_MOST), heightMeasureSpec);
		w += endTextView.getMeasuredWidth();

		measureChild(formatTextView, MeasureSpec.makeMeasureSpec(Math.max(0, size - valueTextView.getMeasuredWidth() - startTextView.getMeasuredWidth() - endTextView.getMeasuredWidth()), MeasureSpec.AT_MOST), heightMeasureSpec);
		w += formatTextView.getMeasuredWidth();

		// Padding is added after the children are measured, and the sum is capped at the offered
		// size.
		w = Math.min(size, w +
				getPaddingLeft() + getPaddingRight());

		// Height follows start and end only; an EXACTLY height spec overrides it.
		h = Math.max(startTextView.getMeasuredHeight(), endTextView.getMeasuredHeight()) + getPaddingTop() + getPaddingBottom();

		setMeasuredDimension(w,
				MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ?
						MeasureSpec.getSize(heightMeasureSpec) :
						h);
	}

	public void setFormat(String formatPattern) {
		// An empty pattern clears the format text but keeps the previous formatAtStart.
		if (TextUtils.isEmpty(formatPattern)) {
			formatTextView.setText(null);
		} else {
			// Format text goes before the value unless the pattern starts with the placeholder.
			formatAtStart = formatPattern.indexOf("%s") != 0;
			// "%s USD" gives formatAtStart false and format text " USD" after the value; "USD %s"
			// puts "USD " before it.
			formatTextView.setText(formatPattern.replace("%s", ""));
		}
	}
}
