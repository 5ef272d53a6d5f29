/*
 * Builds a vertical picker view: a large preview of the chosen icon on the chosen color, an
 * optional name field, and a tab strip over a ViewPager whose pages are RecyclerView grids of
 * icons or colors. The icon and color selection live only in the outer fields iconIndex and
 * colorIndex, which every page reads and writes through a GridListener. Every change, whether a
 * grid click or a text edit, goes through dispatchSelection, which redraws the preview and reports
 * text, icon and color to the OnPickListener. The mode picks the pages: subcategories get the name
 * field and only an icons page, while the other modes get icons and colors pages.
 */
package app.currency.picker;

import app.account.AppSettings;
import app.account.AppSettings.Palette;
import app.account.IconCatalog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.LayoutDirection;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.keypad.ListHeaderView;
import app.ui.AnimatedAdapter;
import app.ui.AppUtils;
import app.ui.KeyboardUtils;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.bravidor.moneyiq.R;

public class IconColorPicker extends LinearLayout {
    private final OnPickListener listener;
    private final IconPreview preview;
    private final ViewPager viewPager;
    private final PickerMode mode;
    private TextInputEditText textField;
    /**
     * Holds an ordinal of an IconCatalog icon enum; grid items are matched against it by
     * ordinal().
     */
    private int iconIndex;
    /**
     * Despite the name, this holds a color value itself: the colors grid compares it with the
     * entries of IconCatalog.colorShades, and refreshPreview passes it straight through as the
     * preview background.
     */
    private int colorIndex;

    /**
     * Created before the constructor body runs, which is fine because the adapter only reads mode
     * when the pager asks it for a count or a page.
     */
    final PickerPagerAdapter pagerAdapter = new PickerPagerAdapter();

    public enum PickerMode {
        ACCOUNT,
        CATEGORY,
        SUBCATEGORY;

        public boolean isNotAccount() {
            return this != ACCOUNT;
        }
        /**
         * The order of this array is the page order; in right-to-left locales the two-page modes
         * list COLORS first, so ICONS ends up on the reading-start side of a tab strip that is
         * forced to left-to-right below.
         */
        public PickerTab[] getTabs() {
            switch (this) {
                case ACCOUNT:
                case CATEGORY:
                    //@formatter:off
                    return AppUtils.isRtl() ?
                                new PickerTab[] { PickerTab.COLORS, PickerTab.ICONS } :
                                new PickerTab[] { PickerTab.ICONS, PickerTab.COLORS };
                    //@formatter:on
                case SUBCATEGORY:
                    return new PickerTab[] { PickerTab.ICONS };
                default:
                    // Not reachable for the three declared constants; it only fires if a constant
                    // is added without a case here.
                    throw new IncompatibleClassChangeError();
            }
        }
    }

    private enum PickerTab {
        ICONS,
        COLORS;

        public int getIconRes() {
            switch (this) {
                case ICONS:
                    return R.drawable.toolbar_icon;
                case COLORS:
                    return R.drawable.toolbar_color;
                default:
                    throw new IncompatibleClassChangeError();
            }
        }

        public CharSequence getTitle() {
            int resId;

            switch (this) {
                case ICONS:
                    resId = R.string.ui_page_icon;
                    break;
                case COLORS:
                    resId = R.string.ui_page_color;
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }

            // The title may be null if the string lookup fails, in which case the tab shows only
            // its icon.
            return AppUtils.getStringOrNull(resId);
        }
    }

    public interface OnPickListener {
        /**
         * For non-subcategory modes text is null because no text field exists; icon is an icon
         * ordinal and color is a color value, as in the fields above.
         */
        void onPicked(String text, int icon, int color);
    }

