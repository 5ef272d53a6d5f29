/*
 * Lets the user pick a currency for an account, a category, or as the app-wide default, shown in a
 * MaterialDialog that switches between two lists. The primary list groups currencies under three
 * section headers with one row per ISO code; tapping a row opens the symbol list of all currencies
 * sharing that ISO, and tapping a symbol returns to the primary list. The selection lives in
 * selectedCurrency, the list mode in the "symbol" flag kept via j(), and the positive button
 * writes the choice back according to the dialog type. c(Bundle) builds the adapters from type and
 * selectedCurrency, so a(Context) must have set them first.
 */
package org.bravidor.moneyiq.views.account;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Set;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.data.DM;
import org.bravidor.moneyiq.data.Destination;
import org.bravidor.moneyiq.data.IQ;
import org.bravidor.moneyiq.data.IQAccounts;
import org.bravidor.moneyiq.data.IQCategories;
import org.bravidor.moneyiq.data.IQCurrencies;
import org.bravidor.moneyiq.data.IQCurrency;
import org.bravidor.moneyiq.helpers.H;
import org.bravidor.moneyiq.helpers.LayoutHelper;
import org.bravidor.moneyiq.helpers.Settings;
import org.bravidor.moneyiq.helpers.ViewUtils;
import org.bravidor.moneyiq.views.SectionHeaderView;

public class DialogCurrency extends android.support.v4.app.i {

	// Тип диалога
	private enum Type {
		// Валюта по умолчанию
		DEFAULT,

		// Валюта для счета
		ACCOUNT,

		// Валюта для категории
		CATEGORY
	}

	// Валюта, выбранная пользователем (возможно, будет применена после закрытия диалога)
	IQCurrency selectedCurrency;
	/**
	 * Both adapters are rebuilt on every selection: the primary one to move the checked row, the
	 * symbol one to list the variants of the newly chosen ISO.
	 */
	CurrencyAdapter primaryAdapter;
	CurrencyAdapter symbolAdapter;
	private Destination destination;
	private ListView listView;
	private ListView symbolsListView;
	private Type type;

	public static DialogCurrency newInstance(Destination dst) {
		DialogCurrency f = new DialogCurrency();
		Bundle bundle = new Bundle();
		if(dst != null) {
			final boolean isCategory = IQCategories.isIQCategory(dst);
			bundle.putBoolean("new", IQ.isNewMode() || (isCategory ? IQCategories.isNew() : IQAccounts.isEditedMissing()));
			// The type travels as an ordinal and a(Context) decodes it with Type.values(), so the
			// enum constants must keep their order.
			bundle.putInt("type", (isCategory ? Type.CATEGORY : Type.ACCOUNT).ordinal());
			bundle.putLong("id_dst", dst.getId());
		}
		else {
			// With no destination only the type is stored, so a(Context) reads id_dst as 0 and
			// never uses it.
			bundle.putInt("type", Type.DEFAULT.ordinal());
		}
		f.g(bundle);
		return f;
	}

	// Проверка на то, активен ли режим показа
	// символа валюты для выбранной валюты
	private boolean isSymbolMode() {
		// The flag sits in the same bundle as the type and reads as false until setSymbolMode
		// first writes it.
		return j().getBoolean("symbol", false);
	}

	// Заголовок диалога выбора валюты
	private String getDialogTitle() {
		if (isSymbolMode()) {
			return H.getString(R.string.currency_symbol);
		}
		switch (type) {
			case ACCOUNT:   return H.getString(R.string.account_prefs_currency);
			case CATEGORY:  return H.getString(R.string.category_prefs_currency);
			case DEFAULT:
			default:     return H.getString(R.string.prefs_general_currency_default);
		}
	}

	// Заголовок для негативной кнопки диалога
	private String getNegativeLabel() {
		return H.getString(isSymbolMode() ? R.string.dlg_btn_back : R.string.dlg_btn_cancel);
	}

	// Обновление списков, заголовка диалога и подписи кнопки отмены
	private void refreshViews() {
		// Определяем, показывать ли список валют или символов выбранной валюты
		final boolean symbolMode = isSymbolMode();
		// Exactly one of the two lists is visible at a time, chosen by the flag.
		listView.setVisibility(symbolMode ? View.GONE : View.VISIBLE);
		symbolsListView.setVisibility(symbolMode ? View.VISIBLE : View.GONE);
		// Обновляем содержимое views
		listView.invalidateViews();
		symbolsListView.invalidateViews();
		// Обновляем подпись на кнопке и заголовок диалога
		final MaterialDialog dialog = (MaterialDialog)c();
		// The null check lets refreshViews run even when c() yields no dialog; in that case the
		// title and button label come from the builder.
		if (dialog != null) {
			dialog.setTitle(getDialogTitle());
			dialog.a( DialogAction.NEGATIVE, getNegativeLabel());
		}
	}

