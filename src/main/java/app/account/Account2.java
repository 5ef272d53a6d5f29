/*
 * Models one node of a category/account tree that knows its parent only by id. The parent object
 * and the Currency2 are looked up lazily and cached, and a child takes its icon color and currency
 * from its parent, recursively up to the top level. Setters report whether anything changed, and
 * they drop the cached lookup whose id they replace so the next getter resolves the new one.
 * Identity is the id alone, while equalsContent compares the editable values.
 */
package app.account;

import android.text.TextUtils;

import app.ui.HashUtils;

import java.util.HashMap;

public abstract class Account2 {

	/**
	 * The id is final and is the only input to equals and hashCode, so an instance keeps its hash
	 * while every other field changes.
	 */
	private final Long id;
	private Long idParent;
	private Enum type;
	private Long idCurrency;
	private int iconIndex;
	private int iconColor;
	private String title;
	private boolean archived;

	/**
	 * Cache filled by getCurrency and cleared by setCurrencyId.
	 */
	private Currency2 currency;
	/**
	 * Cache filled by getParent and cleared by setIdParent.
	 */
	private Account2 parent;

	Account2 (Long id, Long idParent, Enum type, Long idCurrency, int iconIndex, int iconColor, String title, boolean archived) {
		this.id = id;
		this.idParent = idParent;
		this.type = type;
		this.idCurrency = idCurrency;
		this.iconIndex = iconIndex;
		this.iconColor = iconColor;
		// A null title is stored as empty, so getTitle never returns null for objects built here.
		this.title = (title == null) ? "" : title;
		this.archived = archived;
	}
	/**
	 * Copies the cached currency and parent references too, so the copy shares those objects with
	 * the source.
	 */
	Account2 (Account2 other) {
		this.id = other.id;
		this.idParent = other.idParent;
		this.type = other.type;
		this.idCurrency = other.idCurrency;
		this.iconIndex = other.iconIndex;
		this.iconColor = other.iconColor;
		this.title = other.title;
		this.archived = other.archived;
		this.currency = other.currency;
		this.parent = other.parent;
	}

	public abstract boolean isSpecial ();
	public abstract boolean hasChildren ();
	public abstract boolean isExpandable ();
	public abstract boolean isHidden ();

	// The type tells the kind: a CategoryType for categories, an AccountType for accounts.
	public boolean isExpense () { return type == Category.CategoryType.EXPENSE; }
	public boolean isIncome () { return type == Category.CategoryType.INCOME; }
	// Account and Category override the flags that apply to them.
	public boolean isSavings () { return false; }
	public boolean isUnknown () { return false; }
	public boolean isDebtActive () { return false; }
	public boolean isSystem () { return false; }
	// Identity by id alone.
	boolean isSameAs (Account2 b) { return equals (b); }
	// Same editable values (merging a snapshot matches an entry under another id).
	boolean matches (Account2 other) { return equalsContent (other); }

	/**
	 * A child always takes its parent's color and ignores its own. Only a top-level node uses
	 * iconColor, and 0 there falls back to the palette accent. For example, a top-level node with
	 * color 0 shows accentPrimary, and so does each of its children.
	 */
	public int getIconColor () {
		Account2 parent = getParent ();
		return parent != null ? parent.getIconColor () : (iconColor != 0 ? iconColor : AppSettings.Palette.accentPrimary);
	}

	public Currency2 getCurrency () {
		Account2 parent = getParent ();
		// Use currency value from parent account
		if (parent != null) {
			return parent.getCurrency ();
		}
		if (currency == null) {
			// The lookup runs only while the cache is null, so a null result is retried on the
			// next call.
			currency = CurrencyUtils.getCurrencyById (idCurrency);
		}
		return currency;
	}
	public Long getCurrencyId () {
		Account2 parent = getParent ();
		// Recurses like getCurrency, so a child reports the top-level node's currency id, not its
		// own idCurrency.
		return parent != null ? parent.getCurrencyId () : idCurrency;
	}

	public int getIconIndex () { return iconIndex; }
	public int getIconRes () { return IconCatalog.getIconRes (getIconIndex ()); }

	@Override
	public boolean equals (Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Account2)) {
			return false;
		}
		Account2 that = (Account2)obj;
		return CommonUtils.equalsLong (this.id, that.id);
	}

	public Long getId () { return id; }
	public Account2 getParent () {
		if (parent == null) {
			// A null result, as for a top-level node whose idParent is null, is not cached and the
			// lookup repeats on every call.
			parent = BudgetCore.findItemById (idParent);
		}
		return parent;
	}
	public Long getIdParent () { return idParent; }
	@Override
	public int hashCode () { return HashUtils.hashLong (id); }
	public String getTitle () { return title; }
	public Enum getType () { return type; }
	public boolean isArchived () { return archived; }
	public boolean isTopLevel () { return idParent == null; }

	// Compare editable values
	boolean equalsContent (Account2 other) {
		// archived is not compared, so archiving alone never makes two nodes differ in content.
		return CommonUtils.equalsLong (idParent, other.idParent)
				&& iconColor == other.iconColor
				&& iconIndex == other.iconIndex
				&& type == other.type
				&& CommonUtils.equalsLong (idCurrency, other.idCurrency)
				&& TextUtils.equals (title, other.title);
	}
	boolean remapCurrency (HashMap<Long, Long> remap) {
		// The key is the effective currency id, which is the parent's for a child, but the new id
		// is written to this node's own field. For example, with a map {5→9} and currency 5,
		// setCurrencyId(9) runs and returns true; an id missing from the map returns false.
		Long newId = remap.get (getCurrencyId ());
		return newId != null && setCurrencyId (newId);
	}

	/**
	 * Returns true if value was changed
	 */
	boolean setArchived (boolean value) {
		if (archived != value) {
			archived = value;
			return true;
		}
		return false;
	}
	boolean setCurrencyId (Long value) {
		if (!CommonUtils.equalsLong (idCurrency, value)) {
			idCurrency = value;
			// Dropping the cached Currency2 makes the next getCurrency look up the new id.
			currency = null;
			return true;
		}
		return false;
	}
	boolean setIcon (int index, int color) {
		if (iconIndex != index || iconColor != color) {
			iconIndex = index;
			iconColor = color;
			return true;
		}
		return false;
	}
	boolean setIdParent (Long value) {
		if (!CommonUtils.equalsLong (idParent, value)) {
			idParent = value;
			// Dropping the cached parent makes the next getParent resolve the new id.
			parent = null;
			return true;
		}
		return false;
	}
	boolean setTitle (String value) {
		// A null value is ignored and leaves the old title.
		if (value != null && !TextUtils.equals (value, title)) {
			title = value;
			return true;
		}
		return false;
	}
	public boolean setType (Enum value) {
		if (type != value) {
			type = value;
			return true;
		}
		return false;
	}
	@Override
	public String toString () {
		return "[id=" + getId () + ", idParent=" + getIdParent () + ", type=" + getType ().toString () + ", title=" + getTitle () + ", bArchived=" + isArchived () + "]";
	}

}
