/*
 * Horizontally scrolling tab row bound to a ViewPager. setViewPager clears the strip, builds one
 * clickable container per adapter page (a text title, or an icon when the adapter implements
 * TabIconProvider and returns nonzero), and registers an inner page listener. That listener moves
 * the strip's indicator and scrolls so the active tab stays centred while pages move. It also
 * marks the selected tab and forwards every callback to the optional external listener.
 * distributeEvenly, heightDp and tabStyleRes are read while tabs are built, so set them before
 * setViewPager.
 */
package org.bravidor.moneyiq.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import theme.Theme.ThemeTextStyle;
import ui.ColorSet;
import ui.Drawing;
import ui.DimenHelper;
import ui.IconUtils;

public class ViewPagerTabs extends HorizontalScrollView {
  /** Lets an adapter show an icon instead of a title for a page; 0 means no icon. */
  public interface TabIconProvider {
    int getIconResId(int position);
  }
  /**
   * Colour-set resource used for tab text style and icon tint; stored by selectTab.
   */
  private int tabStyleRes;
  private boolean distributeEvenly;
  private int heightDp = 48;
  private final TabStrip tabStrip;
  private ViewPager viewPager;
  private ViewPager.OnPageChangeListener pageChangeListener;
  /**
   * Per-position accessibility descriptions, applied only to text tabs when they are built.
   */
  private SparseArray<String> contentDescriptions = new SparseArray<>();
  private PageChangeListener pageListener = new PageChangeListener();

  public ViewPagerTabs(Context context) {
    this(context, null);
  }