	// Чтение параметров диалога и исходной валюты
	@Override
	public void a(Context activity) {
		super.a(activity);
		// A missing "type" entry falls back to DEFAULT.
		type = Type.values()[j().getInt("type", Type.DEFAULT.ordinal())];
		final long id_dst = j().getLong("id_dst",0);
        switch (type) {
            case ACCOUNT:
	            // An account already open for editing wins over the one looked up by id_dst.
	            destination = IQAccounts.getEditedAccount();
	            if(destination == null) {
		            destination = IQAccounts.getAccount(id_dst);
	            }
			    selectedCurrency = destination.getCurrency();
                break;
            case CATEGORY:
	            destination = IQCategories.getCategory(id_dst);
	            selectedCurrency = destination.getCurrency();
                break;
		    case DEFAULT:
                // DEFAULT leaves destination null, which is why getColorIndex uses the accent
                // colour for this type.
                selectedCurrency = IQCurrencies.getDefaultCurrency();
                break;
        }
	}

	/**
	 * Tints the section headers and radio buttons: the destination's colour for accounts and
	 * categories, otherwise the theme accent colour.
	 */
	public int getColorIndex () {
		switch (type) {
			case ACCOUNT:
			case CATEGORY: return destination.getColorIndex();
			default: return DM.getColors().getAccentColor();
		}
	}

	// Изменение валюты, выбранной пользователем.
	// При смене типа показываемого списка его содержимое обновляется
	private void selectCurrency(final IQCurrency cur) {
		// In symbol mode currencies are compared by identity, so choosing another symbol of the
		// same ISO counts as a change. In primary mode they are compared by ISO, so tapping the
		// already selected ISO keeps the chosen symbol variant: with USD shown as "US$" selected,
		// tapping the USD row keeps that "US$" object.
		if (isSymbolMode() ?
				selectedCurrency != cur:
				!TextUtils.equals(selectedCurrency.getIso(), cur.getIso())) {
			selectedCurrency = cur;
		}
		// Переключаемся между видом с символом выбранной валюты и видом с основным списком
		setSymbolMode(!isSymbolMode());
		// Repopulating recomputes selectedIndex and the symbol rows for the new ISO before the
		// views are invalidated.
		primaryAdapter.populate(selectedCurrency);
		symbolAdapter.populate(selectedCurrency);
		refreshViews();
	}

	// Установка флага показа символа выбранной валюты
	private void setSymbolMode(boolean enabled) {
		j().putBoolean("symbol", enabled);
	}

