/*
 * One navigation element (title, icon, callback) from the JSON array that
 * JsBridge.configNavigationItems parses and passes to dispatchNavigationItems.
 */
package im.weshine.funny.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class JSNavigationItems implements Serializable {

    @Expose
    @SerializedName("callback")
    public String callback;


    @Expose
    @SerializedName("icon")
    public String icon;


    @Expose
    @SerializedName("title")
    public String title;
}
