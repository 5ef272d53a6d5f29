/*
 * Central store for text paints, typefaces, boolean settings flags and a change-event bus, reached
 * through static methods that delegate to the most recently constructed subclass instance. Flags
 * and the chosen font name are read from and written to SharedPreferences through the
 * BackupManager.Listener hooks, under the keys Flag.NN and s_g_uil. Paints are built on demand
 * from per-index TextStyle specs the subclass configures, cached per index, and dropped when the
 * configuration changes or preferences are reloaded. Flag and font changes raise enum events
 * through EventBus, an Observable that delivers them in order on the main thread and can be
 * paused.
 */
package app.ui;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

public abstract class TypefaceManager
implements BackupManager.Listener {
    /**
     * Starts false; while false, fireEventDelayed drops every event, forced or not.
     */
    private static boolean enabled;
    /**
     * Set by the constructor, so the static accessors below work only after a subclass has been
     * built, and they use the latest one.
     */
    private static TypefaceManager instance;
    private static EventBus eventBus;
    /**
     * Typefaces keyed by font file name; entries are only added here, so each asset is loaded
     * once.
     */
    private static HashMap typefaceCache;
    private String currentFont = "";
    /**
     * Event raised whenever setFlagValue changes a flag.
     */
    private final Enum changeEvent;
    private final boolean[] flags;
    /**
     * Event raised when setCurrentFont changes the font with fire set.
     */
    private final Enum scaleKey;
    private final TextPaint[] paints;
    private final TextStyle[] specs;
    private final Enum weightKey;

    static {
        enabled = false;
        eventBus = new EventBus();
        typefaceCache = new HashMap();
    }

    /**
     * flagCount sets the size of the flag array and styleCount the size of the style and paint
     * arrays. Both are indexed by enum ordinal, so every ordinal used must fit.
     */
    protected TypefaceManager(int flagCount, int styleCount, Enum changeEvent, Enum weightKey, Enum scaleKey) {
        // Each new subclass instance replaces the static one.
        instance = this;
        this.flags = new boolean[flagCount];
        this.paints = new TextPaint[styleCount];
        for (int i = 0; i < this.paints.length; ++i) {
            this.paints[i] = null;
        }
        this.specs = new TextStyle[styleCount];
        this.changeEvent = changeEvent;
        this.weightKey = weightKey;
        this.scaleKey = scaleKey;
        BackupManager.register(this);
    }

    public static void addObserver(Observer observer) {
        eventBus.addObserver(observer);
    }

    public static void fireEvent(Enum event) {
        TypefaceManager.fireEventWithData(event, null, null);
    }

    /**
     * With force set, the event is delivered even while the bus is paused.
     */
    public static void fireEventDelayed(Enum event, Object data, Long delay, boolean force) {
        // The enabled check comes before the bus's pause check, so force cannot override a
        // disabled manager.
        if (TypefaceManager.isEnabled()) {
            eventBus.post(event, data, delay, force);
        }
    }

    public static void fireEventWithData(Enum event, Object data, Long delay) {
        TypefaceManager.fireEventDelayed(event, data, delay, false);
    }

    public static String getCurrentFont() {
        return instance.currentFont;
    }

    public static TextPaint getPaint(Enum style) {
        // The enum's ordinal is the paint index; an ordinal at or above styleCount throws
        // ArrayIndexOutOfBoundsException.
        return instance.createPaint(style.ordinal());
    }

    public static Typeface getTypeface(String fontFile) {
        Typeface typeface = (Typeface)typefaceCache.get(fontFile);
        if (typeface == null) {
            // Loads from the assets fonts folder; for example, Roboto-Bold.ttf is read from
            // fonts/Roboto-Bold.ttf.
            typeface = Typeface.createFromAsset(AppUtils.getContext().getAssets(), "fonts/" + fontFile);
            typefaceCache.put(fontFile, typeface);
        }
        return typeface;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isFlagSet(Enum flag) {
        // Indexes the flag array by ordinal, with the same bound rule as getPaint.
        return instance.getFlag(flag.ordinal());
    }

    public static void removeObserver(Observer observer) {
        eventBus.deleteObserver(observer);
    }

    public static void setEventsEnabled(boolean enabled) {
        eventBus.setEnabled(enabled);
    }

    public static void setFontName(String fontName) {
        // Raises the scale event only when the name actually changes.
        instance.setCurrentFont(fontName, true);
    }

    public static boolean setFlag(Enum flag, boolean value) {
        return instance.setFlagValue(flag.ordinal(), value);
    }

    public static boolean setFlagAndApply(Enum flag, boolean value) {
        // Saves only when the value changed, and reports whether it did.
        if (instance.setFlagValue(flag.ordinal(), value)) {
            BackupManager.save();
            return true;
        }
        return false;
    }

    protected abstract void configureSpec(int index, TextStyle textStyle);

    protected abstract boolean defaultFlag(int index);

    public void disable() {
        enabled = false;
        // The flag is static, so enabling or disabling affects event firing for every caller, not
        // only this instance.
        this.onDisabled();
    }

    public void enable() {
        enabled = true;
        this.onEnabled();
    }

    public boolean getFlag(int index) {
        return this.flags[index];
    }

    public void onConfigurationChanged(Configuration configuration) {
        // Cached paints hold pixel sizes from the old display metrics; clearing them makes
        // createPaint recompute sizes on next use.
        Arrays.fill(this.paints, null);
    }

    @Override
    public void onRestoreEnd() {
    }

    @Override
    public void onRestoreStart() {
    }

    @Override
    public void readFrom(SharedPreferences prefs) {
        for (int i = 0; i < this.flags.length; ++i) {
            // Two-digit zero-padded keys: index 3 gives Flag.03 and index 12 gives Flag.12;
            // writeTo uses the same format.
            String key = String.format("Flag.%02d", i);
            // A missing key takes the subclass default for that index.
            this.flags[i] = prefs.getBoolean(key, this.defaultFlag(i));
        }
        // Styles are rebuilt and their paints recreated lazily
        for (int i = 0; i < this.specs.length; ++i) {
            TextStyle textStyle = new TextStyle();
            // Each spec is recreated from scratch by the subclass, so earlier edits to a spec
            // object are discarded.
            this.configureSpec(i, textStyle);
            this.specs[i] = textStyle;
            this.paints[i] = null;
        }
        // Passes fire as false, so loading preferences changes the locale without raising the
        // scale event.
        this.setCurrentFont(prefs.getString("s_g_uil", ""), false);
    }

    public void setCurrentFont(String fontName, boolean fire) {
        if (!TextUtils.equals(fontName, this.currentFont)) {
            this.currentFont = fontName;
            // The font name is also handed to AppUtils.setLocale on every change.
            AppUtils.setLocale(AppUtils.getContext(), this.currentFont);
            if (fire) {
                TypefaceManager.fireEvent(this.scaleKey);
            }
        }
    }

    public boolean setFlagValue(int index, boolean value) {
        if (this.flags[index] != value) {
            this.flags[index] = value;
            // The change event fires only on a real change, after the new value is stored.
            TypefaceManager.fireEvent(this.changeEvent);
            return true;
        }
        return false;
    }

    @Override
    public void writeTo(SharedPreferences.Editor editor) {
        for (int i = 0; i < this.flags.length; ++i) {
            editor.putBoolean(String.format("Flag.%02d", i), this.flags[i]);
        }
        // The same key that readFrom loads the font name from.
        editor.putString("s_g_uil", this.currentFont);
    }

    // Builds and caches the paint for a style; styles with no size get no paint
    public TextPaint createPaint(int index) {
        TextPaint textPaint = this.paints[index];
        if (textPaint == null) {
            TextStyle textStyle = this.getSpec(index);
            // Before readFrom has filled specs, a temporary spec is configured; only the resulting
            // paint is cached, not the spec.
            if (textStyle == null) {
                textStyle = new TextStyle();
                this.configureSpec(index, textStyle);
            }
            float textSize = textStyle.getTextSize();
            // A zero size returns null without caching, so later calls build the spec and check
            // again.
            if (textSize != 0.0f) {
                textPaint = new TextPaint();
                textPaint.setAntiAlias(true);
                textPaint.setTextSize(textSize);
                // The typeface comes from the shared cache and is chosen by weight and italic.
                textPaint.setTypeface(TypefaceManager.getTypeface(textStyle.getFontFile()));
                if (textStyle.isUnderline()) {
                    textPaint.setUnderlineText(TextStyle.readUnderline(textStyle));
                }
                this.paints[index] = textPaint;
            }
        }
        return textPaint;
    }

    public TextStyle getSpec(int index) {
        return this.specs[index];
    }

    public void onDisabled() {
    }

    public void onEnabled() {
    }

    public static class EventBus
    extends Observable {
        /**
         * Data of the event being delivered, set before observers run so they can read it via
         * getLastData.
         */
        private Object lastData;
        private LinkedList queue;
        /**
         * Pause depth: post dispatches only at zero unless forced; for example, two
         * setEnabled(false) calls and one setEnabled(true) leave it at 1, still paused.
         */
        private int pauseCount;

        public EventBus() {
            this.queue = new LinkedList();
        }

        static void dispatch(EventBus eventBus, Enum event, Object data, Long delay) {
            eventBus.dispatchEvent(event, data, delay);
        }

        private void dispatchEvent(final Enum event, final Object data, Long delay) {
            // Off the main thread, or when a delay is given, the event is reposted through
            // runOnUiThreadDelayed with a delay of 0 or the given value, and comes back here with
            // a null delay.
            if (!AppUtils.isOnMainThread() || delay != null) {
                AppUtils.runOnUiThreadDelayed(new Runnable(){

                    @Override
                    public void run() {
                        EventBus.dispatch(EventBus.this, event, data, null);
                    }
                }, delay != null ? delay : 0L);
            } else {
                // Events raised while observers run are queued and delivered in order
                this.queue.add(new Pair<Enum, Object>(event, data));
                // Only the call that made the queue non-empty drains it; nested posts from
                // observers just enqueue and return, and the loop delivers them after the current
                // event.
                if (this.queue.size() == 1) {
                    do {
                        Pair pair = (Pair)this.queue.peek();
                        this.lastData = pair.second;
                        // Observable.notifyObservers does nothing unless setChanged was called
                        // first.
                        this.setChanged();
                        this.notifyObservers(pair.first);
                        BackupManager.markDirty();
                        // The event is removed only after delivery, so the queue stays non-empty
                        // while observers run and nested posts see a size above 1.
                        this.queue.poll();
                    } while (!this.queue.isEmpty());
                }
            }
        }

        public Object getLastData() {
            return this.lastData;
        }

        public void post(Enum event, Object data, Long delay, boolean force) {
            if (this.pauseCount == 0 || force) {
                this.dispatchEvent(event, data, delay);
            }
        }

        public void setEnabled(boolean enabled) {
            this.pauseCount = enabled ? this.pauseCount - 1 : this.pauseCount + 1;
        }

    }

    /**
     * Describes one text style: weight and italic pick the font file, and the size in dp gives the
     * paint size.
     */
    public static class TextStyle {
        private boolean italic;
        private FontScale scale;
        private float size;
        private boolean underline;
        private FontWeight weight;

        public TextStyle() {
            this.weight = FontWeight.REGULAR;
            this.scale = FontScale.NORMAL;
        }

        static boolean readUnderline(TextStyle textStyle) {
            return textStyle.underline;
        }

        public String getFontFile() {
            // The six weights map to Roboto assets. THIN leaves the switch and uses the Thin files
            // below.
            switch (this.weight) {
                default: {
                    throw new IncompatibleClassChangeError();
                }
                case BLACK: {
                    return this.italic ? "Roboto-BlackItalic.ttf" : "Roboto-Black.ttf";
                }
                case BOLD: {
                    return this.italic ? "Roboto-BoldItalic.ttf" : "Roboto-Bold.ttf";
                }
                case MEDIUM: {
                    return this.italic ? "Roboto-MediumItalic.ttf" : "Roboto-Medium.ttf";
                }
                case REGULAR: {
                    return this.italic ? "Roboto-Italic.ttf" : "Roboto-Regular.ttf";
                }
                case LIGHT: {
                    return this.italic ? "Roboto-LightItalic.ttf" : "Roboto-Light.ttf";
                }
                case THIN: 
            }
            return this.italic ? "Roboto-ThinItalic.ttf" : "Roboto-Thin.ttf";
        }

        // Size is stored in dp and converted to pixels
        public float getTextSize() {
            // For example, 16 dp on a display with density 2.0 gives 32 px; the scale multiplier
            // is not applied here.
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.size, ScreenUtils.getDisplayMetrics());
        }

        public boolean isUnderline() {
            return this.underline;
        }

        public void setItalic(boolean italic) {
            this.italic = italic;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof TextStyle) {
                TextStyle other = (TextStyle)obj;
                // Size is not part of equality, so two styles that differ only in size are equal.
                return other.weight == this.weight && other.scale == this.scale && other.underline == this.underline && other.italic == this.italic;
            }
            return false;
        }

        public void setSize(float size) {
            this.size = size;
        }

        public void setWeight(FontWeight fontWeight) {
            this.weight = fontWeight;
        }

        /**
         * Size multipliers relative to NORMAL, from 0.9 for TINY to 1.2 for LARGEST.
         */
        public static enum FontScale {
            TINY(0.9f),
            SMALL(0.95f),
            NORMAL(1.0f),
            LARGE(1.1f),
            LARGEST(1.2f);
            
            private float multiplier;

            private FontScale(float multiplier) {
                this.multiplier = multiplier;
            }
        }

        /**
         * Declared from lightest to heaviest; getFontFile maps each to a Roboto asset.
         */
        public static enum FontWeight {
            THIN,
            LIGHT,
            REGULAR,
            MEDIUM,
            BOLD,
            BLACK;
            

            private FontWeight() {
            }
        }

    }

}
