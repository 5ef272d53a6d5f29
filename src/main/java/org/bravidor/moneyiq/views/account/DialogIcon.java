/*
 * Lets the user pick a symbol and a color for an account or category icon in a two-page pager
 * dialog, with a live preview rendered into a bitmap that the dialog shows. A serializable Builder
 * travels in the fragment arguments; onCreateDialog reads it, looks up the category or account,
 * seeds the builder with that item's current color and icon, then builds the MaterialDialog and
 * attaches the pager. The adapter creates a symbol page and a color page, each given the builder
 * and this fragment as callback. Their selections come back through onIconSelected and
 * onColorSelected, which redraw the preview, and the positive button reports the final choice to
 * the host activity checked in onAttach.
 */
package org.bravidor.moneyiq.views.account;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import java.io.Serializable;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.data.IQAccount;
import org.bravidor.moneyiq.data.IQAccounts;
import org.bravidor.moneyiq.data.IQCategories;
import org.bravidor.moneyiq.data.IQCategory;
import org.bravidor.moneyiq.data.IQIcons;
import org.bravidor.moneyiq.helpers.LayoutHelper;
import org.bravidor.moneyiq.helpers.ResourceHelper;
import org.bravidor.moneyiq.helpers.Strings;
import org.bravidor.moneyiq.widgets.ViewPagerTabs;

/**
 * Receives selection and button-refresh events from both pages and turns them into preview updates
 * and button labels.
 */
public class DialogIcon extends DialogFragment implements ColorPage.Callback, SymbolPage.Callback {

    public interface IconCallback {
        void onIconChosen(DialogIcon dialog, int color, int iconId);
    }

    public static class Builder implements Serializable {
        /**
         * Transient, so a deserialized copy of the builder has this field null; only show() reads
         * it.
         */
        protected final transient FragmentManager fragmentManager;
        /**
         * When non-null, passed to the dialog builder in onCreateDialog; otherwise the dialog
         * keeps its default theme.
         */
        protected Theme theme;
        protected int color;
        protected int iconId;
        protected long accountId;
        /**
         * If this id resolves to a category, the dialog edits that category's icon; otherwise it
         * falls back to the account.
         */
        protected long categoryId;

        public Builder(FragmentManager manager) {
            fragmentManager = manager;
        }

        public int getIconId() {
            return iconId;
        }
        public Builder setColor(int c) {
            color = c;
            return this;
        }
        public Builder setAccountId(long id) {
            accountId = id;
            return this;
        }
        public long getAccountId() {
            return accountId;
        }
        public Builder setIconId(int id) {
            iconId = id;
            return this;
        }
        public Builder setCategoryId(long id) {
            categoryId = id;
            return this;
        }
        public long getCategoryId() {
            return categoryId;
        }

        public DialogIcon createDialog() {
            DialogIcon dialog = new DialogIcon();
            Bundle args = new Bundle();
            // The builder itself is the argument, so onCreateDialog can write the current color
            // and icon back into the same object the pages later receive.
            args.putSerializable("builder", this);
            dialog.setArguments(args);
            return dialog;
        }
        public DialogIcon show() {
            DialogIcon dialog = createDialog();
            // showIn uses a fixed tag, so a second show() finds the earlier dialog under that tag.
            dialog.showIn(fragmentManager);
            return dialog;
        }
    }

    private class PageAdapter extends PagerAdapter {
        private int lastPosition = -1;

