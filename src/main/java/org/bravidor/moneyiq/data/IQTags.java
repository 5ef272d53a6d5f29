/*
 * Holds the user's tags in two views kept in step: an ordered list that sets display order and a
 * map from id for lookups. Editing works on a copy: beginEdit makes it, setEditingName changes it,
 * and finishEdit either saves it through saveTag, drops it, or deletes the original through
 * deleteTag. Each change fires a DM update and is pushed through IQFirebase. reloadTags and
 * reorderTags apply order maps received from elsewhere, sorting only when the current order
 * doesn't already match.
 */
package org.bravidor.moneyiq.data;

import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Provides access and management for user's tags.
 */
public class IQTags {

    public static int getDefaultColor() {
        return 0xffd8d8d8;
    }

    public static Tag getTagById(Long id) {
        return id == null ? null : tagsById.get(id);
    }

    public static Tag copyTag(Tag tag) {
        return new Tag(tag);
    }

    /**
     * Section id passed with every item update fired from finishEdit.
     */
    private static final Long TAGS_SECTION_ID = 200L;
    private static final ArrayList<Tag> tags = new ArrayList<>();
    private static final LongSparseArray<Tag> tagsById = new LongSparseArray<>();
    /**
     * Null when no edit is open; setEditingName needs beginEdit to have run first, or it throws
     * NullPointerException.
     */
    private static Tag editingTag;

    public enum FinishEditType { APPLY, DISCARD, DELETE }

    public static void setEditingName(String name) {
        editingTag.setName(name);
    }

    // Ends editing of the current tag
    public static boolean finishEdit(FinishEditType t) {
        Tag tag = getEditingTag();
        if (tag == null) return true;
        switch (t) {
            // An empty name returns false and keeps the editing copy, so the user can correct it.
            // Every other path returns true, even when saving or deleting changed nothing.
            case APPLY  : if (TextUtils.isEmpty(tag.getName())) return false;
                          setEditingTag(null);
                          boolean save = saveTag(tag, TAGS_SECTION_ID);
                          if (save) {
                              IQFirebase.pushTag(tag);
                              return true;
                          }
                          break;
            case DISCARD: setEditingTag(null);
                          break;
            case DELETE : setEditingTag(null);
                          // The affected transactions are collected before the tag is deleted, so
                          // Firebase can then strip this tag id from them.
                          ArrayList<IQTransaction> affectedTransactions = IQTransactions.getTransactionsForTag(tag);
                          boolean delete = deleteTag(tag.getId(), TAGS_SECTION_ID);
                          if (delete) {
                              IQFirebase.removeTagFromTransactions(tag.getId(), affectedTransactions);
                              return true;
                          }
                          break;
        }
        return true;
    }

    /**
     * Both collections are cleared and refilled in place, so references handed out by getTags and
     * getTagIdMap stay valid.
     */
    static void reloadTags(ArrayList<Tag> list, LongSparseArray<Integer> orders) {
        if (orders != null) sortTags(list, orders);
        tagsById.clear();
        tags.clear();
        tags.ensureCapacity(list.size());
        for (Tag tag : list) {
            tagsById.put(tag.getId(), tag);
            tags.add(tag);
        }
    }

    static boolean saveTag(Tag tag, Long sectionId) {
        Tag existing = getTagById(tag.getId());
        if (existing == null) {
            tagsById.put(tag.getId(), tag);
            addTag(tag);

            DM.fireItemUpdate(DM.UpdateType.TAG_CHANGED, tag, sectionId);
            return true;
        } else {
            DM.setUpdatesEnabled(false);
            // Non-short-circuit | makes both setters run even when the name already changed.
            // Updates are off while they run and back on before the single TAG_CHANGED event.
            if (existing.setName(tag.getName()) | existing.setColor(tag.getColor())) {
                DM.setUpdatesEnabled(true);

                DM.fireItemUpdate(DM.UpdateType.TAG_CHANGED, existing, sectionId);
                return true;
            }
            DM.setUpdatesEnabled(true);
            return false;
        }
    }