	@Override
	public Dialog c(Bundle savedInstanceState) {

		// The dialog always opens on the primary list, whatever flag was stored before.
		setSymbolMode(false);

		MaterialDialog.a_2 mb = new MaterialDialog.a_2(m())
			.a(getDialogTitle())
			.c(false)
			.b(R.layout.dialog_currency,false)
			.e(H.getString(R.string.dlg_btn_cancel))
			.c(H.getString(R.string.dlg_btn_done))
			.a(new MaterialDialog.h() {
				@Override
				public void a(MaterialDialog dialog, DialogAction which) {
					switch (type) {
						case CATEGORY:
							// Применение настроек для категории
							final boolean catNew = IQCategories.getEditing() == null;
							if (catNew) {
								IQCategories.startEdit(destination, IQCategories.EditSource.OVERVIEW, null);
							}
							IQCategories.updateCurrency(selectedCurrency);
							if (catNew) {
								IQCategories.finishEdit(IQCategories.FinishEditType.APPLY);
							}
							break;
						case ACCOUNT:
							// Применение настроек для счета
							final boolean accNew = IQAccounts.getEditedAccount() == null;
							if (accNew) {
								IQAccounts.setEditedAccount(destination, IQAccounts.EditSource.EDITOR, null);
							}
							IQAccounts.setCurrency(selectedCurrency);
							if (accNew) {
								IQAccounts.finishEditing(IQAccounts.FinishEditType.APPLY);
							}
							break;
						case DEFAULT:
							// Применение глобальных настроек
							IQCurrencies.setAccountCurrency(selectedCurrency);
							break;
					}
					b();
				}
			})
			// При нажатии cancel в режиме списка символов возвращаемся к главному списку,
			// в остальных случаях закрываем диалог
			.b(new MaterialDialog.h() {
				@Override
				public void a(MaterialDialog dialog, DialogAction which) {
					// Back from the symbol list reuses selectCurrency with the current selection,
					// which changes nothing but flips the mode back and repopulates.
					if (isSymbolMode()) {
						selectCurrency(selectedCurrency);
					}
					else {
						dialog.cancel();
					}
				}
			});

		MaterialDialog dialog = mb.b();
		View view = dialog.i();

		listView = (ListView) view.findViewById(R.id.list);

		listView.setDivider(null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Header rows are disabled through isEnabled, so clicks only arrive for currency
				// rows, and the cast holds.
				selectCurrency((IQCurrency)primaryAdapter.getItem(position));
			}
		});
		symbolsListView = (ListView) view.findViewById(R.id.list_symbols);

		symbolsListView.setDivider(null);
		symbolsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				selectCurrency((IQCurrency)symbolAdapter.getItem(position));
			}
		});

		// The adapters must be filled after a(Context) has set selectedCurrency, because populate
		// dereferences it.
		primaryAdapter = new CurrencyAdapter(false);
		primaryAdapter.populate(selectedCurrency);
		symbolAdapter = new CurrencyAdapter(true);
		symbolAdapter.populate(selectedCurrency);

		listView.setAdapter(primaryAdapter);
		// The listener removes itself on its first call so the scroll runs once, and the post
		// defers it until the list knows its visible range. If the selected row is at or past the
		// last visible position, setSelection scrolls to it: with rows 0..7 visible and
		// selectedIndex 12, the list jumps to row 12.
		listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Trick for getting the correct positioning of the list
				listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				listView.post(new Runnable() {
					@Override
					public void run() {
						listView.requestFocus();
						// scroll to the selected item if it is not visible
						if (listView.getLastVisiblePosition() <= primaryAdapter.getSelectedIndex()){
							listView.setSelection(primaryAdapter.getSelectedIndex());
						}
					}
				});
			}
		});

		symbolsListView.setAdapter(symbolAdapter);
		symbolsListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Trick for getting the correct positioning of the list
				symbolsListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				symbolsListView.post(new Runnable() {
					@Override
					public void run() {
						symbolsListView.requestFocus();
						// scroll to the selected item if it is not visible
						if (symbolsListView.getLastVisiblePosition() <= symbolAdapter.getSelectedIndex()){
							symbolsListView.setSelection(symbolAdapter.getSelectedIndex());
						}
					}
				});
			}
		});


		// Applies the initial visibility, title and button label for primary mode.
		refreshViews();

		return dialog;
	}

	// Адаптер для списка валют
	private class CurrencyAdapter extends BaseAdapter {

		/**
		 * Parallel lists: index i of primaryTypes holds the view type and index i of primaryItems
		 * the object for the same row; the symbol lists pair up the same way.
		 */
		ArrayList<Integer> primaryTypes = new ArrayList<>();
		ArrayList<Object> primaryItems = new ArrayList<>();

		ArrayList<Integer> symbolTypes = new ArrayList<>();
		ArrayList<Object> symbolItems = new ArrayList<>();

		private boolean symbols;
		/**
		 * Stays -1 until populate meets the selected currency in the primary sets.
		 */
		private int selectedIndex = -1;

		CurrencyAdapter(boolean symbols) {
			this.symbols = symbols;
		}

        // Создание элементов списка
		private boolean populate(final IQCurrency cur) {

			if (symbols) {
				//получение списка символов выбранной валюты
				final ArrayList<IQCurrency> items = IQCurrencies.getCurrenciesByIso(cur.getIso());
				if (items.size() <= 0) {
					return false;
				}
				symbolTypes.clear();
				symbolItems.clear();
				for (int i = 0; i < items.size(); i++) {
					final IQCurrency currency = items.get(i);
                    symbolTypes.add(2);
                    symbolItems.add(currency);
				}

			} else {
				primaryTypes.clear();
                primaryItems.clear();

				// Header 0 takes items.first, header 1 items.second.second and header 2
				// items.second.first; getView labels them primary, another and crypto.
				final Pair<Set<IQCurrency>, Pair<Set<IQCurrency>, Set<IQCurrency>>> items = IQCurrencies.splitCurrenciesByUsage();

				for(int header = 0; header < 3; header++) {

					Set<IQCurrency> set = null;

                    // Each section starts with a type-0 row whose item is the Integer header
                    // index, which getView reads to choose the label.
                    primaryTypes.add(0);
					switch (header) {
						case 0: set = items.first; primaryItems.add(0); break;
						case 1: set = items.second.second; primaryItems.add(1); break;
						case 2: set = items.second.first; primaryItems.add(2); break;
					}
					if (set != null) {

						String group_iso = null;
						for (final IQCurrency currency : set) {
							// Only the first currency of each run of equal ISO codes becomes a
							// row, so the set must yield same-ISO currencies next to each other.
							// For USD("$"), USD("US$"), EUR the rows are USD("$") and EUR.
							final boolean add = !TextUtils.equals(currency.getIso(), group_iso);
							if (add) {
								group_iso = currency.getIso();
							}
							if (add) {
								primaryTypes.add(1);
								primaryItems.add(currency);
							}
							// When the selected currency is a later variant of a run, it replaces
							// the row just added for its ISO. Selecting USD("US$") turns the
							// USD("$") row into USD("US$") and points selectedIndex at it.
							if (currency == cur) {
								selectedIndex = primaryItems.size() - 1;
								primaryItems.set(selectedIndex , cur);
							}
						}
					}
				}
			}
			return true;
		}

		int getSelectedIndex() {
			return selectedIndex;
		}

		@Override
		public int getCount() {
			return symbols ? symbolTypes.size() : primaryTypes.size();
		}

		@Override
		public Object getItem(int position) {
			return symbols ? symbolItems.get(position) : primaryItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Type-0 header rows cannot be clicked or selected.
			return getItemViewType(position) != 0;
		}

		@Override
		public int getItemViewType(int position) {
			return symbols ? symbolTypes.get(position) : primaryTypes.get(position);
		}

		@Override
		public int getViewTypeCount() {
			// 0 is a section header, 1 a primary row with name and symbol, 2 a symbol-only row.
			return 3;
		}

        // Создание и заполнение элемента списка
		@SuppressLint("DefaultLocale")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final int type = getItemViewType(position);
			View view = convertView;

			switch (type) {
				// заголовок группы
				case 0: {
					// header of group
					if (view == null) {
						view = new SectionHeaderView(parent.getContext(),false);
						view.setLayoutParams(new AbsListView.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
						view.setPadding(
							LayoutHelper.dp[8],
							0,
							LayoutHelper.dp[8],
							0);
					}

					SectionHeaderView groupHeader = (SectionHeaderView)view;

                    // Header rows carry the Integer header index from populate, not a currency.
                    final int groupType = (Integer)getItem(position);

					groupHeader.setContent(null,
						H.getString( groupType == 0 ?
                        R.string.prefs_currency_header_primary: groupType == 2 ?
                        R.string.prefs_currency_header_crypto :
                        R.string.prefs_currency_header_another ),
						getColorIndex(),
						null);
				} break;
				// элемент списка
				case 1: {

					if (view == null) {
						// Views and their ViewHolder are built only when no convertView is given,
						// so a reused view of this type always carries the holder tag.
						view = ((LayoutInflater) m().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
							inflate(R.layout.radio_button_1_line, parent, false);

						view.setLayoutParams(new AbsListView.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));

						ViewHolder vh = new ViewHolder();

						vh.title = (TextView) view.findViewById(R.id.title);
						vh.title.setTypeface(Settings.getTypeface("Roboto-Regular.ttf"));

						vh.desc = (TextView) view.findViewById(R.id.desc);
						vh.desc.setTypeface(Settings.getTypeface("Roboto-Regular.ttf"));
						vh.desc.setTextColor(DM.getColors().secondaryColor);

						vh.radio = (AppCompatRadioButton) view.findViewById(R.id.radio);
						ViewUtils.tintRadioButton(
								vh.radio,
								DM.getColors().secondaryColor,
								getColorIndex());

						view.setTag(vh);
					}

					final IQCurrency cur = (IQCurrency)getItem(position);
					final ViewHolder vh = (ViewHolder) view.getTag();

					vh.title.setText(IQCurrencies.getCurrencyName(cur));
					vh.desc.setText(cur.getSymbol());
					// Primary rows are checked by ISO, so a row stays checked whichever symbol
					// variant of that ISO is selected.
					vh.radio.setChecked(TextUtils.equals(cur.getIso(),selectedCurrency.getIso()));



				} break;
				// элемент списка
				case 2: {

					if (view == null) {
						view = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
							inflate(R.layout.radio_button_simple, parent, false);
						view.setLayoutParams(new AbsListView.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));

						((TextView)(view.findViewById(R.id.title))).setTypeface(Settings.getTypeface("Roboto-Regular.ttf"));

                        ViewUtils.tintRadioButton(
								(AppCompatRadioButton) view.findViewById(R.id.radio),
								DM.getColors().secondaryColor,
								getColorIndex());
					}

					final IQCurrency currency = (IQCurrency)getItem(position);

					((TextView)(view.findViewById(R.id.title))).setText(currency.getSymbol());
					((RadioButton)(view.findViewById(R.id.radio))).setChecked(selectedCurrency == currency);

				} break;
			}
			return view;
		}

		class ViewHolder {
			TextView title;
			TextView desc;
			AppCompatRadioButton radio;
		}
	}
}