        /**
         * Relies on the pager's child at index ordinal being that page, which holds while pages
         * are added in position order, SYMBOL first.
         */
        public ColorPage getColorPage() {
            return (ColorPage)pager.getChildAt(PageType.COLOR.ordinal());
        }
        public SymbolPage getSymbolPage() {
            return (SymbolPage)pager.getChildAt(PageType.SYMBOL.ordinal());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
        @Override
        public int getCount() {
            // Two pages, one per PageType; position N maps to PageType.values()[N], e.g. position
            // 1 is COLOR.
            return PageType.values().length;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            int title = 0;
            switch (PageType.values()[position]) {
                case SYMBOL: title = R.string.ui_page_icon; break;
                case COLOR: title = R.string.ui_page_color; break;
            }
            return Strings.get(title);
        }
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            View view = null;
            switch (PageType.values()[position]) {
                case SYMBOL: {
                    SymbolPage page = new SymbolPage(getActivity());
                    // Every page gets the same builder and this fragment, so its selections reach
                    // onIconSelected or onColorSelected.
                    page.init(getBuilderArgument(), DialogIcon.this);
                    view = page;
                    break;
                }
                case COLOR: {
                    ColorPage page = new ColorPage(getActivity());
                    page.init(getBuilderArgument(), DialogIcon.this);
                    view = page;
                    break;
                }
            }
            collection.addView(view);
            // Each newly added page asks for focus.
            view.requestFocus();
            return view;
        }
        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // ViewPager calls this repeatedly for the same page; lastPosition, starting at -1,
            // lets only real changes reach setCurrentView, including the very first one.
            if (position != lastPosition) {
                final View pageView = (View)object;
                final CustomPager pager = (CustomPager)container;
                if (pageView != null) {
                    // Left unchanged while the view is null, so the next call tries again.
                    lastPosition = position;
                    pager.setCurrentView(pageView);
                }
            }
        }
    }

    private enum PageType {
        SYMBOL,
        COLOR
    }

    public static class IconPreview extends ViewGroup {
        private ImageView background;
        private ImageView icon;

        public IconPreview(Context context) {
            super(context);
            background = new ImageView(context);
            background.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(background, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // The account background is the default until setIconData picks one by item type.
            background.setImageDrawable(ResourceHelper.getDrawable(R.mipmap.ic_acc_background));

            icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(icon, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The symbol's tint is fixed here; only the background tint follows the chosen color.
            icon.setColorFilter(ResourceHelper.getColor(R.color.category_icon), PorterDuff.Mode.SRC_IN);
        }

        public void setIconData(boolean isCategory, int iconId, int iconColor) {
            background.setImageDrawable(ResourceHelper.getDrawable(isCategory ? R.mipmap.ic_cat_background : R.mipmap.ic_acc_background));
            background.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            // An id of 0 hides the symbol with INVISIBLE, so it still keeps its measured size and
            // layout slot.
            if (iconId == 0) {
                icon.setVisibility(View.INVISIBLE);
            } else {
                icon.setVisibility(View.VISIBLE);
                icon.setImageDrawable(ResourceHelper.getDrawable(iconId));
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Half-sizes give the centre point; a 96 by 96 preview yields w2 = h2 = 48, and both
            // children are placed around it.
            int w2 = (r - l)/2;
            int h2 = (b - t)/2;
            LayoutHelper.placeView(icon, w2, h2, 12);
            LayoutHelper.placeView(background, w2, h2, 12);
        }
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // The background receives the parent's specs unchanged, so it can fill the whole
            // preview.
            measureChild(background, widthMeasureSpec, heightMeasureSpec);
            // the symbol takes half of the preview in each direction
            icon.measure(MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.getMode(widthMeasureSpec)),
                         MeasureSpec.makeMeasureSpec(height / 2, MeasureSpec.getMode(heightMeasureSpec)));
            setMeasuredDimension(width, height);
        }
    }

    private CustomPager pager;
    private IconPreview preview;
    private PageAdapter pageAdapter;
    private IconCallback callback;
    private boolean isCategory;
    /**
     * selectedColor and selectedIconId mirror what the preview shows, so a color event keeps the
     * last symbol and a symbol event keeps the last color.
     */
    private int selectedColor;
    private int selectedIconId;

    private void updatePreview(MaterialDialog dialog, int iconId, int color) {
        selectedIconId = iconId;
        selectedColor = color;
        // Icon ids are translated through IQIcons.getDrawableId before use; the raw id is what is
        // stored and reported.
        preview.setIconData(isCategory, IQIcons.getDrawableId(iconId), color);
        // The preview must already be measured; onCreateDialog measures it before the first call,
        // otherwise captureBitmap would get a zero size.
        dialog.h().setImageBitmap(captureBitmap(preview));
    }
    private MaterialDialog getMaterialDialog() {
        return (MaterialDialog)getDialog();
    }
    private void updateNegativeButton() {
        int text = 0;
        switch (PageType.values()[pager.getCurrentItem()]) {
            case SYMBOL: text = R.string.dlg_btn_cancel; break;
            // On the color page the button reads Back while that page has a step to undo,
            // otherwise Cancel.
            case COLOR: text = pageAdapter.getColorPage().canGoBack() ? R.string.dlg_btn_back : R.string.dlg_btn_cancel; break;
        }
        getMaterialDialog().setActionButton(DialogAction.NEGATIVE, text);
    }

    private Builder getBuilderArgument() {
        Bundle args = getArguments();
        // Returns null when no builder was stored; onCreateDialog throws before this can happen.
        return (args != null && args.containsKey("builder")) ? (Builder)args.getSerializable("builder") : null;
    }

    // Renders an already measured view into a bitmap of its measured size.
    public static Bitmap captureBitmap(View view) {
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        // ARGB_8888 keeps an alpha channel, so pixels the preview leaves undrawn stay transparent.
        Bitmap returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(returnedBitmap);
        // Laying out at 0,0 with the measured size fixes child positions through onLayout before
        // drawing.
        view.layout(0, 0, width, height);
        view.draw(c);
        return returnedBitmap;
    }
    private void dismissFragment(FragmentManager manager, String tag) {
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment != null) {
            ((DialogFragment)fragment).b();
            manager.beginTransaction().a(fragment).c();
        }
    }

    public DialogIcon showIn(FragmentManager manager) {
        // Both calls use the same tag, so any fragment found here was registered by an earlier
        // showIn.
        dismissFragment(manager, "icon_choose");
        show(manager, "icon_choose");
        return this;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        final FragmentActivity activity = getActivity();
        // The host activity must implement IconCallback; the positive button reports through it.
        if (!(activity instanceof IconCallback)) {
            throw new IllegalStateException("ColorChooserDialog needs to be shown from an Activity implementing ColorCallback.");
        }
        callback = (IconCallback)activity;
    }

    @Override
    public void updateButtons() {
        // Called by the pages when their back state may have changed, so the negative label
        // follows it.
        updateNegativeButton();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() == null || !getArguments().containsKey("builder"))
            throw new IllegalStateException("ColorChooserDialog should be created using its Builder interface.");
        final Builder builder = getBuilderArgument();

        // the account being edited takes precedence over the one stored in the builder
        final IQAccount account = IQAccounts.getEditedAccount() != null ? IQAccounts.getEditedAccount() : IQAccounts.getAccount(builder.getAccountId());
        final IQCategory category = IQCategories.getCategory(builder.getCategoryId());
        // A found category wins over the account for every later choice: title, background shape,
        // and the initial color and icon.
        isCategory = category != null;

        final MaterialDialog.Builder builderDialog = new MaterialDialog.Builder(getActivity())
                .a(Strings.get(isCategory ? R.string.category_icon_title : R.string.account_icon_title))
                .c(false)
                .i(LayoutHelper.dp[48])
                .a(ResourceHelper.getDrawable(R.mipmap.ic_acc_background))
                .customView(R.layout.dialog_pager, false)
                .g(R.string.dlg_btn_cancel)
                .c(R.string.dlg_btn_done)
                .a(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // The reported values are read from the pages themselves, not from selectedColor
                // and selectedIconId.
                callback.onIconChosen(DialogIcon.this, pageAdapter.getColorPage().getSelectedColor(), pageAdapter.getSymbolPage().getSelectedIconId());
                b();
            }
        })
        .b(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // On the color page the negative button first undoes one step and keeps the dialog
                // open; only when nothing is left to undo, or on the symbol page, does it cancel.
                switch (PageType.values()[pager.getCurrentItem()]) {
                    case SYMBOL: break;
                    case COLOR: {
                        if (pageAdapter.getColorPage().canGoBack()) {
                            pageAdapter.getColorPage().goBack();
                            return;
                        }
                        break;
                    }
                    default: return;
                }
                dialog.cancel();
            }
        });

        if (builder.theme != null) {
            builderDialog.theme(builder.theme);
        }

        MaterialDialog dialog = builderDialog.b();
        View dialog_view = dialog.i();

        int iconColor = isCategory ? category.getColor() : account.getColor();
        int iconId = isCategory ? category.getIconId() : account.getIconId();
        // Written into the builder before the adapter creates the pages, so both pages start from
        // the item's current color and icon.
        builder.setColor(iconColor);
        builder.setIconId(iconId);

        preview = new IconPreview(getContext());
        // A square of exactly 48 dp, matching the size passed to the dialog builder, so the
        // captured bitmap has that size.
        preview.measure(View.MeasureSpec.makeMeasureSpec(LayoutHelper.dp[48], View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(LayoutHelper.dp[48], View.MeasureSpec.EXACTLY));
        updatePreview(dialog, iconId, iconColor);

        // The pager in the layout must be a CustomPager, since setPrimaryItem casts its container
        // to that type.
        pager = (CustomPager)dialog_view.findViewById(R.id.pager);
        pageAdapter = new PageAdapter();
        pager.setAdapter(pageAdapter);

        final ViewPagerTabs pagerTabs = (ViewPagerTabs)dialog_view.findViewById(R.id.tabs);
        // Tab titles come from R.array.dialog_tabs, in SYMBOL then COLOR order to match page
        // positions.
        pagerTabs.setup(ResourceHelper.getColor(R.color.palette_accent), R.array.dialog_tabs);
        pagerTabs.setDistributeEvenly(true);
        pagerTabs.setViewPager(pager);
        pagerTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageSelected(int position) { }
            @Override
            public void onPageScrollStateChanged(int state) { }
        });
        return dialog;
    }

    @Override
    public void onColorSelected(int color) {
        // Keeps the current symbol and swaps in the new color.
        updatePreview((MaterialDialog)getDialog(), selectedIconId, color);
    }
    @Override
    public void onIconSelected(int iconId) {
        // Keeps the current color and swaps in the new symbol.
        updatePreview((MaterialDialog)getDialog(), iconId, selectedColor);
    }
}
