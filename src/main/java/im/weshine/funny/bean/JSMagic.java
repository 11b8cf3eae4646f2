/*
 * Web page payload with a word and a callback name, forwarded untouched by JsBridge.showMagicImage
 * to dispatchMagicImage.
 */
package im.weshine.funny.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class JSMagic implements Serializable {

    @Expose
    @SerializedName("callback")
    public String callback;


    @Expose
    @SerializedName("word")
    public String word;
}
