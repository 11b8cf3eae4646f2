/*
 * JsBridge.showToast branches on type: 1 and 2 show and hide the activity dialog, 3 and 4 show
 * content as a toast.
 */
package im.weshine.funny.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * webView 通知 Native 显示 Toast
 */
public class JSToast implements Serializable {

    @Expose
    @SerializedName("type")
    public int toastType;

    @Expose
    @SerializedName("content")
    public String content;
}
