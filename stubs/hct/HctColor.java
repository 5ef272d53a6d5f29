// Stand-in for the hct library's HctColor, which no registry serves: a colour as hue, chroma and tone, on Material's Hct.
package hct;

import com.google.android.material.color.utilities.Hct;

public final class HctColor {
    private final Hct hct;
    // Hct works on opaque colours; the alpha of the input is kept apart and put back by toInt.
    private final int alpha;

    private HctColor(Hct hct, int alpha) {
        this.hct = hct;
        this.alpha = alpha;
    }

    public static HctColor fromInt(int argb) {
        return new HctColor(Hct.fromInt(argb), argb & 0xff000000);
    }

    // Tone is perceived lightness, 0 (black) to 100 (white).
    public double getTone() {
        return hct.getTone();
    }

    // Keeps hue; chroma is lowered where the new tone cannot hold it in sRGB.
    public void setTone(double tone) {
        hct.setTone(tone);
    }

    public int toInt() {
        return (hct.toInt() & 0x00ffffff) | alpha;
    }
}
