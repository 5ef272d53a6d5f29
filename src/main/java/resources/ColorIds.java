/*
 * Names four fixed int constants that callers read statically; nothing else is held.
 */
package resources;

public abstract class ColorIds {
   public static final int colorA = 2131951620;
   public static final int colorB = 2131952173;
   public static final int colorC = 2131952185;
   public static final int colorD = 2131952186;
}