    public IconColorPicker(final Context context, final PickerMode mode, String text, int icon, int color, OnPickListener listener) {
        super(context);

        this.mode = mode;
        this.listener = listener;
        iconIndex = icon;
        colorIndex = color;

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundColor(Palette.listSubtitleColor);
        setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        setFocusableInTouchMode(true);

        preview = new IconPreview(context);
        // Worked example: ACCOUNT gives size 80, so the preview is max(80, 88) = 88dp wide and
        // 80dp tall; the other modes give an 88 by 88dp square.
        final int size = mode == PickerMode.ACCOUNT ? 80 : 88;
        LayoutParams layoutParams = new LayoutParams(LayoutHelper.dpToPx[size < 88 ? 88 : size], LayoutHelper.dpToPx[size]);
        layoutParams.topMargin = LayoutHelper.dpToPx[8];
        layoutParams.bottomMargin = LayoutHelper.dpToPx[16];
        addView(preview, layoutParams);

        if (mode == PickerMode.SUBCATEGORY) {
            final TextInputLayout inputLayout = new TextInputLayout(context);

            textField = new TextInputEditText(inputLayout.getContext());
            LayoutHelper.applyTextAppearanceWithColor(textField, Gravity.START | Gravity.CENTER_VERTICAL, AppSettings.TextStyle.LIST_TITLE1, Palette.dialogTitleColor);
            textField.setSingleLine(true);
            textField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            LayoutHelper.styleTextInput(textField, inputLayout, TextInputLayout.END_ICON_CLEAR_TEXT, null, null, R.drawable.toolbar_clear, 2, ResourceCache.getString2(R.string.account_prefs_name));

            inputLayout.addView(textField, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = LayoutHelper.dpToPx[8];
            layoutParams.leftMargin = layoutParams.rightMargin = LayoutHelper.dpToPx[16];
            addView(inputLayout, layoutParams);
            // The text is set before the TextWatcher is attached, so filling in the initial value
            // does not fire onPicked.
            textField.setText(text);

            // Pressing the keyboard's Done action drops focus and hides the keyboard instead of
            // moving to another field.
            KeyboardUtils.setOnDoneListener(textField, () -> clearTextFocus());
            textField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Each edit reports the current text together with the unchanged icon and
                    // color, so the listener always receives the full selection.
                    dispatchSelection();
                }
            });
        }

        final TabLayout tabLayout = new TabLayout(context);
        tabLayout.setBackgroundColor(Palette.listSubtitleColor);
        tabLayout.setClipToPadding(false);
        tabLayout.setTabMode(TabLayout.MODE_AUTO);
        tabLayout.setInlineLabel(true);
        tabLayout.setTabRippleColor(ColorStateList.valueOf(Palette.listDivider));
        tabLayout.setTabTextColors(Palette.listValueColor, Palette.accentPrimary);
        tabLayout.setTabIconTint(new ColorStateList(new int[][] { new int[] { android.R.attr.state_selected }, new int[] {} }, new int[] { Palette.accentPrimary, Palette.listValueColor }));
        tabLayout.setSelectedTabIndicatorColor(Palette.accentPrimary);
        // Pinned to left-to-right so the tab strip does not mirror itself; right-to-left ordering
        // comes only from the array getTabs returns.
        tabLayout.setLayoutDirection(LayoutDirection.LTR);
        addView(tabLayout, ViewGroup.LayoutParams.MATCH_PARENT, LayoutHelper.dpToPx[48]);

        viewPager = new ViewPager(context);
        // With at most two pages this keeps both alive, so the page-change listener can find each
        // one by its tag.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only the visible page may scroll nested
                for (int i = pagerAdapter.getCount(); --i >= 0; ) {
                    final View view = viewPager.findViewWithTag(i);
                    if (view != null) {
                        view.setNestedScrollingEnabled(position == i);
                    }
                }
            }
        });
        addView(viewPager, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The adapter must be set before setupWithViewPager so the tabs are created from its page
        // titles.
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // setupWithViewPager builds tabs from titles only, so each tab's icon is added afterwards
        // from the same tab order.
        for (int i = tabLayout.getTabCount(); --i >= 0; ) {
            final TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setIcon(pagerAdapter.getTabIcon(i));
            }
        }

        // Opens on the icons page, at position 0 or 1 depending on layout direction; the -1
        // fallback keeps the index valid if a mode ever lacks an icons page.
        int defaultTab = ViewStyles.indexOfEnum(mode.getTabs(), PickerTab.ICONS);
        if (defaultTab == -1) {
            defaultTab = 0;
        }
        viewPager.setCurrentItem(defaultTab);
        // Draws the initial selection without calling the listener, since nothing has been picked
        // yet.
        refreshPreview();
    }

    private void clearTextFocus() {
        textField.clearFocus();
        KeyboardUtils.hideKeyboardFor(textField);
    }

    /**
     * Each page is a RecyclerView built on demand, and the RecyclerView is itself the page key
     * object.
     */
    private class PickerPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mode.getTabs().length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Context context = getContext();
            final PickerTab tab = mode.getTabs()[position];

            final RecyclerView recyclerView = new RecyclerView(context);
            recyclerView.setBackgroundColor(Palette.statusBarTone);
            recyclerView.setPadding(LayoutHelper.dpToPx[10], LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[10], LayoutHelper.dpToPx[8]);
            recyclerView.setClipToPadding(false);
            final RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
            // With change animations off, rebinding the old and new selected items on each click
            // redraws them in place instead of cross-fading.
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }

            final FlexboxLayoutManager flm = new FlexboxLayoutManager(context);
            flm.setFlexDirection(0);
            flm.setFlexWrap(1);
            flm.setJustifyContent(3);
            flm.setAlignItems(0);
            recyclerView.setLayoutManager(flm);

            final PickerGridAdapter adapter = new PickerGridAdapter();
            recyclerView.setAdapter(adapter);
            // The grid opens scrolled to the position setData returns, so the page starts at the
            // item it reports.
            recyclerView.scrollToPosition(adapter.setData(tab, new PickerGridAdapter.GridListener() {
                @Override
                public void onIconSelected(int index) {
                    iconIndex = index;
                    // Rebinds the grid so both the item that lost the selection and the one that
                    // gained it are redrawn; the other page reads the shared field when it next
                    // binds.
                    adapter.dispatchDiff(recyclerView);
                    dispatchSelection();
                }

                @Override
                public int getIconIndex() {
                    return iconIndex;
                }

                @Override
                public void onColorSelected(int index) {
                    colorIndex = index;
                    adapter.dispatchDiff(recyclerView);
                    dispatchSelection();
                }

                @Override
                public int getColorIndex() {
                    return colorIndex;
                }
            }));

            // The tag is how onPageSelected finds this page again to toggle nested scrolling.
            recyclerView.setTag(position);
            container.addView(recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Sets the starting nested-scroll state here, because onPageSelected only runs on
            // later page changes.
            recyclerView.setNestedScrollingEnabled(viewPager.getCurrentItem() == position);
            return recyclerView;
        }

        public int getTabIcon(int position) {
            return mode.getTabs()[position].getIconRes();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mode.getTabs()[position].getTitle();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Works because instantiateItem returns the view it adds, not a separate key.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Square tile that draws one icon, at half its width and height, centered over a ripple
     * background.
     */
    private static class IconPreview extends ViewGroup {
        private final ImageView icon;

        public IconPreview(Context context) {
            super(context);

            icon = new ImageView(context);
            icon.setContentDescription("Icon");
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(icon, -1, -1);
        }

        /**
         * The icon drawable is tinted with iconColor in SRC_IN mode, so only its shape is kept and
         * its own colors are replaced.
         */
        public void bind(int iconRes, int background, int iconColor, int rippleColor, Integer rippleRadius) {
            icon.setImageDrawable(ResourceCache.getDrawable(iconRes));
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            setBackground(ViewStyles.createRippleDrawable(background, background, 0, rippleColor, rippleRadius));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            LayoutHelper.layoutView(icon, (r - l) / 2, (b - t) / 2, 192);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
            // Worked example: in a 56dp grid cell the icon is measured at 28 by 28dp; in the 88dp
            // preview at 44 by 44dp.
            measureChild(icon, MeasureSpec.makeMeasureSpec(w / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h / 2, MeasureSpec.EXACTLY));
            setMeasuredDimension(w, h);
        }
    }

    /**
     * Color cell whose background is the color itself, with a selector drawable on top that is
     * shown or hidden purely through its tint.
     */
    public static class ColorSwatch extends ViewGroup {
        private final ImageView swatch;

        public ColorSwatch(Context context) {
            super(context);

            swatch = new ImageView(context);
            swatch.setContentDescription("Color");
            swatch.setScaleType(ImageView.ScaleType.FIT_CENTER);
            swatch.setImageDrawable(ResourceCache.getDrawable(R.drawable.toolbar_selector));
            addView(swatch, -1, -1);
        }

        /**
         * Worked case: bindViewHolder passes the cell's own color as selectorColor when
         * unselected, so the overlay blends into the background, and Palette.colorNone when
         * selected, so the marker stands out.
         */
        public void bind(int color, int selectorColor, int rippleColor, Integer rippleRadius) {
            swatch.setColorFilter(selectorColor, PorterDuff.Mode.SRC_IN);
            setBackground(ViewStyles.createRippleDrawable(color, color, 0, rippleColor, rippleRadius));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            LayoutHelper.layoutView(swatch, (r - l) / 2, (b - t) / 2, 192);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
            // The overlay is 6dp smaller than the cell in each dimension, leaving a 3dp band of
            // the background color around it when centered.
            measureChild(swatch, MeasureSpec.makeMeasureSpec(w - LayoutHelper.dpToPx[6], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h - LayoutHelper.dpToPx[6], MeasureSpec.EXACTLY));
            setMeasuredDimension(w, h);
        }
    }

    /**
     * Builds one page's flat item list of headers and icon or color cells and binds each cell
     * against the selection the GridListener reports.
     */
    private static class PickerGridAdapter extends AnimatedAdapter {
        private PickerTab tab;
        private GridListener listener;
        /**
         * Set while the icons list is built to the positions of the two section headers; for the
         * colors page they are not updated.
         */
        public int accountsStart, categoriesStart;

        private static final int VIEW_TYPE_HEADER = 1;
        private static final int VIEW_TYPE_ICONS = 2;
        private static final int VIEW_TYPE_COLORS = 3;

        @Override
        protected int computeTargetPosition(final ItemList itemList) {
            int selected = -1;

            switch (tab) {
                case ICONS: {
                    final int currentIconId = listener.getIconIndex();
                    for (int section = 0; section < 2; section++) {
                        int index = itemList.size();
                        // Worked example: the first header lands at 0, so accountsStart is 0; with
                        // n money icons at positions 1 to n, the second header lands at n + 1,
                        // which becomes categoriesStart.
                        if (section == 0) {
                            accountsStart = index;
                        } else {
                            categoriesStart = index;
                        }
                        itemList.addItemWithData(VIEW_TYPE_HEADER, section == 0 ? R.string.prefs_icon_base_accounts : R.string.prefs_icon_base_categories);
                        for (final Enum<?> item : section == 0 ? IconCatalog.moneyIcons : IconCatalog.icons) {
                            // Icons from both sections are matched by ordinal alone, without
                            // checking which icon enum they come from.
                            if (item.ordinal() == currentIconId) {
                                selected = itemList.size();
                            }
                            itemList.addItemWithData(VIEW_TYPE_ICONS, item.ordinal());
                        }
                    }
                    break;
                }
                case COLORS: {
                    final int currentColor = listener.getColorIndex();
                    // Each row of shades is flattened into one run of color cells with no headers
                    // between them.
                    for (final int[] item : IconCatalog.colorShades) {
                        for (final int color : item) {
                            if (color == currentColor) {
                                selected = itemList.size();
                            }
                            itemList.addItemWithData(VIEW_TYPE_COLORS, color);
                        }
                    }
                    break;
                }
            }

            return selected;
        }

        public interface GridListener {
            void onIconSelected(int index);

            int getIconIndex();

            void onColorSelected(int index);

            int getColorIndex();
        }

        private void onIconClicked(final Integer icon, final View view) {
            listener.onIconSelected(icon);
        }

        private void onColorClicked(final Integer color, final View view) {
            listener.onColorSelected(color);
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            View view = null;

            switch (viewType) {
                case VIEW_TYPE_HEADER: {
                    view = new ListHeaderView(parent.getContext());
                    // Full width makes Flexbox place each header on a line of its own, above its
                    // section's cells.
                    view.setLayoutParams(new FlexboxLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    view.setPadding(LayoutHelper.dpToPx[6], LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[6], view.getPaddingBottom());
                    break;
                }
                case VIEW_TYPE_ICONS: {
                    final IconPreview swatch = new IconPreview(parent.getContext());
                    FlexboxLayoutManager.LayoutParams layoutParams = new FlexboxLayoutManager.LayoutParams(LayoutHelper.dpToPx[56], LayoutHelper.dpToPx[56]);
                    // Each cell takes 56dp plus 6dp on every side, a 68dp pitch in both
                    // directions.
                    layoutParams.leftMargin = layoutParams.rightMargin = layoutParams.topMargin = layoutParams.bottomMargin = LayoutHelper.dpToPx[6];
                    swatch.setLayoutParams(layoutParams);
                    view = swatch;
                    break;
                }
                case VIEW_TYPE_COLORS: {
                    final ColorSwatch swatch = new ColorSwatch(parent.getContext());
                    FlexboxLayoutManager.LayoutParams layoutParams = new FlexboxLayoutManager.LayoutParams(LayoutHelper.dpToPx[56], LayoutHelper.dpToPx[56]);
                    layoutParams.leftMargin = layoutParams.rightMargin = layoutParams.topMargin = layoutParams.bottomMargin = LayoutHelper.dpToPx[6];
                    swatch.setLayoutParams(layoutParams);
                    view = swatch;
                    break;
                }
            }

            return new ItemViewHolder(view);
        }

        /**
         * Must be called before the list is built, because computeTargetPosition and
         * bindViewHolder both dereference tab and listener.
         */
        public int setData(PickerTab tab, final GridListener listener) {
            this.tab = tab;
            this.listener = listener;
            return resetAndCount();
        }

        @Override
        protected boolean onBindItem(RecyclerView.ViewHolder holder, int position) {
            return bindViewHolder(((ItemViewHolder) holder), position);
        }

        @SuppressWarnings("ConstantConditions")
        protected boolean bindViewHolder(final ItemViewHolder holder, final int index) {
            switch (getItemViewType(index)) {
                case VIEW_TYPE_HEADER: {
                    final Integer header = (Integer) getItemData(index);
                    ((ListHeaderView) holder.itemView).set(AppUtils.getStringOrNull(header));
                    break;
                }

                case VIEW_TYPE_ICONS: {
                    IconPreview swatch = ((IconPreview) holder.itemView);
                    final Integer iconId = (Integer) getItemData(index);
                    // Selection is read from the listener at bind time, so a rebind after a click
                    // is enough to move the highlight.
                    boolean selected = listener.getIconIndex() == iconId;
                    int background = selected ? Palette.accentPrimary : Palette.headerTintAlt;
                    // The pressed color also serves as the icon tint in bind, so a selected icon
                    // is drawn in the secondary accent on the primary accent.
                    int pressed = selected ? Palette.accentSecondary : Palette.headerSource;
                    int rippledColor = Palette.getPressedColor(pressed);
                    int icon = IconCatalog.getIconRes(iconId);
                    // The 28dp radius is half the 56dp cell size.
                    swatch.bind(icon, background, pressed, rippledColor, LayoutHelper.dpToPx[28]);
                    // The click handler is replaced on every bind so a recycled view always
                    // reports the item now shown in it.
                    swatch.setOnClickListener(v -> onIconClicked((Integer) iconId, v));
                    break;
                }

                case VIEW_TYPE_COLORS: {
                    ColorSwatch swatch = ((ColorSwatch) holder.itemView);
                    final Integer color = (Integer) getItemData(index);
                    boolean selected = listener.getColorIndex() == color;

                    // The ripple color comes from colorNone for every swatch regardless of its own
                    // color.
                    swatch.bind(color, selected ? Palette.colorNone : color, Palette.getPressedColor(Palette.colorNone), LayoutHelper.dpToPx[28]);
                    swatch.setOnClickListener(v -> onColorClicked((Integer) color, v));
                    break;
                }
            }

            return true;
        }
    }

    /**
     * Passed to the preview as its rippleRadius: 44dp, half of the 88dp non-account preview, or
     * 12dp for the 80dp-tall account preview.
     */
    private int getRequiredPreviewSize() {
        return LayoutHelper.dpToPx[mode.isNotAccount() ? 44 : 12];
    }

    private void refreshPreview() {
        // The icon is tinted colorNone over the selected color, with ripple color 0.
        preview.bind(IconCatalog.getIconRes(iconIndex), colorIndex, Palette.colorNone, 0, getRequiredPreviewSize());
    }

    /**
     * Redraws the preview first, then reports text, icon and color; text is null when no text
     * field was created.
     */
    private void dispatchSelection() {
        refreshPreview();
        listener.onPicked(textField == null ? null : textField.getEditableText().toString(), iconIndex, colorIndex);
    }

    /**
     * The text field is created only in SUBCATEGORY mode, so in other modes this passes null to
     * showKeyboard.
     */
    public void showKeyboard() {
        KeyboardUtils.showKeyboard(textField);
    }
}
