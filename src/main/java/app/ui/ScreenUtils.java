/*
 * Turns the application display metrics into px and dp sizes and answers layout questions from
 * them. All the predicates work in dp: pixel width and height are divided by density and rounded,
 * then the shorter and longer side are compared against fixed thresholds. The system bar insets
 * are cached state. updateInsets writes them whenever the window reports them, and
 * getAvailableHeight reads them back and subtracts them from the window height.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.fragment.app.FragmentActivity;

import org.bravidor.moneyiq.R;

/**
 * Display metrics, the cached system bar insets and the screen size predicates. initDisplayMetrics
 * runs in Application.onCreate (through AppUtils.initialize and LayoutHelper.initDpToPxCache)
 * before any view reads a size here. The metrics object of the application Resources is kept, so
 * sizes follow rotation and other configuration changes.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class ScreenUtils {
    // Material's normal FAB diameter and its margin from the screen edges, in dp.
    private static final int FAB_SIZE_DP = 56;
    private static final int FAB_MARGIN_DP = 16;

    // The smallest screen side at which a device counts as a tablet, in dp.
    private static final int TABLET_MIN_DP = 600;
    // The window width from which periods get their long format, in dp.
    private static final int WIDE_LAYOUT_MIN_DP = 600;
    // A screen whose longer side reaches this height counts as tall, in dp.
    private static final int TALL_MIN_DP = 720;
    // A screen is small when its shorter side is below the first value or its longer side is below
    // the second, in dp.
    private static final int SMALL_SHORT_SIDE_DP = 360;
    private static final int SMALL_LONG_SIDE_DP = 640;

    private static Resources resources;
    // In px, and 0 until updateInsets first stores values.
    private static int topInset;
    private static int bottomInset;

    public static void initDisplayMetrics(Context context) {
        resources = context.getResources();
    }

    /**
     * Before initDisplayMetrics the system metrics are returned, so early readers still get a
     * density.
     */
    public static DisplayMetrics getDisplayMetrics() {
        return resources != null ? resources.getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }

    public static DisplayMetrics displayMetrics() {
        return getDisplayMetrics();
    }

    private static int toPx(int dp) {
        // Rounded to the nearest px: 56dp at density 2.75 gives 154px.
        return Math.round(dp * getDisplayMetrics().density);
    }

    private static int toDp(int px) {
        // Rounded to the nearest dp: 1080px at density 2.75 gives 392.7, so 393.
        return Math.round(px / getDisplayMetrics().density);
    }

    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidthDp() {
        return toDp(getScreenWidth());
    }

    public static int getScreenHeightDp() {
        return toDp(getScreenHeight());
    }

    private static int getShortSideDp() {
        // Independent of orientation: a 393 x 851 screen gives 393 either way up.
        return Math.min(getScreenWidthDp(), getScreenHeightDp());
    }

    private static int getLongSideDp() {
        return Math.max(getScreenWidthDp(), getScreenHeightDp());
    }

    public static int getTopInset() {
        return topInset;
    }

    public static int getBottomInset() {
        return bottomInset;
    }

    /**
     * Stores the top and bottom system bar insets in px. Returns true only when either changed, so
     * the caller announces APP_INSETS once per real change.
     */
    public static boolean updateInsets(Insets insets) {
        if (insets == null) {
            // A null leaves the stored insets as they were and reports no change.
            return false;
        }
        // Computed before the fields are overwritten, since afterwards they would always match.
        boolean changed = insets.top != topInset || insets.bottom != bottomInset;
        topInset = insets.top;
        bottomInset = insets.bottom;
        return changed;
    }

    /**
     * The minimum height of the bottom navigation bar in px, the 56dp of bottom_navigation_height.
     */
    public static int getBottomNavMinHeight() {
        // Before initDisplayMetrics, the same 56dp is converted with the system density.
        return resources != null ? resources.getDimensionPixelSize(R.dimen.bottom_navigation_height) : toPx(56);
    }

    /**
     * The FAB diameter in px; with margin it also counts the gap between the FAB and the edge below
     * it, e.g. 56 + 16 = 72dp.
     */
    public static int getFabSize(boolean withMargin) {
        return toPx(withMargin ? FAB_SIZE_DP + FAB_MARGIN_DP : FAB_SIZE_DP);
    }

    /**
     * The width of the activity window in px. Before the window is laid out, or without an
     * activity, the screen width is used.
     */
    public static int getAvailableWidth(FragmentActivity activity) {
        View decor = activity != null && activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        // A decor view not yet laid out reports width 0, which selects the fallback.
        int width = decor != null ? decor.getWidth() : 0;
        return width > 0 ? width : getScreenWidth();
    }

    /**
     * The height of the activity window in px less the system bars, as the content is drawn edge to
     * edge. Before the window is laid out, or without an activity, the screen height is used.
     */
    public static int getAvailableHeight(FragmentActivity activity) {
        View decor = activity != null && activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        int height = decor != null ? decor.getHeight() : 0;
        if (height <= 0) {
            height = getScreenHeight();
        }
        // Example: a 2400px window with insets 96 and 63 leaves 2241px. Math.max keeps the result
        // at 0 or above if the insets exceed the height.
        return Math.max(0, height - topInset - bottomInset);
    }

    /**
     * Phones with a short side under 360dp or a long side under 640dp, e.g. 320 x 568 or 360 x 592.
     */
    public static boolean isSmallScreen() {
        // Failing on either side is enough: 360 x 592 passes the short side but is under 640 on
        // the long one.
        return getShortSideDp() < SMALL_SHORT_SIDE_DP || getLongSideDp() < SMALL_LONG_SIDE_DP;
    }

    /**
     * Screens whose long side is at least 720dp, e.g. 360 x 760 or 393 x 851, and tablets.
     */
    public static boolean isTallScreen() {
        return getLongSideDp() >= TALL_MIN_DP;
    }

    public static boolean isTablet() {
        // Uses the shorter side, so a 600 x 960 tablet counts in either orientation while a 411 x
        // 891 phone never does.
        return getShortSideDp() >= TABLET_MIN_DP;
    }

    /**
     * True while the current window width is at least 600dp: tablets, and phones held in landscape.
     */
    public static boolean isWideLayout() {
        // Reads the metrics width, which follows rotation: on the same phone, about 393dp in
        // portrait gives false and about 851dp in landscape gives true.
        return getScreenWidthDp() >= WIDE_LAYOUT_MIN_DP;
    }
}
