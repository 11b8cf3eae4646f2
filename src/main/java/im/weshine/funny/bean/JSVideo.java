/*
 * Video description from a web page (urls, cover, title, id, summary); JsBridge.playVideo parses
 * it and by default hands it to Player2Activity.start.
 */
package im.weshine.funny.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class JSVideo implements Serializable {

    @Expose
    @SerializedName("videoUrl")
    public String videoUrl;

    @Expose
    @SerializedName("shareUrl")
    public String shareUrl;

    @Expose
    @SerializedName("coverUrl")
    public String coverUrl;

    @Expose
    @SerializedName("title")
    public String title;

    @Expose
    @SerializedName("id")
    public String videoId;

    @Expose
    @SerializedName("summary")
    public String summary;
}
