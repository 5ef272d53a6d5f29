/*
 * Vertical LinearLayout used as an app bar: both constructors end in the three-argument one, which
 * fills the background with the palette's header tint and pads the top by the screen's top inset.
 */
package org.bravidor.moneyiq.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.account.AppSettings;
import app.ui.ScreenUtils;

public class AppBarLayoutIQ extends LinearLayout {

    public AppBarLayoutIQ(Context ctx, AttributeSet attributeSet) {
        this(ctx, attributeSet, 0);
    }

    public AppBarLayoutIQ(Context ctx, AttributeSet attributeSet, int defStyle) {
        super(ctx, attributeSet, defStyle);
        setOrientation(VERTICAL);
        final int color = AppSettings.Palette.headerTintAlt;
        set( color );
        // Only the top edge is padded, so the tinted background still draws under the inset area
        // while children start below it.
        setPadding( 0,ScreenUtils.getTopInset(),0,0 );
    }

    public void set(int color) {
        setBackgroundColor(color);
    }
}
