/*
 * Parsed by JsBridge.showCommentInputView and passed to dispatchCommentInput when not null.
 */
package im.weshine.funny.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * web 通知 native 打开键盘输入
 */
public class JSInput implements Serializable {

    @Expose
    @SerializedName("clear")
    public boolean clear;


    @Expose
    @SerializedName("callback")
    public String callback;


    /**
     * Maps the JSON key default, which is a Java keyword and so cannot be a field name.
     */
    @Expose
    @SerializedName("default")
    public String defaultText;

    @Expose
    @SerializedName("show")
    public boolean show;
}