  public ViewPagerTabs(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ViewPagerTabs(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setHorizontalScrollBarEnabled(false);
    // Fill-viewport stretches the strip to at least this view's width, which gives weighted tabs
    // spare width to share.
    setFillViewport(true);
    tabStrip = new TabStrip(context);
    addView(tabStrip, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
  }

  private void populateTabs() {
    final PagerAdapter adapter = viewPager.getAdapter();
    final TabClickListener clickListener = new TabClickListener();

    // Requires the pager to already have an adapter; the tab count is fixed at build time.
    for (int i = 0, count = adapter.getCount(); i < count; i++) {
      int iconResId = 0;
      if (adapter instanceof TabIconProvider) {
        iconResId = ((TabIconProvider)adapter).getIconResId(i);
      }

      LinearLayout tabContainer = new LinearLayout(getContext());
      tabContainer.setOrientation(LinearLayout.VERTICAL);

      if (iconResId == 0) {
        tabContainer.setGravity(Gravity.CENTER);

        TextView tabView = createTabView(getContext());
        tabView.setText(adapter.getPageTitle(i));

        String desc = contentDescriptions.get(i, null);
        if (desc != null) {
          tabView.setContentDescription(desc);
        }
        tabContainer.addView(tabView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      } else {
        AppCompatImageView iconView = new AppCompatImageView(getContext());
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setImageDrawable(IconUtils.getIcon(iconResId));
        iconView.setPadding(0, 0, 0, DimenHelper.dimens[TabStrip.ICON_PADDING] / 2);
        // The icon is a square half the tab height on each side, with half of the ICON_PADDING
        // entry below it.
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(DimenHelper.dimens[heightDp] / 2, DimenHelper.dimens[heightDp] / 2);
        iconLp.gravity = Gravity.CENTER;
        iconLp.weight = 0;
        iconView.setLayoutParams(iconLp);
        ColorSet colors = IconUtils.getColorSet(this.tabStyleRes);
        Drawing.tintView(iconView, colors.primary, colors.secondary, colors.tertiary);
        tabContainer.addView(iconView, DimenHelper.dimens[56], LayoutParams.MATCH_PARENT);
      }

      TypedValue outValue = new TypedValue();
      getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
      tabContainer.setBackgroundResource(outValue.resourceId);
      tabContainer.setOnClickListener(clickListener);

      // In even mode, text tabs get width 0 and weight 1, so they split the spare width equally.
      // Icon tabs keep their wrapped width and weight 0, and in the other mode every tab wraps its
      // content.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(distributeEvenly && iconResId == 0 ? 0 : LayoutParams.WRAP_CONTENT, DimenHelper.dimens[heightDp]);
      if (distributeEvenly) {
        lp.weight = iconResId == 0 ? 1 : 0;
      }
      tabContainer.setLayoutParams(lp);
      tabStrip.addView(tabContainer);
      // Only the pager's current page starts selected; later changes come from onPageSelected.
      if (i == viewPager.getCurrentItem()) {
        tabContainer.setSelected(true);
      }
    }
  }

  private void scrollToTab(int tabIndex, int positionOffset, boolean smoothScroll) {

    final int tabStripChildCount = tabStrip.getChildCount();
    if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
      return;
    }

    View selectedChild = tabStrip.getChildAt(tabIndex);
    if (selectedChild != null) {
      // Centres the tab in the viewport. For a tab left of 200, no offset or translation, viewport
      // 400 and tab 100, the scroll is 200 - 150 = 50. The first tab with no offset in even mode
      // stays flush left instead.
      int scrollPos = selectedChild.getLeft() + positionOffset + (int)tabStrip.getTranslationX();
      if (distributeEvenly && tabIndex <= 0 && positionOffset <= 0) {
        // No need to do anything
      } else {
        scrollPos -= (getWidth() - selectedChild.getMeasuredWidth()) / 2;
      }
      if (!smoothScroll) {
        setSmoothScrollingEnabled(false);
      }
      scrollTo(scrollPos, 0);
      if (!smoothScroll) {
        setSmoothScrollingEnabled(true);
      }
    }
  }

  protected TextView createTabView(Context context) {
    final int[] d = DimenHelper.dimens;
    final TextView textView = new AppCompatTextView(context);
    // The side-padding entry depends on distributeEvenly, another reason to set that flag before
    // building tabs.
    textView.setPadding(d[distributeEvenly ? 16 : 24], 0, d[distributeEvenly ? 16 : 24], 0);
    textView.setMaxLines(1);
    textView.setAllCaps(true);
    DimenHelper.setTextStyle(textView, Gravity.CENTER, ThemeTextStyle.TOOLBAR_TABS, IconUtils.getColorSet(tabStyleRes));
    return textView;
  }

  public ViewPager getViewPager() {
    return viewPager;
  }

  /**
   * Only the indicator index changes at once; the new tabStyleRes affects tabs built after this
   * call, not existing ones.
   */
  public void selectTab(int index, int tabStyleRes) {
    this.tabStrip.setSelectedIndex(index);
    this.tabStyleRes = tabStyleRes;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Re-aligns the current tab without animation whenever the view is attached again.
    if (viewPager != null) {
      scrollToTab(viewPager.getCurrentItem(), 0, false);
    }
  }

  @Override
  public boolean onDragEvent(DragEvent event) {
    return true;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Height is forced to the heightDp entry regardless of the parent's constraint.
    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(DimenHelper.dimens[heightDp], MeasureSpec.EXACTLY));
  }

  public void setDistributeEvenly(boolean distributeEvenly) {
    this.distributeEvenly = distributeEvenly;
  }

  public void setHeightDp(int heightDp) {
    this.heightDp = heightDp;
  }

  /**
   * Set the {@link ViewPager.OnPageChangeListener} which will be delegated to when the ViewPagerTabs's inner
   * {@link ViewPager} is scrolled and a tab has been selected.
   */
  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
    pageChangeListener = listener;
  }

  /**
   * One instance is shared by all tabs and finds the clicked index by identity among the strip's
   * children, since containers carry no position.
   */
  private class TabClickListener implements OnClickListener {
    @Override
    public void onClick(View v) {
      for (int i = 0; i < tabStrip.getChildCount(); i++) {
        if (v == tabStrip.getChildAt(i)) {
          viewPager.setCurrentItem(i);
          return;
        }
      }
    }
  }
  private class PageChangeListener implements ViewPager.OnPageChangeListener {
    private int scrollState;

