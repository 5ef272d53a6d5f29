/*
 * Builds a navigation-drawer header: a full-size background view sits behind a vertical container
 * with two rows. The first row holds the avatar, a sync status text and a cloud icon; the second
 * holds the name and email column and a drop-down arrow. updateUser fills both rows from the
 * current Firebase user, then calls updateSyncStatus and setColor. Taps on the status text or
 * cloud icon set syncRequested, and updateSyncStatus reads that flag and clears it. Taps on the
 * avatar, the sync controls and the second row are forwarded to the listener given to setListener.
 * The header's height is the container's measured height, and the background is stretched to match
 * it.
 */
package org.bravidor.moneyiq.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;

import bc.CloudSync;
import bc.CurrencyUtils;
import bc.Theme;
import bc.Theme.ThemeTextStyle;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;

import fc.DateFormatter;
import fc.Device;
import fc.DimenHelper;
import fc.Drawing;
import fc.IconUtils;
import fc.Strings;

import hc.Auth;

import java.util.ArrayList;
import java.util.List;

import k2.c_2;

import org.bravidor.moneyiq.ActivityMoneyIQ;
import org.bravidor.moneyiq.R;

public class NavigationHeaderUser extends ViewGroup {

	/**
	 * Callbacks for the three tappable areas: the avatar, the status text or cloud icon (both call
	 * onSyncClick), and the whole active-user row.
	 */
	public interface NavigationListener {
		void onProfileClick();
		void onAccountsClick();
		void onSyncClick();
	}

	/**
	 * Added as the first child, so it is drawn beneath the container; its drawable is replaced
	 * only by setColor.
	 */
	private View backgroundView;
	private LinearLayout container;
	private ya.a_2 avatarView;
	private TextView nameView;
	private TextView emailView;
	private TextView statusView;
	private ImageView cloudIcon;
	private ImageView dropDownIcon;
	private NavigationListener listener;
	/**
	 * Last color applied by setColor; it starts at 0, so a first setColor(0) returns early and
	 * leaves the background without a drawable.
	 */
	private int color;
	/**
	 * Set by either sync control just before updateSyncStatus runs; that call forces the progress
	 * text and ic_cloud_1, then resets the flag.
	 */
	private boolean syncRequested;

