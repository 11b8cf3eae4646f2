/*
 * Gson binding for one ad entry from the server; each annotated field takes the JSON key named in
 * its SerializedName.
 */
package im.weshine.funny.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AdsInfo implements Serializable{

    @Expose
    @SerializedName("id")
    public String adId;

    @Expose
    @SerializedName("name")
    public String adName;

    @Expose
    @SerializedName("imgurl")
    public ImageUrls imageUrls;

    /**
     * Carries no Gson annotation, so it is not filled from the imgurl key, which goes to
     * imageUrls; AdInfoL copies this field as is.
     */
    public String imgUrl;

    @Expose
    @SerializedName("startDateTime")
    public String startDateTime;

    @Expose
    @SerializedName("endDateTime")
    public String endDateTime;

    @Expose
    @SerializedName("openType")
    public int openType;

    @Expose
    @SerializedName("url")
    public String url;

    @Expose
    @SerializedName("lastmodify")
    public long lastModify;

    /**
     * Image links per resolution, keyed by width_height strings.
     */
    public class ImageUrls {
        @Expose
        @SerializedName("1280_720")
        public String image720p;

        @Expose
        @SerializedName("1920_1080")
        public String image1080p;

        @Expose
        @SerializedName("2560_1440")
        public String image1440p;
    }
}
