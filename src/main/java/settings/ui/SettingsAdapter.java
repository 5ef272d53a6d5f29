/*
 * Supplies the rows of the settings screen to an AnimatedAdapter and wires each row's tap to an
 * action. It uses four numeric view types: 1 is the app header, 2 a divider, 3 the premium button
 * and 4 a settings row that carries a SettingsRow value. computeTargetPosition lists the entries
 * in screen order, and onCreateViewHolder builds the view for each type. bindItem fills that view
 * and attaches a debounced click listener. For a type-4 row, the SettingsRow stored with the entry
 * chooses both the icon and label and the action: starting an activity, showing a dialog, opening
 * a share chooser or composing an email.
 */
package settings.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.account.AppSettings;
import app.dialogs.OptionsDialog;
import app.ui.AnimatedAdapter;
import app.ui.AppUtils;
import app.ui.LayoutHelper;

import org.bravidor.moneyiq.ActivitySettingsAbout;
import org.bravidor.moneyiq.ActivitySettingsData;
import org.bravidor.moneyiq.ActivitySettingsGeneral;
import org.bravidor.moneyiq.R;

public class SettingsAdapter extends AnimatedAdapter
{
    /**
     * Identifies what a type-4 row shows and does. The value is stored as the entry's data and
     * read back with getItemData in bindItem. computeTargetPosition places only SETTINGS, DATA and
     * ABOUT in the list.
     */
    private enum SettingsRow
    {
        PROFILE,
        SETTINGS,
        DATA,
        RATE,
        SHARE,
        SUPPORT,
        ABOUT
    }

    /**
     * Passed to the header as its highlight state each time the header is bound.
     */
    private boolean dirty;

