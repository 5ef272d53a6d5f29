/*
 * Shows one account as a card in a list: a wallpaper image, a type icon, an optional done badge, a
 * progress ring with a percent label, a title, a description and a main and a second balance. bind
 * stores the account, its type, the selection state and the edit source, then calls updateContent.
 * updateContent sets the text, colors and visibility of each child from the account. When there is
 * no account, it shows an "add" placeholder whose title depends on the stored account type.
 * onMeasure and onLayout then read those visibilities to size and place the children, so
 * updateContent must run before the next measure pass. A compact flag, fixed in the constructor,
 * switches to a simpler layout whose height is derived from its width.
 */
package org.bravidor.moneyiq.views.accounts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import b.a.a.b_2;
import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.data.Amounts;
import org.bravidor.moneyiq.data.CreditAccount;
import org.bravidor.moneyiq.data.DM;
import org.bravidor.moneyiq.data.Destination;
import org.bravidor.moneyiq.data.IQ;
import org.bravidor.moneyiq.data.IQAccount;
import org.bravidor.moneyiq.data.IQAccounts;
import org.bravidor.moneyiq.data.IQCurrencies;
import org.bravidor.moneyiq.data.IQCurrency;
import org.bravidor.moneyiq.helpers.BitHelper;
import org.bravidor.moneyiq.helpers.H;
import org.bravidor.moneyiq.helpers.LayoutHelper;
import org.bravidor.moneyiq.helpers.ResourceHelper;
import org.bravidor.moneyiq.helpers.ViewUtils;
import org.bravidor.moneyiq.widgets.MoneyView;

public class AccountsItemAccountCardView extends ViewGroup
{
    // Размеры иконок с учетом прогресса и без
    private static int ICON_SMALL_SIZE = 56;
    private static int ICON_LARGE_SIZE = 64;

    // Размер фрейма вместе с отступом
    private static int ICON_FRAME_SIZE = 64;
    /**
     * Used as the LayoutHelper.dp subscript for both the width and the height of the progress ring
     * when it is added.
     */
    private static int PROGRESS_SIZE_INDEX = 39;
    // Ширина эдементов рамки прогресса
    private static int STROKE_WIDTH_INDEX = 2;

    // Размеры иконок акаунтов разных типов
    private static int ICON_DIM_MEDIUM_INDEX = 20;
    /**
     * onMeasure sizes the icon exactly with the LARGE entry when there is no progress ring and
     * with the SMALL entry when the ring is shown.
     */
    private static int ICON_DIM_LARGE_INDEX = 24;
    private static int ICON_DIM_SMALL_INDEX = 18;
    /**
     * Gives the exact width and height of the done badge in onMeasure.
     */
    private static int BADGE_DIM_INDEX = 28;

    /**
     * Added to the height of a non-compact card, below the icon and text block.
     */
    private static int DIVIDER_INDEX = 3;

    private Type viewType;

    private boolean selected;
    /**
     * A null value makes updateContent show the "add account/goal" placeholder instead of account
     * data.
     */
    private IQAccount account;
    /**
     * Overwritten from the account in updateContent when an account exists; with no account, it
     * only picks the placeholder title.
     */
    private IQAccount.Type accountType;
    private IQAccounts.EditSource editSource;
    /**
     * Set once in the constructor; it changes the title font, the layout path and the height
     * formula.
     */
    private boolean compact = false;

    // Элементы
    private ImageView background;

    private ImageView iconView;
    private ImageView doneIconView;
    private ProgressRing progressRing;
    private TextView percentView;

    private TextView titleView;
    private TextView descriptionView;
    private MoneyView balanceView;
    private MoneyView altBalanceView;

