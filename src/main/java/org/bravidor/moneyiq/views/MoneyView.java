/*
 * FlexboxLayout row that shows an amount as text views ordered leading, primary, middle sign,
 * secondary, trailing, where leading and trailing exist only when a size style is given and the
 * middle exists when a sign style is given or in the XML and boolean-only constructors.
 * Constructors build the views with createViews, then style them with applyTexts or later through
 * bindViews. Content arrives through setSplitText or updateTexts, which split at a delimiter, hide
 * empty parts and recolor only on change, while set(String) places a format's fixed text before or
 * after the amount. alignEnd and weighted are assigned before createViews because it reads both.
 */
package org.bravidor.moneyiq.views;

import android.content.Context;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

import app.account.AppSettings.TextStyle;
import app.ui.LayoutHelper;
import app.ui.TypefaceManager;

public class MoneyView extends FlexboxLayout {

    // Aligns the content to the end and truncates texts from the start.
    private boolean alignEnd;
    // Lets the middle view grow to take the free space.
    private boolean weighted;

    /* Text views list, sorted from left to right */
    private TextView leadingView;
    /**
     * Primary and secondary always exist after construction; the others stay null unless created,
     * and leading and trailing are created together, so code checks leadingView before touching
     * trailingView.
     */
    private TextView primaryView;
    private TextView secondaryView;
    private TextView middleView;
    private TextView trailingView;

    /**
     * Last colors applied, compared in updateTexts so setTextColor runs only on a change; both
     * start at 0, so a first call with color 0 leaves the views' default color in place.
     */
    private int textColor;
    private int accentColor;

    // Accepts two styles: for the primary fields and for the middle sign.
    public MoneyView(Context ctx, TextStyle primarySt, TextStyle signSt) {
        this(ctx, primarySt, signSt, null);
    }

    public MoneyView(Context ctx, TextStyle primarySt, TextStyle signSt, TextStyle sizeSt) {
        this(ctx, primarySt, signSt, sizeSt, false, false);
    }

    public MoneyView(Context ctx, TextStyle primarySt, TextStyle signSt, TextStyle sizeSt, boolean reverseAlign) {
        this(ctx, primarySt, signSt, sizeSt, reverseAlign, false);
    }

    // Completely customized constructor.
    public MoneyView(Context ctx, TextStyle primarySt, TextStyle signSt, TextStyle sizeSt, boolean reverseAlign, boolean equalize) {
        super(ctx);
        alignEnd = reverseAlign;
        weighted = equalize;

        // A null style means that part is never created, so its view stays null for the life of
        // this view.
        boolean hasSign = signSt != null;
        boolean hasSize = sizeSt != null;
        createViews(hasSign, hasSize);
        applyTexts(primarySt, signSt, sizeSt);
        // set(null) starts with both size fields hidden until a format is given.
        if (hasSize) {
            set((String) null);
        }
    }

    public MoneyView(Context ctx, TextStyle primarySt, TextStyle signSt, boolean reverseAlign) {
        this(ctx, primarySt, signSt, null, reverseAlign, false);
    }
    public MoneyView(Context ctx, TextStyle primarySt, TextStyle signSt, boolean reverseAlign, boolean equalize) {
        this(ctx, primarySt, signSt, null, reverseAlign, equalize);
    }

    // Constructor used when inflating from XML.
    public MoneyView(Context ctx, AttributeSet attributeSet) {
        this(ctx, attributeSet, 0);
    }
    public MoneyView(Context ctx, AttributeSet attrs, int defStyleAttr) {
        // Inflated instances get a sign view but no text appearance; styling comes only from a
        // later bindViews call.
        super(ctx, attrs, defStyleAttr);
        createViews( true, false );
    }

    public MoneyView(Context ctx, boolean reverseAlign, boolean equalize) {
        super(ctx);
        alignEnd = reverseAlign;
        weighted = equalize;
        boolean hasSign = true;
        boolean hasSize = false;
        createViews(hasSign, hasSize);
    }

    /**
     * Create texts views frame
     */
    private void createViews(boolean createSign, boolean createSize) {
        Context ctx = getContext();
        // The value follows alignEnd, so the whole row is pushed to the end when that flag is set
        // and to the start otherwise.
        setJustifyContent( alignEnd ? 1 : 0 );
        setAlignItems( 3 );
        if ( createSize ) {
            leadingView = new TextView(ctx);
            // Stretch size field taking all free space.
            FlexboxLayout.LayoutParams lp = new FlexboxLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A grow of 10000 against 1 for the amount fields hands almost all free space to the
            // size fields: with 200 px spare and grows 10000, 1, 0, 1, 10000, each amount field
            // gets about 0.01 px.
            lp.setFlexGrow(10000);
            addView( leadingView, lp );
        }
        primaryView = new TextView(ctx);
        FlexboxLayout.LayoutParams lp = new FlexboxLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setFlexGrow(1);
        addView( primaryView, lp );
        if (createSign) {
            middleView = new TextView(ctx);
            lp = new FlexboxLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            // Stretch sign field to take free space when weighted.
            lp.setFlexGrow( weighted ? 10000 : 0 );
            addView( middleView, lp );
        }
        secondaryView = new TextView(ctx);
        lp = new FlexboxLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        lp.setFlexGrow(1);
        addView( secondaryView, lp );
        if ( createSize ) {
            trailingView = new TextView(ctx);
            // Stretch size field taking all free space.
            lp = new FlexboxLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setFlexGrow(10000);
            addView( trailingView, lp );
        }
    }