    /**
     * Opens a chooser for an ACTION_SENDTO mailto intent. The subject and body are URI-encoded so
     * that spaces, ampersands or line breaks in them cannot split the query; for example "a&b"
     * becomes "a%26b". createChooser makes the system ask which mail app to use, and
     * startActivitySafely is given the wrapped intent.
     */
    public static void sendSupportEmail(final Context context, final String subject, final String body)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@app.example" + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)));
        intent = Intent.createChooser(intent, AppUtils.getStringOrNull(R.string.prefs_about_support));
        AppUtils.startActivitySafely(context, intent);
    }

    @Override
    protected boolean onBindItem(final RecyclerView.ViewHolder holder, final int position)
    {
        // The cast holds because onCreateViewHolder only ever returns ItemViewHolder.
        return bindItem((ItemViewHolder) holder, position);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        View view = null;
        // The type numbers handled here must stay in step with bindItem and
        // SettingsItemDecoration, which branch on the same values.
        switch (viewType)
        {
            case 1: {
                AppHeaderView headerView = new AppHeaderView(parent.getContext());
                headerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                view = headerView;
                break;
            }
            case 2: {
                view = new View(parent.getContext());
                final RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, LayoutHelper.dpToPx[1]);
                lp.setMargins(LayoutHelper.dpToPx[16], LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[16], LayoutHelper.dpToPx[8]);
                view.setLayoutParams(lp);
                break;
            }
            case 3: {
                final PremiumItemView premiumButton = new PremiumItemView(parent.getContext());
                premiumButton.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                view = premiumButton;
                break;
            }
            case 4: {
                final SettingsItemView settingsItem = new SettingsItemView(parent.getContext());
                settingsItem.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                view = settingsItem;
                break;
            }
        }
        return new ItemViewHolder(view);
    }

    public void refresh()
    {
        resetAndCount();
    }

    /**
     * A false argument leaves the flag unchanged; only true clears it.
     */
    public void consumeDirty(final boolean dirty)
    {
        if (dirty)
        {
            this.dirty = false;
        }
    }

    protected boolean bindItem(final ItemViewHolder holder, final int position)
    {
        // Every branch, and any unmatched type, returns true.
        switch (getItemViewType(position))
        {
            case 1: {
                ((AppHeaderView) holder.itemView).setHighlighted(dirty);
                holder.itemView.setOnClickListener(new LayoutHelper.DebouncedClickListener()
                {
                    @Override
                    public void onDebouncedClick(final View v)
                    {
                    }
                });
                return true;
            }
            case 2: {
                // The color is set on every bind, so a recycled divider always gets the current
                // palette color.
                holder.itemView.setBackgroundColor(AppSettings.Palette.primaryFaint);
                return true;
            }
            case 3: {
                final PremiumItemView item = (PremiumItemView) holder.itemView;
                item.setContent(R.drawable.nav_premium, AppUtils.getStringOrNull(R.string.prefs_premium));
                item.setOnClickListener(new LayoutHelper.DebouncedClickListener()
                {
                    @Override
                    public void onDebouncedClick(final View v)
                    {
                    }
                });
                return true;
            }
            case 4: {
                final SettingsItemView item = (SettingsItemView) holder.itemView;
                // The row comes from the data given to Entry(4, SettingsRow.X) in
                // computeTargetPosition.
                final SettingsRow row = (SettingsRow) getItemData(position);
                // Every SettingsRow constant assigns both ids below, so neither id is still 0 when
                // bind is called.
                int iconId = 0;
                int textId = 0;
                switch (row)
                {
                    case PROFILE: {
                        iconId = R.drawable.nav_profile;
                        textId = R.string.prefs_profile;
                        break;
                    }
                    case SETTINGS: {
                        iconId = R.drawable.nav_settings;
                        textId = R.string.prefs_settings;
                        break;
                    }
                    case DATA: {
                        iconId = R.drawable.nav_data;
                        textId = R.string.prefs_data;
                        break;
                    }
                    case RATE: {
                        iconId = R.drawable.nav_rate;
                        textId = R.string.prefs_about_rate_us;
                        break;
                    }
                    case SHARE: {
                        iconId = R.drawable.nav_share;
                        textId = R.string.prefs_about_share_app;
                        break;
                    }
                    case SUPPORT: {
                        iconId = R.drawable.nav_support;
                        textId = R.string.prefs_about_support;
                        break;
                    }
                    case ABOUT: {
                        iconId = R.drawable.nav_about;
                        textId = R.string.prefs_about;
                        break;
                    }
                }
                // bind stores the row as the view's type, which callers can read back through
                // getType.
                item.bind(row, null, iconId, AppUtils.getStringOrNull(textId));
                item.setOnClickListener(new LayoutHelper.DebouncedClickListener()
                {
                    @Override
                    public void onDebouncedClick(final View v)
                    {
                        // Only cases that set intent reach startActivitySafely at the end. RATE
                        // and SUPPORT carry out their action inline and leave intent null. PROFILE
                        // has no case, so tapping it does nothing.
                        Intent intent = null;
                        switch (row)
                        {
                            case SETTINGS: {
                                intent = new Intent(item.getContext(), ActivitySettingsGeneral.class);
                                break;
                            }
                            case DATA: {
                                intent = new Intent(item.getContext(), ActivitySettingsData.class);
                                break;
                            }
                            case RATE: {
                                AppUtils.showDialogFragment(item.getContext(), new OptionsDialog(), null);
                                break;
                            }
                            case SHARE: {
                                // The shared text is the app name, a line break and then the store
                                // listing URL built from the package name. The chooser lets the
                                // user pick the target app.
                                final String url = "https://play.google.com/store/apps/details?id=" + AppUtils.getAppPackageName();
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_TITLE, AppUtils.getStringOrNull(R.string.app_name));
                                intent.putExtra(Intent.EXTRA_SUBJECT, AppUtils.getStringOrNull(R.string.app_name));
                                intent.putExtra(Intent.EXTRA_TEXT, AppUtils.getStringOrNull(R.string.app_name) + "\n" + url);
                                intent.setType("text/plain");
                                intent = Intent.createChooser(intent, AppUtils.getStringOrNull(R.string.prefs_about_share_app));
                                break;
                            }
                            case SUPPORT: {
                                // The support email uses the app title as its subject and an empty
                                // body.
                                sendSupportEmail(item.getContext(), AppSettings.getAppTitle(), "");
                                break;
                            }
                            case ABOUT: {
                                intent = new Intent(item.getContext(), ActivitySettingsAbout.class);
                                break;
                            }
                        }
                        if (intent != null)
                        {
                            AppUtils.startActivitySafely(item.getContext(), intent);
                        }
                    }
                });
                return true;
            }
        }
        return true;
    }

    @Override
    protected int computeTargetPosition(final ItemList list)
    {
        // The order of the addItemEntry calls is the order on screen: the header, a divider, then
        // the Settings, Data and About rows.
        list.addItemEntry(new ItemList.Entry(1));
        list.addItemEntry(new ItemList.Entry(2));
        list.addItemEntry(new ItemList.Entry(4, SettingsRow.SETTINGS));
        list.addItemEntry(new ItemList.Entry(4, SettingsRow.DATA));
        list.addItemEntry(new ItemList.Entry(4, SettingsRow.ABOUT));
        return -1;
    }
}
