/*
 * Extends Account2 with a category type and two flags, unknown and createdAsUnknown. The unknown
 * flag alone drives read-only, special, hidden, expandable and matching behaviour. The setters
 * report whether anything changed, and the copy constructor carries both flags over.
 */
package app.account;

/**
 * An expense or income category: a node of the category tree (CategoryRegistry). A category can be
 * marked unknown, the form used for the default category of each type, which takes transactions
 * without a chosen category. The icon index and colour are kept in Account2's sort index and sort
 * group, as for accounts.
 */
public class Category extends Account2 {

	public enum CategoryType {
		EXPENSE,
		INCOME
	}

	private boolean unknown;
	private boolean createdAsUnknown;

	Category(Long id, Long idParent, CategoryType type, Long idCurrency, int iconIndex, int iconColor, String title) {
		this(id, idParent, type, idCurrency, iconIndex, iconColor, title, false, false);
	}

	Category(Long id, Long idParent, CategoryType type, Long idCurrency, int iconIndex, int iconColor, String title,
			 boolean unknown, boolean createdAsUnknown) {
		super(id, idParent, type, idCurrency, iconIndex, iconColor, title, false);
		this.unknown = unknown;
		// A category created as unknown is always marked so; the setters may later change the two
		// flags independently.
		this.createdAsUnknown = unknown || createdAsUnknown;
	}

	Category(Category other) {
		super(other);
		this.unknown = other.unknown;
		this.createdAsUnknown = other.createdAsUnknown;
	}

	@Override
	public CategoryType getType() {
		// The cast holds because every constructor hands Account2 a CategoryType, directly or
		// through the copied category.
		return (CategoryType) super.getType();
	}

	@Override
	public boolean isUnknown() {
		return unknown;
	}

	/**
	 * Returns true only on an actual change, which feeds the change check in saveCategory.
	 */
	boolean setUnknown(boolean value) {
		// Assigning the value already held returns false and leaves the category as it was.
		if (unknown != value) {
			unknown = value;
			return true;
		}
		return false;
	}

	public boolean isCreatedAsUnknown() {
		return createdAsUnknown;
	}

	boolean setCreatedAsUnknown(boolean value) {
		// Follows the same change-reporting contract as setUnknown. Clearing this flag does not
		// touch unknown, so a category can end up unknown without createdAsUnknown.
		if (createdAsUnknown != value) {
			createdAsUnknown = value;
			return true;
		}
		return false;
	}

	/**
	 * The unknown (default) category takes no icon change, merge or move.
	 */
	public boolean isReadOnly() {
		return unknown;
	}

	/**
	 * The icon ordinal (IconCatalog), as given to the icon picker and back to setEditIcon.
	 */
	public int getIconId() {
		// Reads the icon index that the constructor passed to Account2, so the icon ordinal and
		// the stored index are one value.
		return getIconIndex();
	}

	/**
	 * Also requires the same unknown flag, so an unknown category never matches a regular one.
	 */
	@Override
	boolean matches(Account2 other) {
		return super.matches(other) && unknown == other.isUnknown();
	}

	/**
	 * The unknown category of each type is the special one.
	 */
	@Override
	public boolean isSpecial() {
		return unknown;
	}

	@Override
	public boolean hasChildren() {
		// Delegates to CategoryRegistry with false as the second argument. What that flag selects
		// is decided there.
		return CategoryRegistry.hasChildren(this, false);
	}

	/**
	 * Only a top-level category that is not unknown can hold subcategories.
	 */
	@Override
	public boolean isExpandable() {
		// An unknown top-level category still reports false, so no subcategories can be placed
		// under the default category.
		return isTopLevel() && !unknown;
	}

	/**
	 * The unknown category is listed only while it carries an amount.
	 */
	@Override
	public boolean isHidden() {
		return unknown;
	}

	@Override
	public String toString() {
		return "Category " + super.toString() + ", bUnknown=" + unknown + ", bCreatedAsUnknown=" + createdAsUnknown;
	}
}
