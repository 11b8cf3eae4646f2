/*
 * Keeps a most-recent-first list of search entries, capped at a fixed limit, seeded from an
 * existing list and updated as new entries arrive.
 */
package im.weshine.funny.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchHis<T> implements Serializable{
	private List<T> items;
	private int limit;
	
	public SearchHis(int limit, List<T> recents) {
		items = new ArrayList<T>();
		this.limit = limit;
		if (recents != null) {
			if (recents.size() <= this.limit) {
				items.addAll(recents);
			} else {
				// Longer input keeps only its first limit entries.
				items.addAll(recents.subList(0, limit));
			}
		}
	}

	public int size() {
		return items.size();
	}

	/**
	 * Moves an equal entry to the front or inserts a new one there, then drops the last; with
	 * limit 3, [a,b,c] plus d gives [d,a,b].
	 */
	public void addRecent(T newItem) {
		if (newItem == null) {
			return;
		}
		for (T item : items) {
			if (newItem.equals(item)) {
				items.remove(item);
				break;
			}
		}
		items.add(0, newItem);
		if (items.size() > limit) {
			items.remove(limit);
		}
	}

	public List<T> getItems() {
		return items;
	}

	public T getItem(int pos) {
		if (items.size() <= pos) {
			return null;
		}
		return items.get(pos);
	}

	public void removeAt(int index) {
		if(index < items.size()) {
			items.remove(index);
		}
	}

	public void clear() {
		items.clear();
	}
}
