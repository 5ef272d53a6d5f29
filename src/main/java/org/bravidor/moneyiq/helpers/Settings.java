/*
 * Holds app-wide boolean flags, lazily built text paints and per-paint font parameters behind a
 * static instance. It routes change events to observers through a static SettingsNotifier. A
 * subclass supplies defaults and font data through getDefaultFlag and loadFontParams; its
 * constructor sets instance and registers with ChangeNotifier. load fills flags, font params and
 * language from SharedPreferences, and save writes flags and language back. The static accessors
 * use enum ordinals as indexes and dereference instance, so a subclass must be constructed first.
 * Events reach observers only after activate() sets the shared active flag, and events raised
 * during a notification are queued and delivered in order by the same pass.
 */
package org.bravidor.moneyiq.helpers;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Pair;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

// basic class to store flags and predefined text paints
@SuppressWarnings( "WeakerAccess" )
abstract public class Settings implements ChangeNotifier.SettingsListener
{
    final private static String TAG = "Settings";
    /**
     * Set by the constructor, so the most recently constructed subclass is the one every static
     * method uses.
     */
    private static Settings instance;
    /**
     * Gate for the static notifyChange: events are dropped, not queued, until activate() sets it
     * and again after deactivate() clears it.
     */
    private static boolean active;

    // queue + dispatcher + observable
    private static SettingsNotifier notifier = new SettingsNotifier();

    /**
     * Typefaces keyed by asset file name; each file is loaded once and then shared by every paint
     * that names it.
     */
    private static HashMap< String, Typeface > typefaceCache = new HashMap<>();

    final private boolean[] flags;
    /**
     * paints and fontParams share one index space sized by paintCount. A null paint entry is
     * rebuilt on the next getPaint.
     */
    final private TextPaint[] paints;
    final private FontParams[] fontParams;
    /**
     * changeEvent is sent on each flag change and languageChangeEvent on a notifying language
     * change.
     */
    final private Enum< ? > changeEvent;
    final private Enum< ? > changeEventSecondary;
    final private Enum< ? > languageChangeEvent;
    private String language = "";

    /**
     * Key enums must have ordinals below flagCount and paintCount, or the accessors throw
     * ArrayIndexOutOfBoundsException. fontParams holds only nulls until load fills it.
     */
    protected Settings(
            int flagCount,
            final int paintCount,
            final Enum< ? > changeEvent,
            final Enum< ? > changeEventSecondary,
            final Enum< ? > languageChangeEvent
    )
    {
        instance = this;
        flags = new boolean[flagCount];
        paints = new TextPaint[paintCount];
        for ( int i = 0; i < paints.length; i++ ) paints[i] = null;
        fontParams = new FontParams[paintCount];
        this.changeEvent = changeEvent;
        this.changeEventSecondary = changeEventSecondary;
        this.languageChangeEvent = languageChangeEvent;
        ChangeNotifier.register( this );
    }

    /**
     * value travels with the event and is exposed through SettingsNotifier.getCurrentValue while
     * observers run. The last argument reaches enqueue as sendNow and lets the event through even
     * while the notifier is suspended.
     */
    public static void notifyChange( final Enum< ? > event, Object value, Long delayMs, boolean enqueue )
    {
        if ( isActive() ) notifier.enqueue( event, value, delayMs, enqueue );
    }

    /**
     * Passes true, so languageChangeEvent goes out whenever the language actually changes; load
     * passes false instead.
     */
    public static void setLanguage( final String language )
    {
        instance.setLanguage( language, true );
    }

    public static void addObserver( Observer observer )
    {
        notifier.addObserver( observer );
    }

    /**
     * Each call moves suspendCount by one, down for true and up for false. Events pass only while
     * the count is zero, so calls have to come in matching pairs.
     */
    public static void setSuppressed( boolean suppress )
    {
        notifier.suspend( suppress );
    }

    public static boolean setFlag( Enum< ? > key, boolean value )
    {
        return instance.setFlag( key.ordinal(), value );
    }