	public NavigationHeaderUser(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NavigationHeaderUser(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		buildLayout(context);
	}

	private void buildLayout(Context ctx) {
		// Background of the header
		addView(backgroundView = new View(ctx), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Container holds the user info row and the active user row.
		container = new LinearLayout(ctx);
		container.setOrientation(LinearLayout.VERTICAL);
		// The top padding is the status bar height plus dp[6], which keeps both rows below the
		// status bar area.
		container.setPadding(0, Device.getStatusBarHeight() + DimenHelper.dp[6], 0, DimenHelper.dp[8]);
		addView(container, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// User info
		LinearLayout userInfo = new LinearLayout(ctx);
		userInfo.setOrientation(LinearLayout.HORIZONTAL);
		userInfo.setGravity(Gravity.CENTER_VERTICAL);
		userInfo.setPadding(DimenHelper.dp[16], DimenHelper.dp[6], DimenHelper.dp[16], DimenHelper.dp[6]);
		// Even an empty listener makes the row clickable, so taps on its padding are consumed here
		// and go no further.
		userInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		avatarView = new ya.a_2(ctx);
		LinearLayout.LayoutParams profileParams = new LinearLayout.LayoutParams(DimenHelper.dp[36], DimenHelper.dp[36]);
		profileParams.weight = 0f;
		profileParams.gravity = Gravity.CENTER_VERTICAL | (Strings.isRtl() ? Gravity.RIGHT : Gravity.LEFT);
		avatarView.setBorderOverlay(true);
		avatarView.setBorderColor(0x20_00_00_00);
		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onProfileClick();
			}
		});
		userInfo.addView(avatarView, profileParams);

		statusView = new AppCompatTextView(ctx);
		// The status text is aligned to the end side, right in LTR and left in RTL, opposite the
		// avatar.
		DimenHelper.setTextStyle(statusView, Gravity.CENTER_VERTICAL | (Strings.isRtl() ? Gravity.LEFT : Gravity.RIGHT), ThemeTextStyle.LIST_COMMENT_SMALL, IconUtils.getColors(R.array.toolbar_title));
		statusView.setMaxLines(1);
		statusView.setEllipsize(TextUtils.TruncateAt.END);
		statusView.setPadding(DimenHelper.dp[12], 0, DimenHelper.dp[12], 0);
		statusView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag must be set before updateSyncStatus so this very update shows the
				// progress text; updateSyncStatus clears it again.
				syncRequested = true;
				CloudSync.requestSync(true);
				updateSyncStatus();
				listener.onSyncClick();
			}
		});
		// Width 0 with weight 1 gives the status text all the row space left between the fixed
		// 36dp avatar and the 24dp cloud icon.
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, DimenHelper.dp[24]);
		textParams.weight = 1;
		textParams.gravity = Gravity.TOP | (Strings.isRtl() ? Gravity.LEFT : Gravity.RIGHT);
		userInfo.addView(statusView, textParams);

		cloudIcon = new AppCompatImageView(ctx);
		cloudIcon.setScaleType(ImageView.ScaleType.CENTER);
		cloudIcon.setImageDrawable(IconUtils.getDrawable(R.drawable.ic_cloud_2));
		cloudIcon.setColorFilter(IconUtils.getColor(R.color.toolbar_content), PorterDuff.Mode.SRC_IN);
		cloudIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same sequence as a tap on the status text.
				syncRequested = true;
				CloudSync.requestSync(true);
				updateSyncStatus();
				listener.onSyncClick();
			}
		});
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(DimenHelper.dp[24], DimenHelper.dp[24]);
		imageParams.weight = 0;
		imageParams.gravity = Gravity.TOP | (Strings.isRtl() ? Gravity.LEFT : Gravity.RIGHT);
		userInfo.addView(cloudIcon, imageParams);

		container.addView(userInfo);

		// Active user
		LinearLayout selectedUser = new LinearLayout(ctx);
		selectedUser.setOrientation(LinearLayout.HORIZONTAL);
		selectedUser.setGravity(Gravity.CENTER_VERTICAL);
		selectedUser.setPadding(DimenHelper.dp[16], DimenHelper.dp[6], DimenHelper.dp[16], DimenHelper.dp[6]);
		selectedUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onAccountsClick();
			}
		});
		Drawing.setSelectableBackground(selectedUser, 0, Theme.get().selectionColor, Theme.get().selectionColor, Theme.get().selectionColor);

		LinearLayout textView = new LinearLayout(ctx);
		textView.setOrientation(LinearLayout.VERTICAL);
		nameView = new AppCompatTextView(ctx);
		DimenHelper.setTextStyle(nameView, Gravity.TOP | (Strings.isRtl() ? Gravity.RIGHT : Gravity.LEFT), ThemeTextStyle.LIST_HEADER_CAPS, IconUtils.getColors(R.array.toolbar_title));
		nameView.setMaxLines(1);
		nameView.setEllipsize(TextUtils.TruncateAt.END);
		textView.addView(nameView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		emailView = new AppCompatTextView(ctx);
		DimenHelper.setTextStyle(emailView, Gravity.TOP | (Strings.isRtl() ? Gravity.RIGHT : Gravity.LEFT), ThemeTextStyle.NAV_LIST_DESC, IconUtils.getColors(R.array.toolbar_title));
		emailView.setMaxLines(1);
		emailView.setEllipsize(TextUtils.TruncateAt.END);
		textView.addView(emailView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the name and email column take all of the width except the 24dp drop-down
		// icon.
		LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		selectedUser.addView(textView, textViewParams);

		dropDownIcon = new AppCompatImageView(ctx);
		dropDownIcon.setScaleType(ImageView.ScaleType.CENTER);
		dropDownIcon.setImageDrawable(IconUtils.getDrawable(R.drawable.ic_drop_down));
		dropDownIcon.setColorFilter(IconUtils.getColor(R.color.toolbar_content), PorterDuff.Mode.SRC_IN);
		selectedUser.addView(dropDownIcon, new LinearLayout.LayoutParams(DimenHelper.dp[24], ViewGroup.LayoutParams.MATCH_PARENT, 0));
		container.addView(selectedUser);
	}

	/**
	 * The early return skips rebuilding the pattern bitmap and layer drawable when the color has
	 * not changed.
	 */
	private void setColor(int color) {
		if (this.color == color) {
			return;
		}
		this.color = color;

		// More complex result is achieved with combination of background color and pattern
		final BitmapDrawable pattern = new BitmapDrawable(Strings.getResources(), IconUtils.getBitmap(R.drawable.cat_dialog_background));
		// The pattern tiles horizontally; vertically it is clamped, so its edge pixels are
		// stretched rather than repeated.
		pattern.setTileModeX(Shader.TileMode.REPEAT);
		pattern.setTileModeY(Shader.TileMode.CLAMP);
		// SRC_IN replaces the pattern's pixels with the filter color wherever the pattern is
		// opaque, so only its shape is kept; this layer is drawn over the flat color.
		pattern.setColorFilter(0x0A_00_00_00, PorterDuff.Mode.SRC_IN);

		Drawing.setBackground(backgroundView, new LayerDrawable(new Drawable[]{new ColorDrawable(color), pattern}));
	}

	/**
	 * Shows the last sync time, or a progress text, and picks one of three cloud icons; when
	 * CloudSync is unavailable the text is cleared and ic_cloud_0 is kept.
	 */
	public void updateSyncStatus() {
		int iconNum = R.drawable.ic_cloud_0;
		String dateString = null;
		if (CloudSync.isAvailable()) {
			final long ts = CloudSync.getStatus().getLastSyncTime();
			// The last change time; a sync counts as up to date only if the last sync time is not
			// earlier than this.
			final long timeout = CloudSync.getStatus().getLastChangeTime();
			if (ts != 0L) {
				final long timestamp = ts;
				final DateFormatter.Period dt = DateFormatter.getPeriod(timestamp);
				// LONG_AGO shows only the long date, YESTERDAY or TODAY shows the day with a short
				// time, and any other period shows the day with the long date.
				if (dt == DateFormatter.Period.LONG_AGO) {
					dateString = DateFormatter.formatDate(timestamp, DateFormatter.Style.LONG);
				} else if (dt == DateFormatter.Period.YESTERDAY || dt == DateFormatter.Period.TODAY) {
					dateString = Strings.formatString(R.string.transaction_date, CurrencyUtils.formatDay(ts), DateFormatter.formatTime(ts, DateFormatter.Style.SHORT));
				} else {
					dateString = Strings.formatString(R.string.transaction_date, CurrencyUtils.formatDay(ts), DateFormatter.formatDate(ts, DateFormatter.Style.LONG));
				}
			}
			// The expression is (enabled and syncRequested) or empty date. For example, if ts is
			// 0, dateString stays null, so the progress text is shown even when sync is disabled.
			statusView.setText(CloudSync.isEnabled() && syncRequested || TextUtils.isEmpty(dateString) ? Strings.getString(R.string.registration_sync_data_progress) : dateString);
			// Disabled gives ic_cloud_0; enabled gives ic_cloud_2 only if a sync happened, ts is
			// not before the last change and no sync was requested, and otherwise ic_cloud_1.
			// Example: ts 100 with last change 120 gives ic_cloud_1.
			iconNum = CloudSync.isEnabled() ? (ts != 0L && ts >= timeout && !syncRequested ? R.drawable.ic_cloud_2 : R.drawable.ic_cloud_1) : R.drawable.ic_cloud_0;
		} else {
			statusView.setText("");
		}
		// Cleared on every call, including when CloudSync is unavailable, so a request affects one
		// update only.
		syncRequested = false;
		cloudIcon.setImageDrawable(IconUtils.getDrawable(iconNum));
	}

	public void setDropDownExpanded(boolean isExpanded, boolean animated) {
		// -180 turns the arrow upside down; the animated path rotates over 200 ms.
		float rotation = isExpanded ? -180 : 0;
		if (animated) {
			ViewCompat.animate(dropDownIcon).rotation(rotation).setDuration(200).start();
		} else {
			dropDownIcon.setRotation(rotation);
		}
	}

	public void updateUser() {
		final FirebaseUser user = Auth.getCurrentUser();

		Uri avatarUri = null;
		if (user != null && !user.isAnonymous()) {
			// The first non-null provider sets avatarUri even if its photo is null; while
			// avatarUri is still null any later provider replaces it, and a "google.com" provider
			// with a photo always does. Example: a password provider with photo X, then google.com
			// with no photo, keeps X.
			List<UserInfo> providers = new ArrayList<>(user.getProviderData());
			for (UserInfo userInfo : providers) {
				if (userInfo != null && (avatarUri == null ||
						TextUtils.equals(userInfo.getProviderId(), "google.com") && userInfo.getPhotoUrl() != null)) {
					avatarUri = userInfo.getPhotoUrl();
				}
			}
			// If no provider gave a photo, the user's own photo URL is used as the fallback.
			if (avatarUri == null) {
				avatarUri = user.getPhotoUrl();
			}
		}

		if (user != null && !user.isAnonymous()) {
			dropDownIcon.setVisibility(View.VISIBLE);
			// With name or email missing, one line is shown: the display name if present,
			// otherwise the email, otherwise the app name.
			if (TextUtils.isEmpty(user.getEmail()) || TextUtils.isEmpty(user.getDisplayName())) {
				emailView.setVisibility(View.GONE);
				final String name = user.getDisplayName();
				final String email = TextUtils.isEmpty(name) ? user.getEmail() : name;
				nameView.setVisibility(View.VISIBLE);
				nameView.setText(TextUtils.isEmpty(email) ? Strings.getString(R.string.app_name) : email);
			} else {
				nameView.setVisibility(View.VISIBLE);
				nameView.setText(user.getDisplayName());
				emailView.setVisibility(View.VISIBLE);
				emailView.setText(user.getEmail());
			}
		} else {
			// INVISIBLE keeps the arrow's 24dp slot, so the name column width is the same as for a
			// signed-in user.
			dropDownIcon.setVisibility(View.INVISIBLE);
			nameView.setVisibility(View.VISIBLE);
			nameView.setText(Strings.getString(R.string.prefs_profile_sign_in).toUpperCase());
			emailView.setVisibility(View.VISIBLE);
			emailView.setText(Strings.getString(R.string.prefs_profile_sign_in_desc));
		}

		// With a URI, it is passed through the c_2 call chain with avatarView; otherwise the
		// bundled anonymous drawable is shown with border width dp[0].
		if (avatarUri != null) {
			c_2.r(getContext()).p(avatarUri).g(avatarView);
		} else {
			avatarView.setImageDrawable(IconUtils.getDrawable(R.drawable.anon_user_48dp));
			avatarView.setBorderWidth(DimenHelper.dp[0]);
		}

		updateSyncStatus();
		// Runs on each updateUser call; it changes nothing if the theme color equals the last one
		// applied.
		setColor(ActivityMoneyIQ.getThemeColor());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l, h = b - t;

		// In RTL both children get the right edge w and flag 1; in LTR they get 0 and flag 0.
		if (Strings.isRtl()) {
			DimenHelper.layoutView(container, w, 0, 1);
			DimenHelper.layoutViewSized(backgroundView, w, 0, w, h, 1);
		} else {
			DimenHelper.layoutView(container, 0, 0, 0);
			DimenHelper.layoutViewSized(backgroundView, 0, 0, w, h, 0);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		// The container is measured first because its height sets both the background's exact
		// height and the header's own height.
		measureChild(container, widthMeasureSpec, heightMeasureSpec);

		measureChild(backgroundView, w, MeasureSpec.makeMeasureSpec(container.getMeasuredHeight(), MeasureSpec.EXACTLY));

		// The requested height size is ignored; the header is always exactly as tall as its
		// content.
		setMeasuredDimension(w, container.getMeasuredHeight());
	}

	/**
	 * The listener is stored as given and used by the click handlers on the avatar, the sync
	 * controls and the active-user row.
	 */
	public void setListener(NavigationListener listener) {
		this.listener = listener;
	}
}
