/*
 * Payload a web page sends to show images natively: an id, an index and a list whose entries each
 * pair an image url with a link url; JsBridge passes it to BigImageActivity or
 * MediaBrowseActivity.
 */
package im.weshine.funny.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class JSBigImage implements Serializable {

    @Expose
    @SerializedName("id")
    public String galleryId;

    @Expose
    @SerializedName("index")
    public int index;

    @Expose
    @SerializedName("list")
    public ArrayList<Image> images;

    public class Image implements Serializable {
        @Expose
        @SerializedName("link")
        public String linkUrl;

        @Expose
        @SerializedName("url")
        public String imageUrl;
    }
}
