package im.weshine.funny.bean;

import java.io.Serializable;

/**
 * What one share hands to ShareUtil.shareContent: the target platform and the content it carries.
 */
public class ShareContent implements Serializable {

    /** WeChatSession, WeChatTimeline, QQ, QZone, WeiBo, DingTalk, DownloadImage, DownloadVideo, store, StoreVideo or report */
    public String platform;

    /** web, app or image */
    public String type;

    /** the media behind a web share, such as video */
    public String mediaType;

    public String title;

    public String summary;

    /** the image (or thumbnail) that is downloaded and shared */
    public String url;

    /** the link the share opens */
    public String targetUrl;

    /** the file that store and StoreVideo save */
    public String downloadUrl;

    /** the post a report is about */
    public String reportId;
}
