/*
 * Shows premium features as rows in a RecyclerView, with a separator image between each pair of
 * features. setPages rebuilds the rows from an array of Page values and stores each row as one
 * packed int holding its view type, page ordinal and id. getItemViewType and getPage unpack those
 * fields again. RecyclerView then calls onCreateViewHolder, which builds a separator ImageView for
 * type 1 or a PremiumFeatureView for type 2. It also calls onBindViewHolder, which fills feature
 * rows with an icon, title and text chosen by page.
 */
package org.bravidor.moneyiq.views.transaction.accounts;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.data.IQ;
import org.bravidor.moneyiq.helpers.LayoutHelper;
import org.bravidor.moneyiq.helpers.ResourceHelper;
import org.bravidor.moneyiq.helpers.Strings;
import org.bravidor.moneyiq.views.PremiumFeatureView;

public class PremiumFeatureAdapter extends RecyclerView.Adapter {
    public enum Page {
        SALE,
        CATEGORIES,
        ACCOUNTS,
        BUDGET_PERIODS,
        SYNC,
        SECURITY,
        TAGS,
        EXPORT
    }

    /**
     * Applied only to the id part when packing a row, so the id cannot spill into the type and
     * page fields above it.
     */
    private final static int MASK = 0x3ff7ff;

    /**
     * One packed int per row, in display order; its size is the item count.
     */
    private ArrayList<Integer> encoded = new ArrayList<>();
    private ArrayList<Object> items = new ArrayList<>();

    // Packs the view type (bits 22-26) and page ordinal (bits 27-31) together with the item id
    private int encode(int type, int page, long id) {
        // Example: encode(2, 4, 2) = 0x800000 | 0x20000000 | 2 = 0x20800002, which getItemViewType
        // reads back as 2 and getPage as 4 (SYNC). Type and page must each stay below 32 to fit
        // their five bits.
        return (type << 22) | (page << 27) | ((int)id & MASK);
    }

    private int insertItem(int type, int page, Object o, int i) {
        items.add(i, o);
        // The id is the row count before the insert, so rows added through addItem get an id equal
        // to their position.
        encoded.add(i, encode(type, page, encoded.size()));
        return i;
    }

    private int addItem(int type, int page, Object o) {
        return insertItem(type, page, o, encoded.size());
    }

    @Override
    public int getItemCount() {
        return encoded == null ? 0 : encoded.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions out of range give -1; in range, the type field is shifted down and masked to
        // five bits, so the sign bit set by a high page ordinal never leaks in.
        return (position < 0 || position >= encoded.size()) ? -1 : (encoded.get(position) >> 22) & 0x1f;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFeature((FeatureViewHolder) holder, position);
    }

    public void bindFeature(FeatureViewHolder holder, int position) {
        int type = getItemViewType(position);
        // Only type 2 rows get content; separator rows keep what buildViewHolder gave them.
        switch (type) {
            case 2:
                PremiumFeatureView pfv = (PremiumFeatureView) holder.itemView;
                int feature = getPage(position);
                // Needs a valid position, since getPage returns -1 otherwise and indexing values()
                // with it would throw.
                Page page = Page.values()[feature];
                int iconId = 0;
                String title = "";
                String text = "";
                int saleCount = 0;
                switch (page) {
                    case SALE:
                        saleCount = IQ.getPremium().getSaleValue();
                        title = Strings.get(R.string.prefs_premium_feature_sale);
                        // A sale value such as 30 is formatted into the counted template; zero
                        // falls back to the plain sale text.
                        text = saleCount != 0 ? String.format(Strings.get(R.string.prefs_premium_sale_n), saleCount) : Strings.get(R.string.prefs_premium_sale);
                        iconId = R.drawable.premium_sale;
                        break;
                    case CATEGORIES:
                        iconId = R.drawable.premium_categories;
                        title = Strings.get(R.string.prefs_premium_feature_categories_title);
                        text = Strings.get(R.string.premium_feature_categories);
                        break;
                    case ACCOUNTS:
                        iconId = R.drawable.premium_accounts;
                        title = Strings.get(R.string.prefs_premium_feature_accounts_title);
                        text = Strings.get(R.string.premium_feature_accounts);
                        break;
                    case EXPORT:
                        iconId = R.drawable.premium_export;
                        title = Strings.get(R.string.prefs_premium_feature_export);
                        text = Strings.get(R.string.prefs_premium_feature_export_desc);
                        break;
                    case BUDGET_PERIODS:
                        iconId = R.drawable.premium_budget;
                        title = Strings.get(R.string.prefs_premium_feature_budget);
                        text = Strings.get(R.string.premium_feature_budget);
                        break;
                    case SYNC:
                        iconId = R.drawable.premium_sync;
                        title = Strings.get(R.string.prefs_premium_feature_sync);
                        text = Strings.get(R.string.premium_feature_sync);
                        break;
                    case SECURITY:
                        iconId = R.drawable.premium_passcode;
                        title = Strings.get(R.string.prefs_premium_feature_security);
                        text = Strings.get(R.string.prefs_premium_feature_security_desc);
                        break;
                    case TAGS:
                        iconId = R.drawable.premium_tags;
                        title = Strings.get(R.string.tag_management);
                        text = Strings.get(R.string.premium_feature_tags);
                        break;
                }
                pfv.setContent(iconId, title, text);
                break;
        }
    }

    public void setPages(Page[] pages) {
        // Both lists are cleared together so positions in them stay aligned.
        encoded.clear();
        items.clear();

        // Separators go only between pages, so n pages give 2n - 1 rows and an empty array gives
        // none; [SALE, SYNC] gives feature, separator, feature at positions 0, 1, 2.
        for (int i = 0; i < pages.length; i++) {
            final Page page = pages[i];
            // separator between consecutive pages
            if (i > 0) {
                addItem(1, 0, null);
            }
            addItem(2, page.ordinal(), null);
        }

        // The whole list was replaced, so every row is invalidated at once.
        PremiumFeatureAdapter.this.notifyDataSetChanged();
    }

    public FeatureViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        switch (viewType) {
            case 1:
                ImageView image = new ImageView(parent.getContext());
                v = image;
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                image.setImageDrawable(ResourceHelper.getDrawable(R.drawable.list_separator));
                image.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                // The left padding adds sizes[128] to the sizes[0] used on the right, so the line
                // is indented on the left.
                image.setPadding(LayoutHelper.sizes[128] + LayoutHelper.sizes[0], 0, LayoutHelper.sizes[0], 0);
                break;

            case 2:
                PremiumFeatureView view = new PremiumFeatureView(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                v = view;
                break;
        }
        return new FeatureViewHolder(v);
    }

    public int getPage(int i) {
        // Same bounds rule as getItemViewType; the top five bits give the Page ordinal.
        return (i < 0 || i >= encoded.size()) ? -1 : (encoded.get(i) >> 27) & 0x1f;
    }

    /**
     * Holds no state of its own; everything shown lives in itemView.
     */
    class FeatureViewHolder extends RecyclerView.ViewHolder {
        public FeatureViewHolder(View itemView) {
            super(itemView);
        }
    }
}
