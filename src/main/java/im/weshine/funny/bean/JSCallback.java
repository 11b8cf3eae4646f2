/*
 * Web page payload naming a JavaScript callback, read by JsBridge.showCallback and
 * showPostFeedView.
 */
package im.weshine.funny.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class JSCallback implements Serializable {

    @Expose
    @SerializedName("callback")
    public String callback;
}
