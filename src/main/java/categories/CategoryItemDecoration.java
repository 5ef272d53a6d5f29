package categories;

import accounts.ui.AccountPrefsItemDecoration;

/**
 * Spacing of the category editor list (CategoryListAdapter, inside its drag-and-drop wrapper). Its
 * view types are the account editor's: 1 a section header, 2 a setting row, 3 a subcategory row and
 * 4 an archive or delete row, so the account editor's gaps and backdrops serve it as they are.
 */
public class CategoryItemDecoration extends AccountPrefsItemDecoration {
}
