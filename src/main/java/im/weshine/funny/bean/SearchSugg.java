/*
 * A search suggestion read from JSON that sorts by weight, so a natural-order sort puts lower
 * weights first.
 */
package im.weshine.funny.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SearchSugg implements Serializable, Comparable {

	@SerializedName("name")
	@Expose
	public String name;

	@SerializedName("weight")
	@Expose
	public int weight;

	/**
	 * Negative when this weight is smaller, zero when equal.
	 */
	public int compareWeight(SearchSugg y) {
		return weight - y.weight;
	}

	@Override
	public int compareTo(Object o) {
		return this.compareWeight((SearchSugg) o);
	}
}