    /**
     * The tag is removed first and then placed before dest in the shortened list, or appended if
     * dest isn't found. Example: [A,B,C] moving C onto A gives [A,B], then [C,A,B]. The tag must
     * be in the list, because remove(-1) throws.
     */
    public static void moveTag(Tag tag, Tag dest) {
        if (Amounts.isEqual(tag, dest)) return;
        int index = tags.indexOf(tag);
        tags.remove(index);
        index = tags.indexOf(dest);
        int i = (index == -1) ? tags.size() : index;
        tags.add(i, tag);
        DM.fireUpdate(DM.UpdateType.TAGS_ORDER);
        IQFirebase.pushTagOrders();
    }

    static boolean deleteTag(Long tagId, Long sectionId) {
        Tag tag = getTagById(tagId);
        if (tag == null) return false;

        DM.setUpdatesEnabled(false);

        tagsById.delete(tagId);
        removeTag(tag);

        DM.setUpdatesEnabled(true);

        DM.fireItemUpdate(DM.UpdateType.TAG_DELETED, tag, sectionId);
        return true;
    }

    public static int indexOfTag(Tag tag) {
        return tags.indexOf(tag);
    }
    public static ArrayList<Tag> getTags() {
        return tags;
    }

    static boolean reorderTags(final LongSparseArray<Integer> orders)  {
        if (sortTags(tags, orders)) {
            DM.fireUpdate(DM.UpdateType.TAGS_ORDER);
            return true;
        }
        return false;
    }

    /**
     * Scans for a strictly rising order. Ids missing from orders count as Integer.MAX_VALUE, so
     * two unordered tags already count as out of order. At the first step that doesn't rise, such
     * as orders 1,3,2, it sorts the whole list by order, then name, then id, and returns true; an
     * already ordered list is left as it is and returns false.
     */
    private static boolean sortTags(ArrayList<Tag> tags, final LongSparseArray<Integer> orders) {
        int prev_i = Integer.MIN_VALUE;
        for (Tag destination : tags) {
            Integer i = orders.get(destination.getId());
            if (i == null) i = Integer.MAX_VALUE;
            if (i > prev_i) {
                prev_i = i; continue;
            }
            Collections.sort(tags, new Comparator<Tag>() {
                @Override
                public int compare(Tag o1, Tag o2) {
                    Integer i1 = orders.get(o1.getId());
                    i1 = i1 == null ? Integer.MAX_VALUE : i1;
                    Integer i2 = orders.get(o2.getId());
                    i2 = i2 == null ? Integer.MAX_VALUE : i2;
                    int res = i1 - i2;
                    if (res != 0) {
                        return res;
                    }
                    res = o1.getName().compareTo(o2.getName());
                    if (res != 0) {
                        return res;
                    }
                    return o1.getId() < o2.getId() ? -1 : (o1.getId() > o2.getId()) ? 1 : 0;
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Orders by position in the live list; a tag not in the list gets -1 and comes first. Each
     * comparison scans the list twice.
     */
    static final Comparator<Tag> ORDER_COMPARATOR = new Comparator<Tag>() {
        public int compare(Tag tag, Tag tag2) {
            return tags.indexOf(tag) - tags.indexOf(tag2);
        }
    };

    static LongSparseArray<Tag> getTagIdMap() {
        return tagsById;
    }

    public static void beginEdit(final Tag tag) {
        // A new tag gets a fresh id and the default color. An existing tag is copied, so the live
        // tag changes only when saveTag copies name and color back on APPLY.
        setEditingTag(tag == null ? new Tag(Amounts.newId(), IQTags.getDefaultColor()) : copyTag(tag));
    }
    public static Tag getEditingTag() {
        return editingTag;
    }

    private static void addTag(Tag t) {
        tags.add(t);
    }
    private static void removeTag(Tag t) {
        tags.remove(t);
    }
    private static void setEditingTag(Tag tag) {
        IQTags.editingTag = tag;
    }
}
