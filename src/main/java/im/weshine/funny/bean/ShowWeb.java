/*
 * Gson-mapped web page entry with its url, a title read from the JSON key name, and a video flag.
 */
package im.weshine.funny.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ShowWeb implements Serializable{

	@SerializedName("isVideo")
	@Expose
	public boolean video;

	@SerializedName("url")
	@Expose
	public String url;

	@SerializedName("name")
	@Expose
	public String title;
}