    public static Typeface getTypeface( final String fileName )
    {
        // A miss loads the file from the fonts folder of the assets. Example:
        // getTypeface("Roboto-Bold.ttf") reads fonts/Roboto-Bold.ttf on the first call and returns
        // the cached object after that.
        Typeface res = typefaceCache.get( fileName );
        if ( res == null )
        {
            res = Typeface.createFromAsset( H.getContext().getAssets(), "fonts/" + fileName );
            typefaceCache.put( fileName, res );
        }
        return res;
    }

    public static void notifyChange( Enum< ? > event )
    {
        notifyChangeWithValue( event, null, null );
    }

    public static void notifyChangeWithValue( Enum< ? > event, Object value, Long delayMs )
    {
        notifyChange( event, value, delayMs, false );
    }

    public static void removeObserver( Observer observer )
    {
        notifier.deleteObserver( observer );
    }

    /**
     * setFlag already sends changeEvent. ChangeNotifier.notifyChanged is added only when the flag
     * really changed; setting the current value returns false and triggers neither.
     */
    public static boolean setFlagAndSave( Enum< ? > key, boolean value )
    {
        if ( instance.setFlag( key.ordinal(), value ) )
        {
            ChangeNotifier.notifyChanged();
            return true;
        }
        return false;
    }

    public static boolean getFlag( Enum< ? > key )
    {
        return instance.getFlag( key.ordinal() );
    }

    public static TextPaint getPaint( Enum< ? > key )
    {
        return instance.getPaint( key.ordinal() );
    }

    public static FontParams getFontParams( Enum< ? > key )
    {
        return instance.getFontParams( key.ordinal() );
    }

    public static boolean isActive()
    {
        return active;
    }

    public static String getLanguage()
    {
        return instance.language;
    }

    /**
     * Fills params for paint index id. It is called from load for every index and from getPaint
     * when fontParams has no entry yet.
     */
    protected abstract void loadFontParams( int id, FontParams params );

    /**
     * Flag keys pad the index to two digits. Example: index 3 is stored as Flag.03 and index 12 as
     * Flag.12. load reads the same keys, so reordering the flag enum moves stored values between
     * flags.
     */
    @Override
    public void save( final SharedPreferences.Editor editor )
    {
        for ( int i = 0; i < flags.length; i++ )
        {
            editor.putBoolean( String.format( "Flag.%02d", i ), flags[i] );
        }
        editor.putString( "s_g_uil", language );
    }

    @Override
    public void load( final SharedPreferences prefs )
    {
        // A missing key falls back to getDefaultFlag, so a newly added flag starts at its default.
        for ( int i = 0; i < flags.length; i++ )
        {
            flags[i] = prefs.getBoolean( String.format( "Flag.%02d", i ), getDefaultFlag( i ) );
        }
        for ( int i = 0; i < fontParams.length; i++ )
        {
            // Each index gets fresh params, and its paint is dropped so getPaint rebuilds it from
            // them.
            final FontParams p = new FontParams();
            loadFontParams( i, p );
            fontParams[i] = p;
            paints[i] = null;
        }
        // Passing false sets the locale without sending languageChangeEvent.
        setLanguage( prefs.getString( "s_g_uil", "" ), false );
    }

    /**
     * getScaledSize multiplies by scaledDensity, so every cached paint is dropped and rebuilt at
     * the new density on its next getPaint.
     */
    public void onConfigurationChanged( final Configuration newConfig )
    {
        Arrays.fill( paints, null );
    }

    /**
     * TextUtils.equals treats two nulls as equal, so repeating the current value neither resets
     * the locale nor notifies.
     */
    public void setLanguage( final String language, boolean notifyChange )
    {
        if ( !TextUtils.equals( language, this.language ) )
        {
            this.language = language;
            H.setLocale( H.getContext(), this.language );
            if ( notifyChange ) notifyChange( languageChangeEvent );
        }
    }

    protected abstract boolean getDefaultFlag( int key );

    /**
     * Returns whether the stored value changed. changeEvent is sent only in that case, and even
     * then only while isActive() holds.
     */
    public boolean setFlag( int key, boolean value )
    {
        if ( flags[key] != value )
        {
            flags[key] = value;
            notifyChange( changeEvent );
            return true;
        }
        return false;
    }

