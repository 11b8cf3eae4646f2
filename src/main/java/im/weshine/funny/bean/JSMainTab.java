/*
 * Holds the tab index a web page asks JsBridge.showMainTab to switch to.
 */
package im.weshine.funny.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class JSMainTab implements Serializable {

    @Expose
    @SerializedName("index")
    public int tabIndex;
}
