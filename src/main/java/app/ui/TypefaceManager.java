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

/**
 * Text styles, cached paints and boolean flags, saved through BackupManager. All the static
 * methods use the instance built last.
 */
public abstract class TypefaceManager
implements BackupManager.Listener {
    /**
     * Events are posted only while enabled, so fireEvent before enable() does nothing.
     */
    private static boolean enabled;
    private static TypefaceManager instance;
    private static EventBus eventBus;
    /**
     * Typefaces keyed by asset file name, kept for the life of the process.
     */
    private static HashMap typefaceCache;
    private String currentFont = "";
    private final Enum changeEvent;
    private final boolean[] flags;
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
     * n sets the size of the flag array and n2 the size of the style and paint arrays. Both are
     * indexed by enum ordinal, so every ordinal used must fit.
     */
    protected TypefaceManager(int n, int n2, Enum object, Enum enum_, Enum enum_2) {
        instance = this;
        this.flags = new boolean[n];
        this.paints = new TextPaint[n2];
        for (n = 0; n < ((TextPaint[])this.paints).length; ++n) {
            this.paints[n] = null;
        }
        this.specs = new TextStyle[n2];
        this.changeEvent = object;
        this.weightKey = enum_;
        this.scaleKey = enum_2;
        BackupManager.register(this);
    }

    public static void addObserver(Observer observer) {
        eventBus.addObserver(observer);
    }

    public static void fireEvent(Enum enum_) {
        TypefaceManager.fireEventWithData(enum_, null, null);
    }

    /**
     * With bl set, the event is delivered even while the bus is paused.
     */
    public static void fireEventDelayed(Enum enum_, Object object, Long l, boolean bl) {
        if (TypefaceManager.isEnabled()) {
            eventBus.post(enum_, object, l, bl);
        }
    }

    public static void fireEventWithData(Enum enum_, Object object, Long l) {
        TypefaceManager.fireEventDelayed(enum_, object, l, false);
    }

    public static String getCurrentFont() {
        return instance.currentFont;
    }

    public static TextPaint getPaint(Enum enum_) {
        return instance.createPaint(enum_.ordinal());
    }

    public static Typeface getTypeface(String object) {
        Typeface typeface = (Typeface)typefaceCache.get(object);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(AppUtils.getContext().getAssets(), "fonts/" + object);
            typefaceCache.put(object, typeface);
        }
        return typeface;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isFlagSet(Enum enum_) {
        return instance.getFlag(enum_.ordinal());
    }

    public static void removeObserver(Observer observer) {
        eventBus.deleteObserver(observer);
    }

    public static void setEventsEnabled(boolean enabled) {
        eventBus.setEnabled(enabled);
    }

    public static void setFontName(String string2) {
        instance.setCurrentFont(string2, true);
    }

    public static boolean setFlag(Enum enum_, boolean bl) {
        return instance.setFlagValue(enum_.ordinal(), bl);
    }

    public static boolean setFlagAndApply(Enum enum_, boolean bl) {
        // Saves only when the flag really changed.
        if (instance.setFlagValue(enum_.ordinal(), bl)) {
            BackupManager.save();
            return true;
        }
        return false;
    }

    protected abstract void configureSpec(int index, TextStyle textStyle);

    protected abstract boolean defaultFlag(int index);

    public void disable() {
        enabled = false;
        this.onDisabled();
    }

    public void enable() {
        enabled = true;
        this.onEnabled();
    }

    public boolean getFlag(int n) {
        return this.flags[n];
    }

    public void onConfigurationChanged(Configuration configuration) {
        // Paints are built again on next use, because text size depends on display metrics.
        Arrays.fill(this.paints, null);
    }

    @Override
    public void onRestoreEnd() {
    }

    @Override
    public void onRestoreStart() {
    }

    @Override
    public void readFrom(SharedPreferences object) {
        for (int i = 0; i < this.flags.length; ++i) {
            boolean[] arrbl = this.flags;
            // The index is padded to two digits, e.g. 3 gives "Flag.03". A missing key takes
            // defaultFlag.
            String string2 = String.format((String)"Flag.%02d", (Object[])new Object[]{i});
            arrbl[i] = object.getBoolean(string2, this.defaultFlag(i));
        }
        // Styles are rebuilt and their paints recreated lazily
        for (int i = 0; i < this.specs.length; ++i) {
            TextStyle textStyle = new TextStyle();
            this.configureSpec(i, textStyle);
            this.specs[i] = textStyle;
            this.paints[i] = null;
        }
        // The saved font is applied without firing an event.
        this.setCurrentFont(object.getString("s_g_uil", ""), false);
    }

    public void setCurrentFont(String string2, boolean bl) {
        // Setting the same name does nothing, so the locale is reset only on a real change.
        if (!TextUtils.equals((CharSequence)string2, (CharSequence)this.currentFont)) {
            this.currentFont = string2;
            AppUtils.setLocale(AppUtils.getContext(), this.currentFont);
            if (bl) {
                TypefaceManager.fireEvent(this.scaleKey);
            }
        }
    }

    public boolean setFlagValue(int n, boolean bl) {
        // The event fires only on a change, and the return value says whether one happened.
        if (this.flags[n] != bl) {
            this.flags[n] = bl;
            TypefaceManager.fireEvent(this.changeEvent);
            return true;
        }
        return false;
    }

    @Override
    public void writeTo(SharedPreferences.Editor editor) {
        for (int i = 0; i < this.flags.length; ++i) {
            boolean bl = this.flags[i];
            String string2 = String.format((String)"Flag.%02d", (Object[])new Object[]{i});
            editor.putBoolean(string2, bl);
        }
        editor.putString("s_g_uil", this.currentFont);
    }

    // Builds and caches the paint for a style; styles with no size get no paint
    public TextPaint createPaint(int n) {
        TextPaint textPaint = this.paints[n];
        if (textPaint == null) {
            TextStyle textStyle = this.getSpec(n);
            // A style that has not been loaded yet is built here but not stored.
            if (textStyle == null) {
                textStyle = new TextStyle();
                this.configureSpec(n, textStyle);
            }
            float textSize = textStyle.getTextSize();
            // A zero size returns null and caches nothing, so callers must handle null and the
            // next call tries again.
            if (textSize != 0.0f) {
                textPaint = new TextPaint();
                textPaint.setAntiAlias(true);
                textPaint.setTextSize(textSize);
                textPaint.setTypeface(TypefaceManager.getTypeface(textStyle.getFontFile()));
                if (textStyle.isUnderline()) {
                    textPaint.setUnderlineText(TextStyle.readUnderline(textStyle));
                }
                this.paints[n] = textPaint;
            }
        }
        return textPaint;
    }

    public TextStyle getSpec(int n) {
        return this.specs[n];
    }

    public void onDisabled() {
    }

    public void onEnabled() {
    }

    public static class EventBus
    extends Observable {
        private Object lastData;
        private LinkedList queue;
        private int pauseCount;

        public EventBus() {
            this.queue = new LinkedList();
        }

        static void dispatch(EventBus eventBus, Enum enum_, Object object, Long l) {
            eventBus.dispatchEvent(enum_, object, l);
        }

        private void dispatchEvent(final Enum enum_, final Object object, Long l) {
            // Off the main thread, or when a delay is given, the event goes to the UI thread and
            // comes back with no delay (null counts as 0 ms).
            if (!AppUtils.isOnMainThread() || l != null) {
                long l2 = l != null ? l.longValue() : 0L;
                AppUtils.runOnUiThreadDelayed(new Runnable(){

                    @Override
                    public void run() {
                        EventBus.dispatch(EventBus.this, enum_, object, null);
                    }
                }, l2);
            } else {
                // Events raised while observers run are queued and delivered in order
                this.queue.add(new Pair<Enum, Object>(enum_, object));
                // Only the outermost call empties the queue. The head is removed only after
                // observers run, so nested calls see a size above 1 and just append.
                if (this.queue.size() == 1) {
                    do {
                        Pair pair = (Pair)this.queue.peek();
                        // Observers can read this event's data through getLastData while they are
                        // notified.
                        this.lastData = pair.second;
                        this.setChanged();
                        this.notifyObservers(pair.first);
                        BackupManager.markDirty();
                        this.queue.poll();
                    } while (!this.queue.isEmpty());
                }
            }
        }

        public Object getLastData() {
            return this.lastData;
        }

        public void post(Enum enum_, Object object, Long l, boolean bl) {
            // Events sent while paused are dropped, not queued, unless forced.
            if (this.pauseCount == 0 || bl) {
                this.dispatchEvent(enum_, object, l);
            }
        }

        public void setEnabled(boolean enabled) {
            this.pauseCount = enabled ? this.pauseCount - 1 : this.pauseCount + 1;
        }

    }

    public static class TextStyle {
        private boolean italic;
        private FontScale scale;
        private float size;
        private boolean underline;
        private FontWeight weight;

        /**
         * A new style is REGULAR weight, NORMAL scale and size zero, and a zero size gets no
         * paint.
         */
        public TextStyle() {
            this.weight = FontWeight.REGULAR;
            this.scale = FontScale.NORMAL;
        }

        static boolean readUnderline(TextStyle textStyle) {
            return textStyle.underline;
        }

        public String getFontFile() {
            String string2;
            // The six weights map to Roboto assets. THIN (ordinal 0) leaves the switch and uses
            // the Thin files below.
            switch (this.weight.ordinal()) {
                default: {
                    throw new IncompatibleClassChangeError();
                }
                case 5: {
                    string2 = this.italic ? "Roboto-BlackItalic.ttf" : "Roboto-Black.ttf";
                    return string2;
                }
                case 4: {
                    string2 = this.italic ? "Roboto-BoldItalic.ttf" : "Roboto-Bold.ttf";
                    return string2;
                }
                case 3: {
                    string2 = this.italic ? "Roboto-MediumItalic.ttf" : "Roboto-Medium.ttf";
                    return string2;
                }
                case 2: {
                    string2 = this.italic ? "Roboto-Italic.ttf" : "Roboto-Regular.ttf";
                    return string2;
                }
                case 1: {
                    string2 = this.italic ? "Roboto-LightItalic.ttf" : "Roboto-Light.ttf";
                    return string2;
                }
                case 0: 
            }
            string2 = this.italic ? "Roboto-ThinItalic.ttf" : "Roboto-Thin.ttf";
            return string2;
        }

        // Size is stored in dp and converted to pixels
        public float getTextSize() {
            // E.g. 16 dp at a display density of 2.0 gives 32 px.
            return TypedValue.applyDimension((int)1, (float)this.size, ScreenUtils.getDisplayMetrics());
        }

        public boolean isUnderline() {
            return this.underline;
        }

        public void setItalic(boolean bl) {
            this.italic = bl;
        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object instanceof TextStyle) {
                TextStyle other = (TextStyle)object;
                // Size is not compared, so styles that differ only in size are equal.
                return other.weight == this.weight && other.scale == this.scale && other.underline == this.underline && other.italic == this.italic;
            }
            return false;
        }

        public void setSize(float f) {
            this.size = f;
        }

        public void setWeight(FontWeight fontWeight) {
            this.weight = fontWeight;
        }

        public static enum FontScale {
            TINY(0.9f),
            SMALL(0.95f),
            NORMAL(1.0f),
            LARGE(1.1f),
            LARGEST(1.2f);
            
            private float multiplier;

            private FontScale(float f) {
                this.multiplier = f;
            }
        }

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
