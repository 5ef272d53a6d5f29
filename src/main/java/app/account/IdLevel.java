/*
 * Pairs an id with a tree depth and a display name. Equality and hash use only the id, so level
 * and name can change without moving an instance within a hash set or map. Setters return whether
 * the value changed.
 */
package app.account;

import android.text.TextUtils;

import app.ui.HashUtils;

public class IdLevel {

	private Long id;
	private int level;
	private String name;

	IdLevel (Long id, int level) {
		this.id = id;
		this.level = level;
		this.name = "";
	}

	public int getLevel () { return level; }
	public Long getId () { return id; }
	public String getName () { return name; }

	boolean setLevel (int value) {
		if (level != value) {
			level = value;
			return true;
		}
		return false;
	}
	boolean setName (String value) {
		// A null value is ignored and keeps the current name.
		if (value != null && !TextUtils.equals (name, value)) {
			name = value;
			return true;
		}
		return false;
	}

	@Override
	public boolean equals (Object o) { return (o == this) || ((o instanceof IdLevel) && CommonUtils.equalsLong (id, ((IdLevel) o).id)); }
	@Override
	public int hashCode () { return HashUtils.hashLong (id); }

}