    // Rebind styles for all existing views
    private void applyTexts( TextStyle primarySt, TextStyle signSt, TextStyle sizeSt ) {
        final int gravity = alignEnd ? Gravity.END : Gravity.START;

        TruncateAt ta = null;
        if ( leadingView != null ) {
            // Size fields always cut at the end, whatever alignEnd says.
            LayoutHelper.applyTextAppearanceSingleLine(leadingView, gravity, sizeSt, 1, TruncateAt.END);
            ta = TruncateAt.END;
            LayoutHelper.applyTextAppearanceSingleLine(trailingView, gravity, sizeSt, 1, ta );
        }
        // End-aligned amount fields cut from the start, so the end of the text stays visible when
        // space runs out.
        ta = alignEnd ? TruncateAt.START : TruncateAt.END;

        LayoutHelper.applyTextAppearanceSingleLine( primaryView, gravity, primarySt, 1, ta );
        LayoutHelper.applyTextAppearanceSingleLine( secondaryView, gravity, primarySt, 1, ta );
        if ( middleView != null ) {
            // The sign is ellipsized only in weighted mode, on the same side as the amount fields;
            // otherwise it gets no truncation.
            ta = null;
            if ( weighted ) {
                ta = alignEnd ? TruncateAt.START : TruncateAt.END;
            }
            LayoutHelper.applyTextAppearanceSingleLine(middleView, gravity, signSt, 1, ta );
        }
        // New text appearances change measured sizes, so the flex layout is asked to recompute.
        requestLayout();
    }

    /**
     * Sums raw text widths, using the given styles' paints for the amount and sign and the size
     * fields' own current paints; padding is not counted and the float total is truncated, so 10.7
     * + 20.6 returns 31.
     */
    public int measureWidth( TextStyle normalSt, TextStyle signSt ) {

        float w = TypefaceManager.getPaint(normalSt).measureText(primaryView.getText().toString());
        w += TypefaceManager.getPaint(normalSt).measureText(secondaryView.getText().toString());

        if ( middleView != null ) {
            w += TypefaceManager.getPaint(signSt).measureText( middleView.getText().toString() );
        }

        if ( leadingView != null ) {
            w += leadingView.getPaint().measureText( leadingView.getText().toString() )
                    + trailingView.getPaint().measureText( trailingView.getText().toString() );
        }
        return (int) w;
    }

    /**
     * Splits at the first delim: "12.50" with "." puts "12" in primary, "50" in secondary and "."
     * in the sign. With no match a space is appended and secondary is hidden, and an empty delim
     * leaves the text whole; the sign view still receives delim in both cases. cp colors the
     * amount and sign, cs the size fields.
     */
    public void setSplitText(int cs, int cp, String text, String delim) {
        int idx;
        if (!TextUtils.isEmpty(delim)) {
            if ((idx = text.indexOf(delim)) != -1) {
                String p = text.substring(0, idx);
                String s = text.substring(idx + delim.length());
                updateTexts( cs, cp, p, s, delim );
                return;
            }
            text += " ";
        }
        updateTexts( cs, cp, text, null, delim );
    }

    public void updateTexts(int cs, int cp, String primary, String secondary, String middle) {
        // Sign text is set only when it differs, avoiding a needless relayout.
        if (middleView != null &&
                !TextUtils.equals(middleView.getText(), middle)) {
            middleView.setText(middle);
        }

        // An empty part is set to GONE so the flex row reserves no space for it.
        if (TextUtils.isEmpty(primary)) {
            primaryView.setVisibility(View.GONE);
        } else {
            primaryView.setVisibility(View.VISIBLE);
            primaryView.setText(primary);
        }
        if (TextUtils.isEmpty(secondary)) {
            secondaryView.setVisibility(View.GONE);
        } else {
            secondaryView.setText(secondary);
            secondaryView.setVisibility(View.VISIBLE);
        }

        if (textColor != cp) {
            textColor = cp;
            if (middleView != null) {
                middleView.setTextColor(cp);
            }
            primaryView.setTextColor(cp);
            secondaryView.setTextColor(cp);
        }

        // Without size fields the accent is neither applied nor cached.
        if (leadingView != null && accentColor != cs) {
            accentColor = cs;
            trailingView.setTextColor(cs);
            leadingView.setTextColor(cs);
        }

    }

    /**
     * One color serves both the size fields and the amount.
     */
    public void setText(int cs, String text, String sign) {
        setSplitText(cs, cs, text, sign);
    }

    public void set(String format) {
        if ( leadingView == null ) {
            return;
        }
        // An empty or null format hides both size fields.
        if ( TextUtils.isEmpty(format) ) {
            leadingView.setVisibility( GONE );
            trailingView.setVisibility( GONE );
        } else {
            // "$%s" has the placeholder at index 1, so "$" shows in the leading field; "%s kg" has
            // it at 0, so " kg" shows in the trailing field; a format without "%s" gives -1 and
            // shows whole in the leading field.
            boolean byRight = format.indexOf("%s") != 0;
            // Every "%s" is removed, not only the first.
            format = format.replace("%s", "");
            if (byRight) {
                leadingView.setVisibility( VISIBLE );
                leadingView.setText(format);
                trailingView.setVisibility( GONE );
            } else {
                leadingView.setVisibility( GONE );
                trailingView.setVisibility( VISIBLE );
                trailingView.setText(format);
            }
        }
    }

    public void bindViews(TextStyle first, TextStyle second) {
        applyTexts(first, second, null);
    }

    @Override
    public int getBaseline() {
        // Falls back to secondary when primary is not visible, and adds the child's top so the
        // baseline is measured from this layout's top.
        View child = primaryView.getVisibility() == VISIBLE ? primaryView : secondaryView;
        int s = child.getBaseline();
        int t = child.getTop();
        return s + t;
    }
}
