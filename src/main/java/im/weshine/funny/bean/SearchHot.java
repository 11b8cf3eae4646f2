/*
 * Holds one hot search word and its display color as Gson reads them from JSON.
 */
package im.weshine.funny.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SearchHot implements Serializable{

	@SerializedName("word")
	@Expose
	public String word;

	@SerializedName("color")
	@Expose
	public String color;
}
