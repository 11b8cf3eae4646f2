/*
 * Parsed from the web page's JSON by JsBridge.showShare, which opens a ShareDialog only when data
 * and list are both present; list, the custom platforms and data describe what to offer and what
 * to share.
 */
package im.weshine.funny.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * webView 通知 Native 显示分享
 */
public class JSShare implements Serializable {

    @Expose
    @SerializedName("type")
    public String type;

    @Expose
    @SerializedName("callback")
    public String callback;

    @Expose
    @SerializedName("list")
    public List<String> list;

    @Expose
    @SerializedName("custom")
    public List<Platform> custom;

    @Expose
    @SerializedName("data")
    public Data data;

    /**
     * An extra share entry with its own index, icon, title and callback.
     */
    public static class Platform implements Serializable {
        @Expose
        @SerializedName("index")
        public int index;

        @Expose
        @SerializedName("icon")
        public String icon;

        @Expose
        @SerializedName("title")
        public String title;

        @Expose
        @SerializedName("callback")
        public String callback;
    }

    /**
     * Non-static inner class, so each Data instance is tied to an enclosing JSShare; it holds the
     * content being shared, from text and links to a video url.
     */
    public class Data implements Serializable {
        @Expose
        @SerializedName("type")
        public String type;

        @Expose
        @SerializedName("reportId")
        public String reportId;

        @Expose
        @SerializedName("title")
        public String title;

        @Expose
        @SerializedName("content")
        public String content;

        @Expose
        @SerializedName("icon")
        public String icon;

        @Expose
        @SerializedName("url")
        public String url;

        @Expose
        @SerializedName("videoUrl")
        public String videoUrl;
    }

    public JSShare() {
    }

    /**
     * Fills data with an empty Data so native code can set its fields before handing the object
     * on.
     */
    public JSShare(boolean isWeb) {
        data = new Data();
    }

}