    public void onActivate()
    {
    }

    public void onDeactivate()
    {
    }

    public boolean getFlag( int key )
    {
        return flags[key];
    }

    /**
     * Builds and caches a paint on first use. If load has not filled fontParams, temporary params
     * from loadFontParams are used and not stored. A scaled size of 0 returns null without
     * caching, so the next call tries again. Example: size 14 with Scale.LARGE and scaledDensity
     * 2.0 gives 14 * 1.10 * 2.0 = 30.8 as text size.
     */
    public TextPaint getPaint( int key )
    {
        TextPaint textPaint = paints[key];
        if ( textPaint == null )
        {
            FontParams params = getFontParams( key );
            if ( params == null )
            {
                params = new FontParams();
                loadFontParams( key, params );
            }
            final float size = params.getScaledSize();
            if ( size != 0 )
            {
                textPaint = new TextPaint();
                textPaint.setAntiAlias( true );
                textPaint.setTextSize( size );
                textPaint.setTypeface( Settings.getTypeface( params.getFontFileName() ) );
                // params.underline is passed, and it is always true whenever this branch runs.
                if ( params.isUnderline() ) textPaint.setUnderlineText( params.underline );
                paints[key] = textPaint;
            }
        }
        return textPaint;
    }

    public FontParams getFontParams( int key )
    {
        return fontParams[key];
    }

    @Override
    public void onDataChanged()
    {
    }

    @Override
    public void onDataReset()
    {
    }

    /**
     * active is static, so this switches notifyChange for all callers, not just this instance,
     * before running the subclass hook.
     */
    public void activate()
    {
        active = true;
        onActivate();
    }

    public void deactivate()
    {
        active = false;
        onDeactivate();
    }

    /**
     * Observable whose observers receive the event enum as update data; the value sent with it is
     * read through getCurrentValue during the callback.
     */
    public static class SettingsNotifier extends Observable
    {
        private LinkedList< Pair< Enum< ? >, Object > > pendingQueue = new LinkedList<>();
        /**
         * Events pass only while this is 0, its starting value.
         */
        private int suspendCount;
        private Object currentValue;