    /**
     * Children are added in this order, which is also the order they are drawn in, so the
     * background image is drawn first and everything else draws on top of it.
     */
    public AccountsItemAccountCardView(Context context, boolean _compact)
    {
        super(context);
        compact = _compact;

        background = new ImageView(context);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        background.setImageDrawable(ResourceHelper.getDrawable(R.drawable.account_wallpaper_regular));
        addView(background, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(iconView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        doneIconView = new ImageView(context);
        doneIconView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(doneIconView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        progressRing = new ProgressRing(context);
        addView(progressRing, LayoutHelper.dp[PROGRESS_SIZE_INDEX], LayoutHelper.dp[PROGRESS_SIZE_INDEX]);

        percentView = new AppCompatTextView(getContext());
        LayoutHelper.setupTextView(percentView, Gravity.CENTER, DM.Font.SPINNER_LIST_PROGRESS, ResourceHelper.getTextStyle(R.array.list_title));
        percentView.setSingleLine(true);
        percentView.setEllipsize(TextUtils.TruncateAt.END);
        addView(percentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        titleView = new AppCompatTextView(context);
        LayoutHelper.setupTextView(titleView, Gravity.LEFT | Gravity.TOP,
                compact ? DM.Font.CHART_PIE_BALANCE : DM.Font.LIST_TITLE, ResourceHelper.getTextStyle(R.array.list_title));
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        balanceView = new MoneyView(context, DM.Font.HISTORY_LIST_DATE_BALANCE,DM.Font.HISTORY_LIST_DATE_BALANCE_CURRENCY);
        addView(balanceView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        altBalanceView = new MoneyView(context, DM.Font.LIST_BALANCE_ALT, DM.Font.LIST_BALANCE_ALT_CURRENCY);
        addView(altBalanceView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        descriptionView = new AppCompatTextView(context);
        LayoutHelper.setupTextView(descriptionView, Gravity.RIGHT | Gravity.TOP, DM.Font.LIST_DESC_AS_BALANCE, ResourceHelper.getTextStyle(R.array.list_value));
        descriptionView.setSingleLine(true);
        // Ellipsizes at the start, so the end of a long name stays visible.
        descriptionView.setEllipsize(TextUtils.TruncateAt.START);
        addView(descriptionView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * IQAccounts.asAccount may give null, and updateContent then draws the placeholder. _enabled
     * and _showDoneIcon are not stored, so any later direct call to updateContent must pass them
     * again.
     */
    public void bind(Type _type, Destination _destination, IQAccount.Type _accountType, boolean _selected,
                     IQAccounts.EditSource _editSource, boolean _enabled, boolean _showDoneIcon)
    {
        viewType = _type;
        account = IQAccounts.asAccount(_destination);
        accountType = _accountType;
        selected = _selected;
        editSource = _editSource;

        updateContent(_enabled, _showDoneIcon);
    }

    public void updateContent(boolean _enabled, boolean _showDoneIcon)
    {
        // Sets the activated state from _enabled. The locals below start at placeholder defaults
        // and are filled in only when an account is bound.
        setActivated(_enabled);

        // Параметры контента
        int contentColor = ResourceHelper.getColor(R.color.toolbar_content);
        int iconColor = 0;
        int iconSize = 0;
        float progress = 0.0f;
        String title = null;
        String description = null;
        String balance = null;
        String balance2 = null;
        String currencySymbol = null;
        boolean archived = false;
        boolean showProgress = false;

        if(account != null)
        {
            b_2 total = account.getTotal();
            accountType = account.getType();
            title = account.getTitle();
            description = account.getName();

            IQCurrency currency = account.getCurrency();
            // The amount is formatted without its symbol; the symbol is passed to MoneyView
            // separately.
            balance = IQCurrencies.formatPlain(currency, total, true);
            currencySymbol = currency.getSymbol();

            iconColor = account.getColor();
            // iconSize receives the account's icon id, which is later passed to
            // ResourceHelper.getDrawable as a drawable resource.
            iconSize = account.getIconId();
            archived = account.isArchived();

            // REGULAR accounts show a limit as a second balance, but only when the initial balance
            // is nonzero and the limit is positive. CREDIT accounts show payment progress when the
            // initial balance is nonzero. SAVINGS accounts show goal progress when the remaining
            // amount is nonzero. Any other type shows neither.
            switch(accountType)
            {
                case REGULAR:
                    // Вывод дополнительного баланса (лимит)
                    if (!Amounts.isZero(account.getInitialBalance()))
                    {
                        b_2 limit = account.getLimit();
                        if (Amounts.isPositive(limit))
                            balance2 = IQCurrencies.formatPlain(currency, limit, true);
                    }
                    break;

                case CREDIT:
                    // Вывод прогресса выплаты кредита
                    CreditAccount credit = (CreditAccount) account;
                    if (!Amounts.isZero(credit.getInitialBalance()))
                    {
                        showProgress = true;
                        progress = credit.getPaymentProgress();
                    }
                    break;

                case SAVINGS:
                    // Вывод прогресса достижения цели к сбережениям
                    CreditAccount goal = (CreditAccount) account;
                    if (!Amounts.isZero(goal.getRemaining()))
                    {
                        showProgress = true;
                        progress = goal.getGoalProgress();
                    }
                    break;
            }

            // Archived cards dim the icon color to alpha 128 and the content color to alpha 224,
            // and later lines also hide their balances and progress.
            if (archived)
            {
                iconColor = BitHelper.withAlpha(iconColor, 128);
                contentColor = BitHelper.withAlpha(contentColor, 224);
            }

            // The wallpaper is fainter for archived accounts (0.15) than for active ones (0.25).
            background.setAlpha(archived ? 0.15f : 0.25f);
        }
        else
        {
            // In the placeholder, iconSize holds the drawable resource of the add icon and the
            // text uses the theme's inactive color.
            title = H.getString(accountType == IQAccount.Type.SAVINGS ? R.string.account_add_goal : R.string.account_add_account);
            iconSize = R.drawable.ic_fab_add_32dp;
            contentColor = DM.getTheme().colorInactive;
            background.setAlpha(0.15f);
        }

        // Установка иконки типа аккаунта
        iconView.setImageDrawable(ResourceHelper.getDrawable(iconSize));
        // SRC_IN keeps the icon's shape but replaces its pixels with contentColor.
        iconView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);

        // Установка иконки завершения
        if(!_showDoneIcon) doneIconView.setVisibility(GONE);
        else
        {
            doneIconView.setVisibility(VISIBLE);
            doneIconView.setImageDrawable(IQ.getDrawables().getCheckMark());
        }

        // Установка заголовка
        titleView.setText(title);
        // A real account's title uses the list_title style; the placeholder uses list_value.
        LayoutHelper.setTextStyle(titleView, ResourceHelper.getTextStyle(account != null ? R.array.list_title : R.array.list_value));
        titleView.setTextColor(contentColor);

        // Установка вспомогательного описания
        if(TextUtils.isEmpty(description))
            descriptionView.setVisibility(GONE);
        else
        {
            descriptionView.setVisibility(VISIBLE);
            descriptionView.setText(description);
        }

        // Вывод основного баланса
        if(TextUtils.isEmpty(balance) || archived || _showDoneIcon)
        {
            // The placeholder always lands here, because its balance stays null; cards that are
            // archived or show the done badge also hide both balances.
            balanceView.setVisibility(GONE);
            altBalanceView.setVisibility(GONE);
        }
        else
        {
            balanceView.setVisibility(VISIBLE);
            balanceView.setValue(contentColor, balance, currencySymbol);

            // Вывод дополнительного баланса
            if (TextUtils.isEmpty(balance2)) altBalanceView.setVisibility(GONE);
            else
            {
                altBalanceView.setVisibility(VISIBLE);
                altBalanceView.setValue(contentColor, balance2, currencySymbol);
            }
        }

        // Вывод прогресса выплаты кредита или доститжения цели
        if(!showProgress || archived)
        {
            progressRing.setVisibility(View.GONE);
            percentView.setVisibility(GONE);
        }
        else
        {
            progressRing.setVisibility(View.VISIBLE);
            progressRing.setProgress(progress, contentColor);

            percentView.setVisibility(GONE);
            // The percentage is truncated, not rounded: for example, 0.456 becomes "45%".
            percentView.setText(Integer.toString((int)(progress*100)) + "%");
            percentView.setTextColor(contentColor);
        }

        // The pressed-state color is the icon color blended with contentColor at alpha 0x20; the
        // second background color is contentColor at alpha 0x20.
        int iconColorN = ViewUtils.blendColors(iconColor, BitHelper.withAlpha(contentColor, 0x20));
        int backgroundColorN = BitHelper.withAlpha(contentColor, 0x20);
        // The four cached fields hold the last arguments passed to setBackgroundSelector, in
        // order, so the selector is rebuilt only when one of them changes.
        if(cachedIconSizeValue  != iconColor || cachedIconColor != iconColorN
        || cachedIconSizeCopy   != iconColor || cachedIconSize != backgroundColorN)
        {
            cachedIconSizeValue = iconColor; cachedIconColor = iconColorN;
            cachedIconSizeCopy = iconColor; cachedIconSize = backgroundColorN;
            ViewUtils.setBackgroundSelector(this, iconColor, iconColorN, iconColor, backgroundColorN);
        }

        // Перерисовка вьюшки
        invalidate();
    }

    /**
     * x is compared with the icon's right edge in this card's coordinates, so callers must pass a
     * card-relative x; y is not used.
     */
    public boolean isBeyondIcon(int x, int y)
    {
        return x > iconView.getRight();
    }

    public IQAccount getAccount()
    {
        return account;
    }

    public IQAccount.Type getAccountType()
    {
        return accountType;
    }

    public IQAccounts.EditSource getEditSource()
    {
        return editSource;
    }

    public View getIconView() { return iconView; }

    public Type getType() { return viewType; }

    /**
     * All four start at 0, so a first update whose four values are all 0 does not set a background
     * selector.
     */
    private int cachedIconSizeValue = 0;
    private int cachedIconColor = 0;
    private int cachedIconSizeCopy = 0;
    private int cachedIconSize = 0;

    /**
     * The background image always fills the whole card. Compact cards then place only the icon,
     * the title and the main balance, and return early.
     */
    @Override
    protected void onLayout(boolean b, int l, int t, int r, int b1)
    {
        final int width = r - l;
        LayoutHelper.layoutView(background, 0, 0, width, b1 - t, 0);

        // Компактный режим отображения
        if(compact)
        {
            // Установка иконки типа аккаунта
            int iconLeftMargin = LayoutHelper.dp[24];
            int iconRightMargin = LayoutHelper.dp[24];
            int textRightMargin = LayoutHelper.dp[24];
            int textLeftMargin = LayoutHelper.dp[24];

            // The compact icon's vertical anchor is half the title's measured height below the
            // dp[24] top margin.
            int iconTop =  titleView.getMeasuredHeight() / 2 + iconRightMargin;
            LayoutHelper.placeView(iconView, iconLeftMargin, iconTop, 8);

            LayoutHelper.placeView(titleView,
                    iconLeftMargin + iconView.getWidth() + LayoutHelper.dp[16],
                    iconRightMargin, Gravity.NO_GRAVITY);

            // Установка баланса
            int balanceRight = iconRightMargin + titleView.getMeasuredHeight() + LayoutHelper.dp[8];
            // The compact balance goes below the title: dp[24] + title height + dp[8].
            LayoutHelper.placeView(balanceView, iconLeftMargin, balanceRight, Gravity.NO_GRAVITY);
            return;
        }
        // Обычный режим отображения

        // Измерение иконки в зависимости от наличия прогресса
        boolean hasProgress = progressRing.getVisibility() == VISIBLE;
        // This must match the value used in onMeasure. The icon's vertical anchor is half of
        // iconSize, so cards with a progress ring have a taller top section.
        int iconSize = LayoutHelper.dp[hasProgress ? ICON_LARGE_SIZE : ICON_SMALL_SIZE];
        int centerShift = LayoutHelper.dp[ICON_FRAME_SIZE];

        // The done badge and the balances are anchored to this right edge, inset by dp[16].
        int rightSide = width - LayoutHelper.dp[16];

        // Установка иконки типа аккаунта
        LayoutHelper.placeView(iconView, centerShift/2, iconSize/2, 12);

        // Установка иконки завершения
        if(doneIconView.getVisibility() == VISIBLE)
            LayoutHelper.placeView(doneIconView, rightSide, iconSize/2, 9);

        // Установка прогресса
        if(hasProgress)
        {
            // Centered on the icon by using the icon bounds that were just set, so the icon must
            // be placed first.
            LayoutHelper.placeView(progressRing,
                    (iconView.getLeft() + iconView.getRight()) / 2,
                    (iconView.getTop() + iconView.getBottom()) / 2,
                    12);

            // The percent label sits dp[2] below the ring's bottom edge, which is why the ring is
            // placed before it.
            LayoutHelper.placeView(percentView,
                    (iconView.getLeft() + iconView.getRight()) / 2,
                    progressRing.getBottom() + LayoutHelper.dp[2],
                    4);
        }

        // Установка заголовка
        int textVerticalCenter = (iconView.getTop() + iconView.getBottom()) / 2;
        // The title is centered vertically on the icon; the description is placed directly below
        // the title's bottom.
        LayoutHelper.placeView(titleView, centerShift, textVerticalCenter, 8);

        // Установка вспомогательного описания
        if(descriptionView.getVisibility() == VISIBLE)
            LayoutHelper.placeView(descriptionView, centerShift, titleView.getBottom(), Gravity.NO_GRAVITY);

        // Установка баланса
        if(balanceView.getVisibility() == VISIBLE)
        {
            // The main balance shares the title's vertical center at the right edge, and the
            // second balance goes right below it.
            LayoutHelper.placeView(balanceView, rightSide, textVerticalCenter, 9);

            // Установка дополнительного баланса
            if (altBalanceView.getVisibility() == VISIBLE)
                LayoutHelper.placeView(altBalanceView, rightSide, balanceView.getBottom(), 1);
        }
    }

    /**
     * Measures the children only in the states updateContent left them in; hidden children are
     * skipped or measured only for the space they need.
     */
    @Override
    protected void onMeasure(int w, int h)
    {
        final int width = MeasureSpec.getSize(w);

        // Расчет размеров контента

        // Измерение иконки в зависимости от наличия прогресса
        boolean hasProgress = progressRing.getVisibility() == VISIBLE;
        int iconSize = LayoutHelper.dp[hasProgress ? ICON_LARGE_SIZE : ICON_SMALL_SIZE];
        int centerShift = LayoutHelper.dp[ICON_FRAME_SIZE];
        int rightRelShift = LayoutHelper.dp[16];

        measureChild(background, w, h);

        measureChild(iconView,
                MeasureSpec.makeMeasureSpec(LayoutHelper.dp[hasProgress ? ICON_DIM_SMALL_INDEX : ICON_DIM_LARGE_INDEX], MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(LayoutHelper.dp[hasProgress ? ICON_DIM_SMALL_INDEX : ICON_DIM_LARGE_INDEX], MeasureSpec.EXACTLY));

        if(doneIconView.getVisibility() == VISIBLE)
            doneIconView.measure(
                MeasureSpec.makeMeasureSpec(LayoutHelper.dp[BADGE_DIM_INDEX], MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(LayoutHelper.dp[BADGE_DIM_INDEX], MeasureSpec.EXACTLY));

        if(hasProgress)
        {
            measureChild(progressRing, w, h);
            measureChild(percentView, w, h);
        }

        // Расчет занятой площади справа. Отталкиваюсь от нее при расчете ширины заголовка
        int balanceSizeX = 0;
        int balanceSizeY = 0;
        if(balanceView.getVisibility() == VISIBLE)
        {
            // Измерение баланса
            balanceView.measure(MeasureSpec.makeMeasureSpec(width - centerShift - rightRelShift, MeasureSpec.getMode(w)), h);

            // Измерение дополнительного баланса
            if(altBalanceView.getVisibility() == VISIBLE)
            {
                altBalanceView.measure(MeasureSpec.makeMeasureSpec(
                        Math.max(0, width - centerShift - rightRelShift), MeasureSpec.getMode(w)), h);

                // Only the second balance's height feeds the extra height below the icon; the main
                // balance's height is not counted.
                balanceSizeY = Math.max(0, altBalanceView.getMeasuredHeight());
            }

            balanceSizeX += balanceView.getMeasuredWidth();
        }

        // relSize is the width that is not available to the title. For example, a 1000px width
        // with centerShift 160, a right margin of 40 and a balance width of 200 leaves the title
        // at most 600px.
        int relSize = centerShift + rightRelShift + balanceSizeX;

        // Измерение заголовка
        if(compact) measureChild(titleView, w, h);
        else measureChild(titleView, MeasureSpec.makeMeasureSpec(width - relSize, MeasureSpec.AT_MOST), h);

        int titleSizeX = titleView.getMeasuredWidth() + relSize;

        // Измерение вспомогательного текстового поля
        final int descriptionSizeY;
        if(descriptionView.getVisibility() == VISIBLE)
        {
            measureChild(descriptionView, MeasureSpec.makeMeasureSpec(Math.max(0, width - relSize),
                    MeasureSpec.getMode(w)), h);
            descriptionSizeY = Math.max(0, descriptionView.getMeasuredHeight());

            // Исправление общей ширины сгенерированное заголовком
            titleSizeX -= titleView.getMeasuredWidth(); // Убиратю только что добавленную ширину от заголовка
            // The title's width is replaced by the wider of title and description, so a long
            // description can widen the wanted width.
            titleSizeX += Math.max(descriptionView.getMeasuredWidth(), titleView.getMeasuredWidth()); // Добавляю актуальную
        }
        else descriptionSizeY = 0;

        // Результаты текстовых полей

        int minSizeX = titleSizeX;

        int sizeX, sizeY2;

        // Расчет результирующей ширины
        int widthMode = MeasureSpec.getMode(w);
        // AT_MOST takes the larger of the content width and the offered width, UNSPECIFIED takes
        // the content width, and EXACTLY takes the offered width.
        switch (widthMode)
        {
            case MeasureSpec.AT_MOST:
                sizeX = Math.max(minSizeX, width);
                break;

            case MeasureSpec.UNSPECIFIED:
            default:
                sizeX = minSizeX;
                break;

            case MeasureSpec.EXACTLY:
                sizeX = width;
                break;
        }

        if(compact)
        {
            // Compact cards keep a 45:85 ratio; for example, an 850px width gives a height of 450
            // (integer division).
            sizeY2 = 45*sizeX/85;
        }
        else if(account == null)
        {
            // The formula is the same as in the account branch: the icon height plus the taller of
            // the second balance and the description, plus the divider.
            sizeY2 = iconSize + Math.max(balanceSizeY, descriptionSizeY) + LayoutHelper.dp[DIVIDER_INDEX];
        }
        else
        {
            int shiftY = LayoutHelper.dp[DIVIDER_INDEX];

            sizeY2 = iconSize + Math.max(balanceSizeY, descriptionSizeY) + shiftY;
        }

        // Обновление ширины и высоты вьюшки
        setMeasuredDimension(sizeX, sizeY2);
    }

    /**
     * Draws a circular track and a clockwise progress arc, and holds a check icon and a percent
     * text centered inside.
     */
    public static class ProgressRing extends ViewGroup
    {
        private Paint trackPaint;
        private Paint progressPaint;

        private TextView percentText;
        private ImageView checkIcon;

        private RectF arcBounds;

        private int progressDegrees;
        private String progressText;

        public ProgressRing(Context ctx)
        {
            super(ctx);
            // A ViewGroup skips onDraw by default; this makes the arcs get drawn.
            setWillNotDraw(false);

            trackPaint = new Paint();
            trackPaint.setAntiAlias(true);
            trackPaint.setStyle(Paint.Style.STROKE);
            trackPaint.setStrokeWidth(LayoutHelper.dp[STROKE_WIDTH_INDEX]);

            progressPaint = new Paint();
            progressPaint.setAntiAlias(true);
            progressPaint.setStyle(Paint.Style.STROKE);
            progressPaint.setStrokeWidth(LayoutHelper.dp[STROKE_WIDTH_INDEX]);
            // A round cap gives the progress arc rounded ends.
            progressPaint.setStrokeCap(Paint.Cap.ROUND);

            arcBounds = new RectF();

            checkIcon = new ImageView(ctx);
            checkIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            checkIcon.setImageDrawable(ResourceHelper.getDrawable(R.drawable.ic_done));
            addView(checkIcon, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            percentText = new AppCompatTextView(getContext());
            LayoutHelper.setupTextView(percentText, Gravity.CENTER, DM.Font.SPINNER_LIST_PROGRESS, ResourceHelper.getTextStyle(R.array.list_title));
            percentText.setSingleLine(true);
            percentText.setEllipsize(TextUtils.TruncateAt.END);
            addView(percentText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        /**
         * Set the object's progress.
         */
        public void setProgress(float progress, int cachedBgColorId)
        {
            // Applies color to the progress and track.
            progressDegrees = (int) (360 * progress);

            // Available: low < 90, medium < 270, high < 360, complete = 360
            int idx = progressDegrees < 90
                  ? R.color.progress_low
                  : progressDegrees < 270
                  ? R.color.progress_medium
                  : progressDegrees < 360 ? R.color.progress_high : R.color.progress;

            // A nonzero color argument is used directly. At 0, a color band is chosen from the
            // degrees: for example, 0.5 gives 180 degrees and the medium color. Degrees are
            // truncated, so 0.999 gives 359 and the high color; only exactly 360 counts as
            // complete, and a value such as 1.2 (432 degrees) gets R.color.progress.
            int cachedContentColorId = cachedBgColorId != 0 ? cachedBgColorId : ResourceHelper.getColor(idx);

            progressText = Integer.toString((int)(progress*100));
            progressPaint.setColor(cachedContentColorId);
            percentText.setText(progressText);
            percentText.setTextColor(cachedContentColorId);

            // The check icon and the track use progress_invert when the caller gives a color, and
            // progress otherwise.
            checkIcon.setColorFilter(cachedBgColorId != 0
                    ? ResourceHelper.getColor(R.color.progress_invert)
                    : ResourceHelper.getColor(R.color.progress), PorterDuff.Mode.SRC_IN);

            trackPaint.setColor(ResourceHelper.getColor(cachedBgColorId != 0 ? R.color.progress_invert
                    : R.color.progress));

            // The percent text is shown until the ring is complete, and then the check icon is
            // shown instead.
            percentText.setVisibility(isComplete() ? View.INVISIBLE : View.VISIBLE);
            checkIcon.setVisibility(isComplete() ? View.VISIBLE : View.INVISIBLE);

            // Redraw the object.
            this.invalidate();
            // requestLayout is also called, because the child visibilities and text change.
            this.requestLayout();
        }

        /**
         * True only at exactly 360 degrees; larger values are not complete.
         */
        boolean isComplete()
        {
            return progressDegrees == 360;
        }

        /**
         * The track is a full 360-degree sweep. The progress arc starts at -90 (12 o'clock) and
         * sweeps clockwise; it is skipped when complete, so only the track remains behind the
         * check icon.
         */
        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);

            // Draw the track around in a circle.
            canvas.drawArc(arcBounds, 360, 360, false, trackPaint);

            // Draw the progress if complete is false.
            if (!isComplete())
                canvas.drawArc(arcBounds, -90, progressDegrees, false, progressPaint);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            checkIcon.setVisibility(View.INVISIBLE);
            percentText.setVisibility(View.INVISIBLE);

            // Both children are centered on the ring.
            LayoutHelper.placeView(checkIcon, (r-l)/2, (b-t)/2, 12);
            LayoutHelper.placeView(percentText, (r-l)/2, (b-t)/2, 12);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // In order to make sure we fit both in portrait and landscape mode, we
            // constrain by the minimum value of the specified width and height.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // The check icon is measured at exactly half the smaller side: for example, 100x80
            // gives 40x40.
            int minEither = Math.min(width, height);

            checkIcon.measure(
                MeasureSpec.makeMeasureSpec(minEither/2, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(minEither/2, MeasureSpec.EXACTLY));

            // The percent text gets the ring's own specs rather than the smaller check-icon size.
            percentText.measure(widthMeasureSpec, heightMeasureSpec);

            // The ring reports the spec sizes in every mode, so its size comes from its layout
            // params.
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            super.onSizeChanged(w, h, oldw, oldh);

            // Recompute arc bounds.
            int relativeStrokeX = LayoutHelper.dp[STROKE_WIDTH_INDEX] / 2;

            // The bounds are inset by half the stroke width on every side, so the stroke stays
            // inside the view instead of being clipped at the edges.
            arcBounds.set(
                relativeStrokeX,
                relativeStrokeX,
                getWidth()  - relativeStrokeX,
                getHeight() - relativeStrokeX);
        }
    }

    /**
     * Set by bind and read back through getType; nothing in this class branches on it.
     */
    public enum Type
    {
        SIMPLE,
        DRAGGABLE
    }
}
