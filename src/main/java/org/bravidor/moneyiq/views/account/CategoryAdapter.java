/*
 * Feeds a RecyclerView with a category's settings screen: a general header, type and currency
 * rows, and archive and delete buttons unless they are hidden. ItemList stores the rows as
 * parallel lists of objects and packed ints. getItemViewType decodes the row type, and binding
 * decodes the subtype back into HeaderType or SimpleType ordinals. setCategory must run before
 * anything is bound, because binding and the listener callbacks read the category directly.
 * syncItems brings the current list into line with a freshly rebuilt one row by row, and clicks or
 * checks route edits through IQCategories.
 */
package org.bravidor.moneyiq.views.account;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.data.Amounts;
import org.bravidor.moneyiq.data.IQCategories;
import org.bravidor.moneyiq.data.IQCategory;
import org.bravidor.moneyiq.data.IQCurrencies;
import org.bravidor.moneyiq.data.IQCurrency;
import org.bravidor.moneyiq.helpers.H;
import org.bravidor.moneyiq.helpers.ResourceHelper;
import org.bravidor.moneyiq.helpers.ViewUtils;
import org.bravidor.moneyiq.views.PrefsHeaderView;
import org.bravidor.moneyiq.views.PrefsItemView;

public class CategoryAdapter extends RecyclerView.Adapter implements View.OnClickListener,
                                                                     PrefsHeaderView.Listener,
                                                                     PrefsItemView.Listener {

  /**
   * Index i in objects and index i in packedValues describe the same row. Every mutator below
   * changes both lists together to keep them aligned.
   */
  private class ItemList {
    ArrayList<Object> objects = new ArrayList<>(128);
    ArrayList<Integer> packedValues = new ArrayList<>(128);

    /**
     * The type sits in bits 22–26 and the subtype in bits 27–31, with the masked hash in the lower
     * bits. For VALUE (2) and CURRENCY (ordinal 1), getType gives (v >> 22) & 0x1F = 2 and
     * getSubtype gives (v >> 27) & 0x1F = 1. The hash mask stays below bit 22, so it never alters
     * either field.
     */
    private int pack(int type, int subtype, long itemHash) {
      return (int)(type << 22 | subtype << 27 | (itemHash & 0x3FF7FF));
    }

    private int insert(int type, int subtype, Object o, int index) {
      objects.add(index, o);
      packedValues.add(index, pack(type, subtype, -1));
      return index;
    }

    private int add(int type, Enum<?> e, Object o) {
      return insert(type, e == null ? 0 : e.ordinal(), o, packedValues.size());
    }

    /**
     * Each removal at the same index shifts later rows down, so this deletes count consecutive
     * rows starting at index. A count of zero or less removes nothing.
     */
    private void removeRange(int index, int count) {
      while (--count >= 0) {
        packedValues.remove(index);
        objects.remove(index);
      }
    }

    private int replace(int type, int subtype, Object o, int index) {
      objects.set(index, o);
      // The hash part comes from the adapter's getItemId for this index, unlike insert, which
      // always packs -1.
      packedValues.set(index, pack(type, subtype, getItemId(index)));
      return index;
    }

    /**
     * The search runs only forward from position, so rows before it are never matched. It returns
     * -1 when no row at or after position has both the same type and the same subtype.
     */
    int findIndex(int position, int type, int subtype) {
      final int size = size();
      for (int i = position; i < size; ++i) {
        if (getType(i) == type && getSubtype(i) == subtype) return i;
      }
      return -1;
    }

    public Object getItem(int index) {
      if (index < 0 || index >= objects.size()) return null;
      return objects.get(index);
    }

    void clear() {
      packedValues.clear();
      objects.clear();
    }

    public int size() {
      return packedValues == null ? 0 : packedValues.size();
    }

    public int getType(int index) {
      return (index < 0 || index >= packedValues.size()) ? -1 : (int)((packedValues.get(index).intValue() >> 22) & 0x1F);
    }

    public int getSubtype(int index) {
      return (index < 0 || index >= packedValues.size()) ? -1 : (int)((packedValues.get(index).intValue() >> 27) & 0x1F);
    }

    /**
     * The add calls run in display order. hideArchive is read from the enclosing adapter, so a
     * rebuild reflects whatever setCategory last computed.
     */
    void rebuild() {
      clear();
      add(_TYPE.HEADER, HeaderType.GENERAL, null);
      add(_TYPE.VALUE, SimpleType.TYPE, null);
      add(_TYPE.VALUE, SimpleType.CURRENCY, null);
      if (!hideArchive) {
        add(_TYPE.BUTTON, SimpleType.ARCHIVE, null);
        add(_TYPE.BUTTON, SimpleType.DELETE, null);
      }
    }
  }

  class CategoryHolder extends RecyclerView.ViewHolder {
    public CategoryHolder(View itemView) {
      super(itemView);
    }
  }

  private class _TYPE {
    static final int HEADER = 1;
    static final int VALUE = 2;
    static final int BUTTON = 3;
  }

  enum HeaderType {
    GENERAL
  }

  enum SimpleType {
    TYPE,
    CURRENCY,
    ARCHIVE,
    DELETE
  }

  private ItemList items = new ItemList();
  private boolean hideArchive;
  private IQCategory category;

  CategoryAdapter() {}

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItem((CategoryHolder)holder, position);
  }

  @Override
  public int getItemViewType(int position) {
    return items.getType(position);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  public CategoryHolder createHolder(ViewGroup parent, int viewType) {
    View view = null;
    switch(viewType) {
    case _TYPE.HEADER:
      view = new PrefsHeaderView(parent.getContext(), false);
      view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      break;

    case _TYPE.VALUE:
    case _TYPE.BUTTON:
      view = new PrefsItemView(parent.getContext(), false);
      view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      view.setOnClickListener(this);
      break;

    default: break;
    }
    return new CategoryHolder(view);
  }

  private IQCategory getCategory() {
    return category;
  }

  public void setCategory(IQCategory category) {
    this.category = category;
    // Archive and delete are hidden only when IQCategories is editing this same category and
    // reports it as new.
    hideArchive = Amounts.isSame(IQCategories.getEditing(), getCategory()) && IQCategories.isNew();
    items.rebuild();
    notifyDataSetChanged();
  }

  public void bindItem(CategoryHolder holder, int position) {
    bindHolder(holder, position);
  }

  private boolean bindHolder(CategoryHolder holder, int position) {
    if (holder == null) return false;
    final View v = holder.itemView;
    if (v == null) return false;

    // A VALUE or BUTTON position cast to PrefsHeaderView, or the reverse, would fail. createHolder
    // keeps that from happening by choosing the view class per type.
    switch(getItemViewType(position)) {
    case _TYPE.HEADER: {
      final PrefsHeaderView view = (PrefsHeaderView)v;
      // The subtype is used directly as an ordinal. It must match the enum that ItemList.add
      // packed for this row type.
      HeaderType type = HeaderType.values()[items.getSubtype(position)];
      int text = 0;
      switch (type) {
      case GENERAL: text = R.string.category_prefs_header_general; break;
      default: break;
      }
      view.setData(type, H.getString(text), getCategory().getColor(), this);
      return true;
    }

    case _TYPE.VALUE:
    case _TYPE.BUTTON: {
      final PrefsItemView view = (PrefsItemView)v;
      final int color = getCategory().getColor();
      SimpleType type = SimpleType.values()[items.getSubtype(position)];
      int icon = 0;
      Boolean value = null;
      String title = null;
      switch (type) {
      case TYPE:
        title = H.getString(R.string.account_prefs_item_type); break;
      case CURRENCY:
        title = H.getString(R.string.category_prefs_currency); break;
      case ARCHIVE:
        icon = R.drawable.ic_archive;
        title = H.getString(R.string.category_prefs_item_archive_category);
        value = getCategory().isArchived();
        break;
      case DELETE:
        icon = R.drawable.ic_delete;
        title = H.getString(R.string.category_btn_delete);
        break;
      default: break;
      }
      // The category colour is passed to every value and button row, so the whole list takes the
      // category's tint.
      view.setData(this, false, type, value, icon, null, title, 2, false, color, false);
      return true;
    }

    default: break;
    }
    // False is returned only for a missing holder or item view. syncItems relies on that
    // distinction after it rebinds a row.
    return true;
  }

  @Override
  public boolean isItemEnabled(Enum<?> type) {
    // TYPE is always disabled. ARCHIVE and DELETE stay enabled even for an archived category,
    // while CURRENCY falls through and is enabled only when the category is not archived.
    switch ((SimpleType)type) {
    case TYPE:
      return false;

    case ARCHIVE:
    case DELETE:
      return true;

    default: break;
    }
    return !getCategory().isArchived();
  }

  @Override
  public boolean isHeaderEnabled(Enum<?> type) {
    // The GENERAL header is shown disabled for an archived category, which matches how CURRENCY is
    // treated.
    switch ((HeaderType)type) {
    case GENERAL: return !getCategory().isArchived();
    default: break;
    }
    return true;
  }

  @Override
  public int getItemColor(Enum<?> type) {
    // Only DELETE gets a specific colour; 0 is returned for every other row.
    if (type == SimpleType.DELETE) return ResourceHelper.getColor(R.color.dlg_btn_delete);
    return 0;
  }

  @Override
  public String getItemValue(Context context, Enum<?> type) {
    IQCategory category = getCategory();
    switch ((SimpleType)type) {
    case TYPE:     return IQCategories.getTitle(category.getType()).toString();
    case CURRENCY: {
      IQCurrency defaultCurrency = category.getCurrency();
      // The currency's name and its symbol fill the two arguments of the
      // prefs_general_currency_default_value format.
      return H.formatString(R.string.prefs_general_currency_default_value,
                       new Object[]{IQCurrencies.getCurrencyName(defaultCurrency),
                       defaultCurrency.getSymbol()}) ;
    }

    case ARCHIVE:
    case DELETE: return null;

    default: break;
    }
    return H.getString(0);
  }

  @Override
  public void onItemChecked(PrefsItemView view, Context context, Enum<?> type, boolean checked) {
    IQCategory category = getCategory();
    switch ((SimpleType)type) {
    // Nothing happens when the checked state already matches the archive flag, so no edit session
    // is opened needlessly.
    case ARCHIVE: if (category.isArchived() == checked) return; break;
    default: break;
    }
    // Если нет редактируемых данных, то создаем их
    final boolean startEdit = IQCategories.getEditing() == null;
    // An edit session is opened here only when none is active. Only a session opened here is
    // closed below, so an outer edit keeps its own pending changes open.
    if (startEdit) IQCategories.startEdit(getCategory(), IQCategories.EditSource.OVERVIEW, getCategory().getType());
    // Обработка события
    switch ((SimpleType)type) {
    case ARCHIVE:  IQCategories.setArchived(checked); break;
    default: break;
    }
    // Завершаем редактирование
    if (startEdit) IQCategories.finishEdit(IQCategories.isChanged() ?
                                           IQCategories.FinishEditType.APPLY :
                                           IQCategories.FinishEditType.DISCARD);
  }

  void syncItems(final RecyclerView view) {
    // The target list is built with the current hideArchive flag. The loop then makes the existing
    // items match it position by position.
    ItemList newItems = new ItemList();
    newItems.rebuild();
    int posOld = 0;
    for (int posNew = 0; posNew < newItems.size(); ++posNew) {
      // The clamp keeps the search start valid after rows have been removed. For example, with 3
      // old rows and posOld at 4, the search starts at 3.
      posOld = Math.min(posOld, items.size());
      final int foundOldIdx = items.findIndex(posOld, newItems.getType(posNew),
                                                      newItems.getSubtype(posNew));
      if (foundOldIdx == -1) {
        // Объект отсутствует в старом списке, то вставим его перед posOld
        items.insert(newItems.getType(posNew), newItems.getSubtype(posNew),
                     newItems.getItem(posNew), posOld);
        d(posOld);
      } else {
        // Объект найден, если есть отличия между позициями, то удалим
        // промежуточные объекты.
        final int del = foundOldIdx - posOld;
        if (del > 0) {
          // The old rows that sit between posOld and the match have no counterpart in the new
          // list, so they are dropped.
          items.removeRange(posOld, del);
          d(posOld, del);
        }
        // Обновим данные объекта (или только UI, если менять нечего)
        items.replace(newItems.getType(posNew), newItems.getSubtype(posNew),
                      newItems.getItem(posNew), posOld);
        // A false result means there was no usable holder at posOld to rebind in place.
        if (!bindHolder((CategoryHolder)view.d(posOld), posOld)) {
          c(posOld);
        }
      }
      ++posOld;
    }
    // Удалим лишние объекты, которые вышли за границы нового списка
    final int deleteCnt = items.size() - posOld;
    if (deleteCnt > 0) {
      items.removeRange(posOld, deleteCnt);
      d(posOld, deleteCnt);
    }
  }

  @Override
  public void onClick(View v) {
    if (v instanceof PrefsItemView) {
      final PrefsItemView button = (PrefsItemView)v;
      // Only PrefsItemView rows reach this point, since createHolder sets this listener only on
      // VALUE and BUTTON views.
      switch ((SimpleType)button.getType()) {
      case TYPE:     DialogCategoryType.newInstance(getCategory()).a(ViewUtils.getActivity(v.getContext()).f(), null); break;
      case CURRENCY:
        // The currency dialog is shown only when newInstance returns a dialog. The other dialogs
        // are shown without a null check.
        final DialogCurrency dlg = DialogCurrency.newInstance(getCategory());
        if (dlg != null) dlg.a(ViewUtils.getActivity(v.getContext()).f(), null);
        break;
      // Archive is changed by toggling the row's own checked state rather than by opening a
      // dialog.
      case ARCHIVE:  button.toggle(); break;
      case DELETE:   DialogCategoryDelete.newInstance(getCategory(), IQCategories.FinishEditType.DELETE).a(ViewUtils.getActivity(v.getContext()).f(), null); break;
      default: break;
      }
    }
  }
}