        /**
         * When H.isUiThread() is false or a delay is given, the event goes to H.postDelayed with a
         * delay of delayMs, or 0 if none. The posted Runnable calls dispatch again with a null
         * delay, so that second call can reach the queue path.
         */
        private void dispatch( final Enum< ? > event, final Object value, Long delayMs )
        {
            if ( !H.isUiThread() || delayMs != null )
            {
                H.postDelayed(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                dispatch( event, value, null );
                            }
                        },
                        delayMs != null ? delayMs : 0
                );
                return;
            }
            // A pair stays queued until its observers have run, so a dispatch made from inside an
            // observer sees a size above 1, only appends and returns, and the outer loop delivers
            // it. Example: an observer raises B while A is delivered, the queue becomes [A, B],
            // the nested call returns, A is polled and B is peeked and delivered next.
            pendingQueue.add( new Pair<>( event, value ) );
            if ( pendingQueue.size() == 1 )
            {
                do
                {
                    Pair< Enum< ? >, Object > pair = pendingQueue.peek();
                    currentValue = pair.second;
                    // Observable ignores notifyObservers unless setChanged was called and clears
                    // that mark after each notification, so it is set again for every event.
                    setChanged();
                    notifyObservers( pair.first );
                    ChangeNotifier.flush();
                    pendingQueue.poll();
                } while ( !pendingQueue.isEmpty() );
            }
        }

        public Object getCurrentValue()
        {
            return currentValue;
        }

        public void enqueue( final Enum< ? > event, final Object value, Long delayMs, boolean sendNow )
        {
            if ( suspendCount == 0 || sendNow ) dispatch( event, value, delayMs );
        }

        public void suspend( boolean suspend )
        {
            suspendCount += suspend ? -1 : +1;
        }
    }

    /**
     * Describes one paint's font: unscaled size, weight, italic, underline, condensed and scale.
     * Only size, weight and italic have setters; underline and condensed start false and scale
     * starts at NORMAL.
     */
    public static class FontParams
    {
        private float size;
        private Weight weight = Weight.REGULAR;
        private boolean italic;
        private boolean underline;
        private boolean condensed;
        private Scale scale = Scale.NORMAL;

        public float getSize()
        {
            return size;
        }

        public void setSize( float size )
        {
            this.size = size;
        }

        public void setWeight( final Weight weight )
        {
            this.weight = weight;
        }

        public void setItalic( final boolean italic )
        {
            this.italic = italic;
        }

        /**
         * The size is multiplied by the scale factor and the display's scaledDensity, so a size of
         * 0 stays 0 and makes getPaint return null.
         */
        public float getScaledSize()
        {
            return size * scale.getFactor() * DeviceUtils.getDisplayMetrics().scaledDensity;
        }

        /**
         * Maps weight, condensed and italic to an asset name. Condensed THIN uses the Light files
         * and condensed BLACK uses the Bold files; the final return covers a weight that matches
         * no case.
         */
        public String getFontFileName()
        {
            switch ( weight )
            {
                case THIN:
                    if ( condensed )
                    {
                        if ( italic ) return "RobotoCondensed-LightItalic.ttf";
                        return "RobotoCondensed-Light.ttf";
                    }
                    if ( italic ) return "Roboto-ThinItalic.ttf";
                    return "Roboto-Thin.ttf";
                case LIGHT:
                    if ( condensed )
                    {
                        if ( italic ) return "RobotoCondensed-LightItalic.ttf";
                        return "RobotoCondensed-Light.ttf";
                    }
                    if ( italic ) return "Roboto-LightItalic.ttf";
                    return "Roboto-Light.ttf";
                case REGULAR:
                    if ( condensed )
                    {
                        if ( italic ) return "RobotoCondensed-Italic.ttf";
                        return "RobotoCondensed-Regular.ttf";
                    }
                    if ( italic ) return "Roboto-Italic.ttf";
                    return "Roboto-Regular.ttf";
                case MEDIUM:
                    if ( condensed )
                    {
                        if ( italic ) return "RobotoCondensed-MediumItalic.ttf";
                        return "RobotoCondensed-Medium.ttf";
                    }
                    if ( italic ) return "Roboto-MediumItalic.ttf";
                    return "Roboto-Medium.ttf";
                case BOLD:
                    if ( condensed )
                    {
                        if ( italic ) return "RobotoCondensed-BoldItalic.ttf";
                        return "RobotoCondensed-Bold.ttf";
                    }
                    if ( italic ) return "Roboto-BoldItalic.ttf";
                    return "Roboto-Bold.ttf";
                case BLACK:
                    if ( condensed )
                    {
                        if ( italic ) return "RobotoCondensed-BoldItalic.ttf";
                        return "RobotoCondensed-Bold.ttf";
                    }
                    if ( italic ) return "Roboto-BlackItalic.ttf";
                    return "Roboto-Black.ttf";
            }
            return "Roboto-Regular.ttf";
        }

        public boolean isUnderline()
        {
            return underline;
        }

        /**
         * Only weight, scale, underline, condensed and italic are compared; size is left out, so
         * params that differ just in size are equal.
         */
        @Override
        public boolean equals( Object obj )
        {
            //check for self-comparison
            if ( obj == this )
            {
                return true;
            }

            if ( !( obj instanceof FontParams ) )
            {
                return false;
            }

            FontParams p = (FontParams)obj;
            return p.weight == weight &&
                    p.scale == scale &&
                    p.underline == underline &&
                    p.condensed == condensed &&
                    p.italic == italic;
        }

        public static enum Weight
        {
            THIN,
            LIGHT,
            REGULAR,
            MEDIUM,
            BOLD,
            BLACK
        }

        /**
         * Multipliers used by getScaledSize before density scaling. Example: SMALL turns size 20
         * into 19.
         */
        public static enum Scale
        {
            TINY( 0.90f ),
            SMALL( 0.95f ),
            NORMAL( 1.0f ),
            LARGE( 1.10f ),
            LARGEST( 1.20f ),
            ;

            private float factor;

            Scale( float factor )
            {
                this.factor = factor;
            }

            public float getFactor()
            {
                return factor;
            }
        }
    }
}