    @Override
    public void onPageScrollStateChanged(int state) {
      // Remembered so onPageSelected can tell a programmatic jump (idle) from a drag or settle
      // that onPageScrolled is already tracking.
      this.scrollState = state;

      if (pageChangeListener != null) {
        pageChangeListener.onPageScrollStateChanged(state);
      }
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      final int tabStripChildCount = tabStrip.getChildCount();
      if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
        return;
      }

      tabStrip.setIndicatorOffset(position, positionOffset);
      View selectedTitle = tabStrip.getChildAt(position);
      // The scroll offset spans half the current tab plus half the next one. With widths 100 and
      // 160 and offset 0.5, v = 50 + 80 = 130 and the extra offset is 65. On the last tab, v
      // doubles to the full current width.
      int v = 0;
      if (selectedTitle != null) {
        v += selectedTitle.getMeasuredWidth() / 2;
      }

      selectedTitle = tabStrip.getChildAt(position + 1);
      if (selectedTitle != null) {
        v += selectedTitle.getMeasuredWidth() / 2;
      } else if (v != 0) {
        v *= 2;
      }
      int extraOffset = (int) (v * positionOffset);
      scrollToTab(position, extraOffset, true);

      if (pageChangeListener != null) {
        pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
      }
    }
    @Override
    public void onPageSelected(int position) {
      // When no scroll is in progress, no onPageScrolled calls moved the indicator, so it is
      // snapped here.
      if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
        tabStrip.setIndicatorOffset(position, 0f);
        scrollToTab(position, 0, true);
      }

      final int childCount = tabStrip.getChildCount();
      for (int i = childCount - 1; i >= 0; i--) {
        tabStrip.getChildAt(i).setSelected(position == i);
      }

      if (pageChangeListener != null) {
        pageChangeListener.onPageSelected(position);
      }
    }

  }
  /**
   * Sets the associated view pager and builds one tab per page.
   */
  public void setViewPager(final ViewPager pager) {
    // Detaching the old listener stops a replaced pager from driving this strip.
    if (viewPager != null) {
      viewPager.removeOnPageChangeListener(pageListener);
    }

    tabStrip.removeAllTabs();
    viewPager = pager;
    if (pager != null) {
      populateTabs();
      viewPager.addOnPageChangeListener(pageListener);
      if (!distributeEvenly) {
        // In the other mode, the strip is shifted right after layout so the first tab starts
        // centred, and end padding lets the last tab scroll to the centre. For viewport 400, first
        // tab 100 and last tab 120, the shift is 150 and the end padding is 150 + 140 = 290.
        Drawing.whenLaidOut(tabStrip, new Drawing.ViewCallback<View>() {
          @Override
          public void call(View v) {
            View firstTab = tabStrip.getChildAt(0);
            View lastTab = tabStrip.getChildAt(tabStrip.getChildCount() - 1);
            if (firstTab != null) {
              int sideOffset = (getWidth() - firstTab.getWidth()) / 2;
              tabStrip.setTranslationX(sideOffset);
              ViewCompat.setPaddingRelative(tabStrip, 0, 0, sideOffset + (getWidth() - lastTab.getWidth()) / 2, 0);
            }
          }
        });
      } else {
        // Even mode clears any shift and padding left from an earlier non-even binding.
        tabStrip.setTranslationX(0);
        ViewCompat.setPaddingRelative(tabStrip, 0, 0, 0, 0);
      }

      // Scroll to the current tab once the strip has been laid out
      tabStrip.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          tabStrip.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          // The listener removes itself first, so it runs once; the identity check skips it if
          // another pager was bound before layout finished.
          if (pager == viewPager) {
            scrollToTab(viewPager.getCurrentItem(), 0, false);
            tabStrip.setIndicatorOffset(viewPager.getCurrentItem(), 0f);
          }
        }
      });

    }
  }
}
