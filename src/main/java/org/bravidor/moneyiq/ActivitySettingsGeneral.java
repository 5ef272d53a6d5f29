/*
 * Standalone settings screen whose SettingsFragment is also used by the About and Data activities.
 * The fragment reads its page from arguments and picks a matching toolbar type. It fills the
 * content layout and subscribes to TypefaceManager between onViewCreated and onDestroyView. A
 * SETTINGS_FRAGMENT event pushes the theme page in place of the current fragment. Back then
 * returns to the previous page through the back stack.
 */
package org.bravidor.moneyiq;

import app.account.AppFlow;
import app.account.AppSettings;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.ui.KeyboardUtils;
import app.ui.TypefaceManager;

import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.views.AppBarLayoutIQ;
import org.bravidor.moneyiq.views.settings.SettingsAdapter;
import org.bravidor.moneyiq.views.settings.SettingsLayout;
import org.bravidor.moneyiq.views.toolbar.ToolBarIQ;

public class ActivitySettingsGeneral extends StageRoutingActivity {

	@Override public boolean isStandalone() {
		return true;
	}

	public static class SettingsFragment extends Fragment implements Observer {
		private ToolBarIQ toolBar;
		private AppBarLayoutIQ appBarLayout;

		/**
		 * The page is stored as an ordinal under "mode"; onViewCreated reads it back, so fragments
		 * must be built here for getArguments to be non-null.
		 */
		public static SettingsFragment newInstance(SettingsAdapter.SettingsPage type) {
			SettingsFragment fragment = new SettingsFragment();
			Bundle args = new Bundle();
			args.putInt("mode", type.ordinal());
			fragment.setArguments(args);
			return fragment;
		}

		private void updateToolBar() {
			appBarLayout.set(AppSettings.Palette.headerTintAlt);
			toolBar.updateTitleAndTint(AppSettings.Palette.headerSource, AppSettings.Palette.headerSource, false);
		}

		@Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
			return inflater.inflate(R.layout.activity_settings, container, false);
		}

		@Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// Falls back to the SETTINGS page only when the arguments have no "mode" key.
			SettingsAdapter.SettingsPage type = SettingsAdapter.SettingsPage.values()[getArguments().getInt("mode", SettingsAdapter.SettingsPage.SETTINGS.ordinal())];
			appBarLayout = view.findViewById(R.id.appbar);
			toolBar = view.findViewById(R.id.toolbar);
			SettingsLayout content = view.findViewById(R.id.content);

			toolBar.setDelegate(new ToolBarIQ.ToolBarDelegate() {
				@Override public void onClick(View v) {
					// 12 is the toolbar's back item.
					if (v.getId() == 12) {
						getActivity().onBackPressed();
					}
				}

				// Every toolbar button is shown.
				@Override public boolean shouldShowButton(int resId) {
					return true;
				}

				@Override public void onBalanceClick() {
				}
			});
			// Each of the five pages maps to its own toolbar type; any other page passes null.
			toolBar.setType(
					type == SettingsAdapter.SettingsPage.SETTINGS ? ToolBarIQ.ToolBarType.SETTINGS_GENERAL :
							type == SettingsAdapter.SettingsPage.SETTINGS_THEME ? ToolBarIQ.ToolBarType.SETTINGS_GENERAL_THEME :
									type == SettingsAdapter.SettingsPage.DATA ? ToolBarIQ.ToolBarType.SETTINGS_DATA :
											type == SettingsAdapter.SettingsPage.PROFILE ? ToolBarIQ.ToolBarType.SETTINGS_PROFILE :
													type == SettingsAdapter.SettingsPage.ABOUT ? ToolBarIQ.ToolBarType.SETTINGS_ABOUT : null, null, false);
			content.set(type);
			updateToolBar();
			// Paired with removeObserver in onDestroyView. Without it, events keep reaching a fragment whose
			// views are gone.
			TypefaceManager.addObserver(this);
		}

		@Override public void onDestroyView() {
			super.onDestroyView();
			TypefaceManager.removeObserver(this);
		}

		/**
		 * Assumes every notification carries an AppSettings.Event; other events are ignored.
		 */
		@Override public void update(Observable o, Object arg) {
			switch ((AppSettings.Event) arg) {
				case SETTINGS_FINISH:
					// The fragment may already be detached, so the activity is checked before
					// finishing it.
					if (getActivity() != null) getActivity().finish();
					break;
				case THEME:
				case PALETTE:
					updateToolBar();
					break;
			}
		}
	}

	@Override protected Fragment createMainFragment() {
		// Without a ready main flow the screen closes and shows no fragment.
		if (!AppFlow.isMainReady()) {
			finish();
			return null;
		}
		return SettingsFragment.newInstance(SettingsAdapter.SettingsPage.SETTINGS);
	}

	@Override void onStageChanged(TypefaceManager.EventBus source, AppSettings.Event arg) {
		super.onStageChanged(source, arg);
		switch (arg) {
			case SETTINGS_FRAGMENT: {
				// The theme page replaces the current one in container_iq, and the back-stack
				// entry lets back return to the main settings page.
				getSupportFragmentManager().beginTransaction()
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
						.replace(R.id.container_iq, SettingsFragment.newInstance(SettingsAdapter.SettingsPage.SETTINGS_THEME), null)
						.setReorderingAllowed(true)
						.addToBackStack(null)
						.commit();
				break;
			}
		}
	}

	@Override public void configureWindow(Activity activity) {
		super.configureWindow(activity);
		// The keyboard starts hidden on every settings page hosted here.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
		);
	}

	@Override public boolean dispatchTouchEvent(MotionEvent e) {
		KeyboardUtils.handleActivityTouch(this, e, true);
		return super.dispatchTouchEvent(e);
	}

	@Override protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
