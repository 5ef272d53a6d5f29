// Stand-in for the hct library's TonalPalettes, which no registry serves: the six Material tonal palettes of a seed colour, on Material's CorePalette.
package hct;

import com.google.android.material.color.utilities.CorePalette;
import com.google.android.material.color.utilities.TonalPalette;

public final class TonalPalettes {
    public final Tones primary;
    public final Tones secondary;
    public final Tones tertiary;
    public final Tones neutral;
    public final Tones neutralVariant;
    public final Tones error;

    private TonalPalettes(CorePalette core) {
        primary = new Tones(core.a1);
        secondary = new Tones(core.a2);
        tertiary = new Tones(core.a3);
        neutral = new Tones(core.n1);
        neutralVariant = new Tones(core.n2);
        error = new Tones(core.error);
    }

    public static TonalPalettes fromSeed(int seedArgb) {
        return new TonalPalettes(CorePalette.of(seedArgb));
    }

    // One hue and chroma at every tone.
    public static final class Tones {
        private final TonalPalette palette;

        Tones(TonalPalette palette) {
            this.palette = palette;
        }

        // Opaque ARGB colour at the given tone, 0 (black) to 100 (white).
        public int colorAt(int tone) {
            return palette.tone(tone);
        }
    }
}
