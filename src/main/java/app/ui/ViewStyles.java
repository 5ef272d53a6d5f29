/*
 * Static view and drawing helpers: colour math, state colour lists, rounded and ripple backgrounds
 * built from Material shape drawables, text filters, recursive enabling and one-shot layout
 * callbacks. createRippleDrawable fills its shape with createStateColorList. getFragmentManager
 * relies on unwrapFragmentActivity walking the ContextWrapper chain, and
 * AppUtils.showDialogFragment uses it to find a FragmentManager. Small lookups for enum and string
 * indexes and SHA-1 hex sit alongside.
 */
package app.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.security.MessageDigest;

import org.bravidor.moneyiq.R;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class ViewStyles {
    // Draws c1 over c2. The result alpha is a1 + a2*(255-a1)/255, and each channel adds c1
    // weighted by a1 plus c2 weighted by a2 and by what c1 leaves uncovered (65025 is 255*255).
    // Example: c1 with a1 128 and r1 255 over opaque c2 with r2 0 gives alpha 127+128=255 and red
    // 128. Channels stay alpha-weighted and are not divided by the result alpha.
    public static int blendColors(int c1, int c2) {
        final int r1 = Color.red(c1);
        final int g1 = Color.green(c1);
        final int b1 = Color.blue(c1);
        final int a1 = Color.alpha(c1);
        final int r2 = Color.red(c2);
        final int g2 = Color.green(c2);
        final int b2 = Color.blue(c2);
        final int a2 = Color.alpha(c2);
        return Color.argb(a2 * (255 - a1) / 255 + a1,
                r1 * a1 / 255 + r2 * a2 * (255 - a1) / 65025,
                g1 * a1 / 255 + g2 * a2 * (255 - a1) / 65025,
                b1 * a1 / 255 + b2 * a2 * (255 - a1) / 65025);
    }

    // Keeps the base's alpha and mixes RGB linearly by the overlay's alpha, truncating toward
    // zero. Example: overlay alpha 51 gives rel 0.2, so overlay red 255 over base red 0 yields 51.
    public static int overlayColors(int base, int overlay) {
        final float rel = Color.alpha(overlay) / 255.0f;
        final float inv = 1 - rel;
        return Color.argb(Color.alpha(base),
                (int)(Color.red(overlay) * rel + Color.red(base) * inv),
                (int)(Color.green(overlay) * rel + Color.green(base) * inv),
                (int)(Color.blue(overlay) * rel + Color.blue(base) * inv));
    }

    // An empty state set matches any state, so it acts as the fallback and must stay last in a
    // list.
    private static final int[] emptyStates = new int[0];

    // The first matching state set wins. A view that is pressed and also selected or activated
    // shows active, only plain pressed shows pressed, and anything else shows idle.
    public static ColorStateList createStateColorList(int idle, int pressed, int active) {
        final int[][] stateSets = {
                new int[] {android.R.attr.state_activated},
                new int[] {android.R.attr.state_selected},
                new int[] {android.R.attr.state_pressed},
                emptyStates
        };
        final int[] colors = new int[] { active, active, pressed, idle };
        return new ColorStateList(stateSets, colors);
    }

    // Follows getBaseContext through nested wrappers until it reaches a FragmentActivity; a null
    // context, or a chain ending in something that is not a wrapper, gives null.
    public static FragmentActivity unwrapFragmentActivity(Context context) {
        if (context == null) return null;
        if (context instanceof FragmentActivity) {
            return (FragmentActivity)context;
        } else if (context instanceof ContextWrapper) {
            return unwrapFragmentActivity(((ContextWrapper)context).getBaseContext());
        }
        return null;
    }

    // Hashes the UTF-8 bytes and writes each digest byte as two lowercase hex digits. Adding 0x100
    // forces three digits and substring(1) drops the first; for example, byte 0x0a becomes "10a"
    // and then "0a". The result has 40 characters. Any exception is printed and null is returned.
    public static String sha1Hex(String plainText) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(plainText.getBytes("UTF-8"));

            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));

            return sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static FragmentManager getFragmentManager(Context context) {
        final FragmentActivity activity = unwrapFragmentActivity(context);
        return activity != null ? activity.getSupportFragmentManager() : null;
    }

    // Searches from the end by identity, so with duplicates the last index wins. If obj is absent
    // the loop stops at -1, which is returned.
    public static int indexOfEnum(Enum[] elements, Enum obj) {
        int i = elements.length;
        while (--i >= 0) {
            if (elements[i] == obj)
                break;
        }
        return i;
    }

    // Returns the first match. TextUtils.equals treats two nulls as equal, so a null str finds the
    // first null element.
    public static int indexOfString(String[] elements, String str) {
        for (int i = 0; i < elements.length; i++) {
            if (TextUtils.equals(elements[i], str))
                return i;
        }
        return -1;
    }

    // Same radius on every corner, with one fill colour for every state.
    public static Drawable createRoundedDrawable(int color, float radius) {
        ShapeAppearanceModel builder = new ShapeAppearanceModel().toBuilder().setAllCorners(0, radius).build();
        MaterialShapeDrawable background = new MaterialShapeDrawable(builder);
        background.setFillColor(ColorStateList.valueOf(color));
        background.setShapeAppearanceModel(builder);
        return background;
    }

    // The fill follows createStateColorList: backgroundColor when idle, foregroundColor when
    // pressed, mainColor when selected or activated. A second shape drawable with the same corners
    // is the ripple mask, so the ripple keeps the rounded outline.
    public static Drawable createRippleDrawable(int backgroundColor, int foregroundColor,
                                                int mainColor, int rippleColor, float radius) {
        ShapeAppearanceModel builder = new ShapeAppearanceModel().toBuilder().setAllCorners(0, radius).build();
        MaterialShapeDrawable background = new MaterialShapeDrawable(builder);
        background.setFillColor(createStateColorList(backgroundColor, foregroundColor, mainColor));
        ColorStateList rippleTint = ColorStateList.valueOf(rippleColor);
        return new RippleDrawable(rippleTint, background, new MaterialShapeDrawable(builder));
    }

    // One drawable serves as both content and mask, so the ripple takes the background's own
    // shape.
    public static Drawable createRippleOverlay(Drawable backgroundDrawable, int rippleColor) {
        ColorStateList rippleTint = ColorStateList.valueOf(rippleColor);
        return new RippleDrawable(rippleTint, backgroundDrawable, backgroundDrawable);
    }

    // The gradient gets the same corner radius as the mask shape, so gradient and ripple share one
    // outline.
    public static Drawable createGradientRipple(GradientDrawable.Orientation orientation, int[] colors,
                                                int rippleColor, float radius) {
        ShapeAppearanceModel builder = new ShapeAppearanceModel().toBuilder().setAllCorners(0, radius).build();
        GradientDrawable background = new GradientDrawable(orientation, colors);
        background.setCornerRadius(radius);
        ColorStateList rippleTint = ColorStateList.valueOf(rippleColor);
        return new RippleDrawable(rippleTint, background, new MaterialShapeDrawable(builder));
    }

    public static void setBackgroundDrawable(View view, Drawable background) {
        view.setBackground(background);
    }

    public static void setSelectableBackground(View view) {
        TypedValue outValue = new TypedValue();
        view.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, outValue, true);
        view.setBackgroundResource(outValue.resourceId);
    }

    // Existing filters are kept and a LengthFilter is appended; calling this again adds another
    // filter instead of replacing the first.
    public static void addMaxLengthFilter(AppCompatEditText text, int maxLength) {
        InputFilter[] currentFilters = text.getFilters();
        InputFilter[] newFilters = new InputFilter[currentFilters.length+1];
        System.arraycopy(currentFilters, 0, newFilters, 0, currentFilters.length);
        newFilters[currentFilters.length] = new InputFilter.LengthFilter(maxLength);
        text.setFilters(newFilters);
    }

    // Only a RippleDrawable background is recoloured, with a tint list holding just the enabled
    // state; other backgrounds are left untouched.
    public static void setRippleColor(View view, int rippleColor) {
        if (AppUtils.supportsRippleColor()) {
            Drawable drawable = view.getBackground();
            if (drawable instanceof RippleDrawable) {
                RippleDrawable rd = (RippleDrawable) drawable;
                ColorStateList rippleTint = new ColorStateList(
                        new int[][]{new int[]{android.R.attr.state_enabled}},
                        new int[]{rippleColor});
                rd.setColor(rippleTint);
            }
        }
    }

    // Depth-first: the view itself first, then every descendant, with children visited from last
    // to first.
    public static void setEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            for (int i = vg.getChildCount()-1; i >= 0; i--) {
                setEnabledRecursive(vg.getChildAt(i), enabled);
            }
        }
    }

    public interface LayoutListener {
        void onLaidOut(final Object param);
    }

    // One-shot: on the first global layout pass the callback removes itself and then calls
    // onLaidOut with the view. It reads the observer from the view again rather than reusing the
    // one it registered on, and returns without calling onLaidOut if that observer is no longer
    // alive.
    public static void whenLaidOut(final View view, final LayoutListener listener) {
        final ViewTreeObserver.OnGlobalLayoutListener viewListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ViewTreeObserver observer = view.getViewTreeObserver();
                if (!observer.isAlive()) return;
                if (AppUtils.supportsModernListenerRemoval())
                    observer.removeOnGlobalLayoutListener(this);
                else
                    //noinspection deprecation
                    observer.removeGlobalOnLayoutListener(this);
                listener.onLaidOut(view);
            }
        };
        view.getViewTreeObserver().addOnGlobalLayoutListener(viewListener);
    }
}
