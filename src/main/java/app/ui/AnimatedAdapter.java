/*
 * Keeps the adapter's rows in an ItemList, a sequence of groups of entries addressed by one flat
 * position, and tells the RecyclerView how the rows changed. A subclass fills a fresh list through
 * computeTargetPosition. dispatchDiffFull walks that list against the current one, inserting
 * missing entries, dropping skipped ones and issuing notify calls, each deferred until the view is
 * not computing layout. resetAndCount instead clears and refills the list in place and notifies a
 * full data change. An entry's position field serves as its view type, and entry ids serve as
 * stable ids when the adapter has them.
 */
package app.ui;

import app.account.CommonUtils;

import android.util.Pair;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public abstract class AnimatedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * The single list behind counts, view types, ids and binding; it is changed by removeItemAt,
	 * dispatchDiffFull and resetAndCount, and subclasses reach it through getItemList.
	 */
	private final ItemList items = new ItemList();

	public static class ItemViewHolder extends RecyclerView.ViewHolder {

		public ItemViewHolder(View itemView) {
			super(itemView);
		}

	}

	/**
	 * Item entries kept in groups, addressed by a flat position.
	 */
	public static class ItemList implements Cloneable {

		public static class Group {
			Long id;
			Integer startPosition;
			Integer endPosition;

			public Group(Long id) {
				this.id = id;
			}

			ArrayList<Entry> entries;
			Object _internalData;

			{
				id = null;
				startPosition = null;
				endPosition = null;
				_internalData = null;
				entries = new ArrayList<>();
			}

			public int size() {
				return entries.size();
			}
		}

		public static class Entry {
			/**
			 * Read by the adapter as the item view type, not as a list index; indexOfMatching
			 * compares it as part of an entry's identity.
			 */
			int position;

			public Entry(int position) {
				this(position, null);
			}

			public Object getData() {
				return data;
			}

			public int getPosition() {
				return position;
			}

			Object data;
			long id;
			long groupId;

			{
				// -1 marks an id not yet assigned, which insertItem replaces; groupId becomes the
				// owning group's id, which is -1 for each group insertItem creates.
				id = -1;
				groupId = -1;
				data = null;
			}

			public Entry(int position, Object data) {
				this.position = position;
				this.data = data;
			}
		}

		private ArrayList<Group> groups;
		/**
		 * nextId pre-increments this, so the first id handed out is 1.
		 */
		private long lastId;
		/**
		 * Total entries across all groups, kept in step by insertItem and removeRangeAt so size()
		 * does not sum the groups.
		 */
		private int count;

		static void clearList(ItemList list) {
			list.resetState();
		}

		private void resetState() {
			groups.clear();
			count = 0;
			// Also restarts id numbering, so ids issued after a reset begin again at 1.
			lastId = 0;
		}

		{
			groups = new ArrayList<>();
			lastId = 0;
			count = 0;
		}

		static int findIndex(ItemList list, Long item, Entry entry, int searchIndex) {
			return list.indexOfMatching(item, entry, searchIndex);
		}

		static boolean removeRange(ItemList list, int index, int size) {
			return list.removeRangeAt(index, size);
		}

		/**
		 * Returns the first position from searchIndex on whose entry has the given id or
		 * equals the given entry in type, data and group; -1 if there is none.
		 */
		private int indexOfMatching(Long item, Entry entry, int searchIndex) {
			// i is the flat position of the entry under test, starting at searchIndex and
			// advancing across group boundaries.
			int i = searchIndex;
			Pair<Integer, Integer> result = locate(searchIndex);
			if (result != null) {
				int off = result.second, group = result.first;
				// Only the first group starts at the located offset; off is reset to 0 on each
				// step to a later group.
				for (; group < groups.size(); group++, off = 0) {
					Group g = groups.get(group);
					for (int j = off; j < g.size(); j++, i++) {
						Entry e = g.entries.get(j);
						// An id match is checked first; otherwise an entry matches when view type,
						// data (compared null-safely) and group id are all equal, and the entry's
						// own id is ignored.
						if ((item != null && (item.equals(e.id)))) {
							return i;
						} else if ((entry != null && entry.position == e.position
								&& CommonUtils.equalsNullSafe(entry.data, e.data)
								&& entry.groupId == e.groupId)) {
							return i;
						}
					}
				}
			}
			return -1;
		}

		private long nextId() {
			return ++lastId;
		}

		private boolean removeRangeAt(int index, int size) {
			Pair<Integer, Integer> result = locate(index);
			if (result == null) {
				return false;
			}
			int i = 0;
			if (size == 0) {
				return false;
			}
			// Each step removes at the same offset, because later entries shift down into it. When
			// the offset reaches the group's end, an emptied group is dropped so the next group
			// slides into the same index; otherwise the walk moves on to the next group. Example:
			// groups [A,B][C], index 1, size 2: B goes, group 0 now ends at offset 1 so the walk
			// moves to group 1, then C goes and its empty group is dropped. Stops early at the
			// list's end but still returns true.
			for (int group = result.first, off = result.second; i < size && group < groupCount(); i++) {
				Group g = groups.get(group);
				g.entries.remove(off);
				count--;
				int s = g.size();
				if (s == off) {
					if (s == 0) {
						groups.remove(group);
					} else {
						group++;
					}
					off = 0;
				}
			}
			return true;
		}

		private Group groupAt(int groupIndex) {
			return (groupIndex < 0 || groupIndex >= groups.size()) ? null : groups.get(groupIndex);
		}

		@Override
		protected Object clone() {
			try {
				ItemList clone = (ItemList) super.clone();
				// The groups list is cloned shallowly, so the copy shares the same Group objects
				// and their entry lists.
				clone.groups = (ArrayList<Group>) groups.clone();
				clone.lastId = lastId;
				clone.count = count;
				return clone;
			} catch (CloneNotSupportedException e) {
				throw new InternalError();
			}

		}

		public long addItem(int position) {
			return addItemEntry(new Entry(position));
		}

		public long addItemWithData(int position, Object data) {
			return addItemEntry(new Entry(position, data));
		}

		public long addItemEntry(Entry entry) {
			return insertItem(/* itemId= */null, entry, /* location= */null);
		}

		/**
		 * Inserts the entry at the given group and offset, or appends it to the last group when
		 * location is null. Assigns a new id when neither itemId nor the entry carries one.
		 */
		public long insertItem(Long itemId, Entry entry, Pair<Integer, Integer> location) {
			// Id precedence: an explicit itemId, then an id already on the entry, then a fresh
			// one; a reinserted entry, as in moveItem, therefore keeps its id.
			long id = itemId == null ? (entry.id != -1 ? entry.id : nextId()) : itemId;
			entry.id = id;
			Group group;
			if (location != null) {
				// A group index outside the list adds a new group at the end instead of failing.
				if ((group = groupAt(location.first)) == null) {
					groups.add(group = new Group(-1L));
				}
			} else if (!groups.isEmpty()) {
				group = groups.get(groups.size() - 1);
			} else {
				groups.add(group = new Group(-1L));
			}
			entry.groupId = group.id;
			// An offset past the group's size is clamped, so it appends.
			group.entries.add(
					location == null ? group.entries.size() : Math.min(group.entries.size(), location.second),
					entry);
			count++;
			return entry.id;
		}

		public Entry getItem(int position) {
			if (position == -1) {
				return null;
			}
			// Subtracts each group's size until the position falls inside one; a position at or
			// past size() yields null.
			for (Group g : groups) {
				if (g.entries.size() > position) {
					return g.entries.get(position);
				} else {
					position -= g.entries.size();
				}
			}
			return null;
		}

		public long getItemId(int position) {
			// Throws NullPointerException for an out-of-range position, because getItem then
			// returns null.
			return getItem(position).id;
		}

		/**
		 * Returns (group index, offset in group); e.g. with groups of sizes 2 and 3, position 3
		 * gives (1, 1). -1 or a position at or past size() gives null.
		 */
		public Pair<Integer, Integer> locate(int position) {
			if (position == -1) {
				return null;
			}
			for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
				Group group = groups.get(groupIndex);
				if (position < group.size()) {
					return Pair.create(groupIndex, position);
				}
				position -= group.size();
			}
			return null;
		}

		public int nextPosition(int current) {
			int p = current + 1;
			// -1 means no position on both input and output; the last position also yields -1.
			return current != -1 && (p < size()) ? p : -1;
		}

		public int size() {
			return count;
		}

		public int groupCount() {
			return groups.size();
		}

		public void moveItem(int from, int to) {
			Entry entry = getItem(from);
			if (entry == null) {
				return;
			}
			Pair<Integer, Integer> target = locate(to);
			if (target == null) {
				return;
			}
			// Moving forward, the entry is inserted just after the target before the source is
			// removed, so the insertion leaves the source position intact and the entry ends up at
			// to. Moving backward, the source lies after the target, so removing it first leaves
			// the located target in place.
			if (to > from) {
				insertItem(null, entry, Pair.create(target.first, target.second + 1));
				removeItem(from);
			} else {
				removeItem(from);
				insertItem(null, entry, target);
			}
		}

		public boolean removeItem(int position) {
			return removeRangeAt(position, 1);
		}
	}

	public void removeItemAt(int position) {
		// Notifies only when something was removed, so an invalid position sends no notification.
		if (items.removeItem(position)) {
			notifyItemRemoved(position);
		}
	}

	public int dispatchDiff(RecyclerView targetRecyclerView) {
		return dispatchDiffFull(targetRecyclerView, true);
	}

	/**
	 * Merges a freshly computed item list into the current one, notifying insertions, removals
	 * and changes. Returns the first inserted position, or the computed target position when
	 * animation is set.
	 */
	public int dispatchDiffFull(RecyclerView target, boolean animation) {
		// Stays -1 unless an entry is inserted or, with animation on, the subclass's chosen index
		// is reached.
		int selected = -1;
		ItemList newItems = new ItemList();
		// i is the position in the current list aligned with newIndex; removing counts a run of
		// consecutive insertions starting at removedAt, which is reported as one range insert.
		int selectedAt = computeTargetPosition(newItems), i = 0, removing = 0, removedAt = -1;
		// Example: current [A,B,C], new [A,C,D]. A matches at 0 and is notified as changed. C
		// matches at 2, so B is removed and range (1,1) is notified as removed, then position 1 as
		// changed. D is not found from 2 and is appended at 2, with a range insert (2,1) after the
		// loop. With no target hit, 2 is returned.
		for (int newIndex = 0; newIndex < newItems.size(); newIndex++) {
			i = Math.min(i, items.size());
			ItemList.Entry entry = newItems.getItem(newIndex);
			// Searches only from i on, so entries before i are never reconsidered, and ids play no
			// part because none is passed.
			int match = ItemList.findIndex(items, null, entry, i);
			if (match == -1) {
				// A copy, so the current list never shares Entry objects with newItems, and
				// insertItem gives it a fresh id. locate(i) is null when i equals the size, which
				// makes insertItem append to the last group.
				ItemList.Entry clone = new ItemList.Entry(entry.position, entry.data);
				items.insertItem(null, clone, items.locate(i));
				if (removing == 0) {
					removedAt = i;
				}
				removing++;
				if (selected == -1) {
					selected = i;
				}
			} else {
				if (removing != 0) {
					// Copied into locals because the lambda may run later from a posted callback,
					// after removing and removedAt have changed.
					int r = removing, idx = removedAt;
					runWhenNotComputingLayout(target, () -> dispatchInsert(idx, r));
					removing = 0;
				}
				// Entries between i and the match have no counterpart in the new list. They are
				// removed and notified as a removed range, after which the match sits at i and is
				// notified as changed.
				int x = match - i;
				if (x > 0) {
					ItemList.removeRange(items, i, x);
					int removeAt = i;
					runWhenNotComputingLayout(target, () -> dispatchChange(removeAt, x));
				}
				int finalRemoveAt = i;
				runWhenNotComputingLayout(target, () -> dispatchRemove(finalRemoveAt));
			}

			// Replaces the first-insert choice with the aligned position of the subclass's target
			// index.
			if (animation && selectedAt == newIndex) {
				selected = i;
			}
			i++;
		}
		if (removing != 0) {
			int r = removing, idx = removedAt;
			runWhenNotComputingLayout(target, () -> dispatchInsertTail(idx, r));
		}
		int remaining = 0;
		// Runs at most once because of the break: everything from i on has no counterpart in the
		// new list and is removed as one range.
		while (!((remaining = items.size() - i) <= 0)) {
			ItemList.removeRange(items, i, remaining);
			int r = remaining, p = i;
			runWhenNotComputingLayout(target, () -> dispatchChangeTail(p, r));
			break;
		}
		RecyclerView t = target;
		runWhenNotComputingLayout(target, t::invalidateItemDecorations);
		return selected;
	}

	private void dispatchInsert(int index, int removing) {
		notifyItemRangeInserted(index, removing);
	}

	private void dispatchChange(int removeIndex, int size) {
		notifyItemRangeRemoved(removeIndex, size);
	}

	private void dispatchRemove(int removeAt) {
		notifyItemChanged(removeAt);
	}

	private void dispatchInsertTail(int idx, int removing) {
		notifyItemRangeInserted(idx, removing);
	}

	private void dispatchChangeTail(int p, int remaining) {
		notifyItemRangeRemoved(p, remaining);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		// -1 is RecyclerView.NO_ID.
		return hasStableIds() ? items.getItemId(position) : -1;
	}

	@Override
	public int getItemViewType(int position) {
		return items.getItem(position).position;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
		onBindItem(holder, pos);
	}

	/**
	 * Re-attaches the adapter with the item animator detached, restoring the animator afterwards.
	 */
	public void refreshWithoutAnimation(RecyclerView recyclerView) {
		// Setting the same adapter again makes RecyclerView rebind its views. The animator is
		// restored only in a posted callback, so that pass runs without item animations.
		RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
		recyclerView.setItemAnimator(null);
		RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
		recyclerView.setAdapter(adapter);
		AppUtils.postOnUiThread(() -> setItemAnimatorSafe(recyclerView, animator));
	}

	private static void setItemAnimatorSafe(RecyclerView recyclerView, RecyclerView.ItemAnimator animator) {
		recyclerView.setItemAnimator(animator);
	}

	private void runWhenNotComputingLayout(RecyclerView target, Runnable runnable) {
		// RecyclerView rejects adapter notifications while it computes layout, so the work is
		// posted and rechecked through runPostLayout, reposting for as long as layout is still
		// being computed.
		if (target.isComputingLayout()) {
			AppUtils.postOnUiThread(() -> runPostLayout(target, runnable));
		} else {
			runnable.run();
		}
	}

	private void runPostLayout(RecyclerView target, Runnable runnable) {
		runWhenNotComputingLayout(target, runnable);
	}

	protected ItemList getItemList() {
		return items;
	}

	public Object getItemData(int position) {
		return items.getItem(position).getData();
	}

	protected abstract boolean onBindItem(RecyclerView.ViewHolder holder, int idx);

	public int computeSelectedPosition() {
		// Fills a throwaway list only to obtain the position, leaving the shown items untouched.
		return computeTargetPosition(new ItemList());
	}

	/**
	 * Fills the given list with the items to show and returns the position to select.
	 */
	protected abstract int computeTargetPosition(ItemList targetList);

	public int resetAndCount() {
		ItemList.clearList(items);
		int selectedAt = computeTargetPosition(items);
		notifyDataSetChanged();
		return selectedAt;
	}
}
