package app.account;

import app.ui.TypefaceManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds the same tags in two static structures: tagsById for lookup and tagList for order. putTag
 * and replaceAll keep them in step.
 */
public abstract class TagRegistry {
    private static final Long LIMIT = 200L;
    
	private static final ArrayList tagList = new ArrayList();
	private static final HashMap tagsById = new HashMap();
	
	
	// Orders tags by their position in the registry list
	static final Comparator listOrder= new Comparator() {
		public int compareTags(IdLevel left, IdLevel right) {
			// Each comparison calls indexOf, so its cost grows with list length. A tag missing
			// from the list gets -1 and sorts first.
			return getTagList().indexOf(left) - getTagList().indexOf(right);
		}

		public int compare(Object o1, Object o2) {
			return compareTags((IdLevel)o1, (IdLevel)o2);
		}
	};


	static ArrayList getTagList() {
		return tagList;
	}
	
	private static void appendTag(IdLevel tag) {
		tagList.add(tag);
	}
	
	

   
    /**
     * Adds a tag without duplication.
     *
     * If a tag with the same ID has already been added, its attributes are updated instead.
     *
     * @param tag Tag to add (or update)
     * @param special extra data passed along with the change event (may be null)
     * @return true on success, false if no update or add occurred
     */
	static boolean putTag(IdLevel tag, Long special) {

		// If the id is already present, the existing object keeps its list position and only its
		// name and level are copied over.
		IdLevel otherTag = getTagById(tag.getId());
        if (otherTag == null) {
            tagsById.put(tag.getId(), tag);
            appendTag(tag);
            AppSettings.fireEventWithData(AppSettings.Event.TAG_CHANGED, tag, special);
        } else {
            // Update the tag (only fire if name or level changed)
        	boolean changed = false;
        	TypefaceManager.setEventsEnabled(false);
        		changed |= otherTag.setName(tag.getName());
        		changed |= otherTag.setLevel(tag.getLevel());
        	TypefaceManager.setEventsEnabled(true);
        	// No event fires when nothing changed.
        	if (!changed) {
        		return false;
        	}
        	
        	AppSettings.fireEventWithData(AppSettings.Event.TAG_CHANGED, otherTag, special);
        }

		return true;

	}



    /**
     * Get tag by ID
     *
     * @param tagId
     * @return tag or null (if not found)
     */
	public static IdLevel getTagById(Long tagId) {
		if (tagId == null) return null;

		return (IdLevel)tagsById.get(tagId);
	}
	

	/**
	 * Get the index of a tag
	 * 
	 * @param tag
	 * @return a non-negative integer on success, -1 on failure
	 */
	public static int indexOfTag(IdLevel tag) {
		return tagList.indexOf(tag);
	}
	

	/**
	 * Get all tags in the registry
	 * 
	 * @return collection of Tag objects
	 */
	static Collection getAllTags() {
		// Iteration follows HashMap order, not registry order.
		return tagsById.values();
	}
	
	



    /**
     * Replace all tags
     * 
     * Fires no change events.
     *
     * @param newTags a list of tags
     * @param orderHints a listing of custom order priorities by ID (optional)
     */
	static void replaceAll(ArrayList newTags, HashMap orderHints) {
		
		// Order newTags here if appropriate
		if (orderHints != null) {
			// This sorts the caller's newTags list in place.
			sortByPriority(newTags, orderHints);
		}
		
		// Replace tags
		tagsById.clear();
		tagList.clear();
		tagList.ensureCapacity(newTags.size());
		
		for (Iterator itr = newTags.iterator(); itr.hasNext();) {
			IdLevel t = (IdLevel)itr.next();
			// If ids repeat, the map keeps the last tag while the list keeps every copy.
			tagsById.put(t.getId(), t);
			tagList.add(t);
		}
		
	}
	
	
	/**
	 * Returns true only when it sorted. Tags with no hint count as Integer.MAX_VALUE, so they go
	 * last.
	 */
	private static boolean sortByPriority(ArrayList tags, final HashMap hints) {
		int lastHint = Integer.MIN_VALUE;
		
		// Check if already sorted by priority
		for (Iterator itr = tags.iterator(); itr.hasNext();) {
			IdLevel ot = (IdLevel) itr.next();
			Integer othIdx = (Integer) hints.get(ot.getId());
			if (othIdx == null) othIdx = Integer.MAX_VALUE;
			
			// Hints must strictly increase. For example, hints 1, 3, none skip the sort, but two
			// unhinted tags trigger it.
			if (othIdx > lastHint) {
				lastHint = othIdx;
				continue;
			};
			
			// If not...
			Collections.sort(tags, new Comparator() {

				public int compareByHint(IdLevel t1, IdLevel t2) {
					// Get order hint
					Integer hint1 = (Integer) hints.get(t1.getId());
					hint1 = hint1 == null  ?  Integer.MAX_VALUE  : hint1;
					Integer hint2 = (Integer) hints.get(t2.getId());
					hint2 = hint2 == null  ?  Integer.MAX_VALUE  :  hint2;
					
					int r = hint1 - hint2;
					if (r != 0) return r;

					// Equal hints are ordered by name, then by id.
					r = t1.getName().compareTo(t2.getName());
					if (r != 0) return r;

					if (t1.getId() <  t2.getId())  return -1;
					if (t1.getId() >  t2.getId())  return  1;
					
					return 0;
				}
				
				public int compare(Object o1, Object o2) {
					return compareByHint((IdLevel)o1, (IdLevel)o2);
				}
			});
			return true;
		}
		return false;
	}


	 
}
