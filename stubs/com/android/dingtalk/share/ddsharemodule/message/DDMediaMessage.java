package com.android.dingtalk.share.ddsharemodule.message;

/**
 * Stand-in for DingTalk's share message (DingTalk's share SDK is not served): the media part with
 * its title, text and image link.
 */
public class DDMediaMessage {
    public IMediaObject mMediaObject;
    public String mTitle;
    public String mContent;
    public String mUrl;

    /** A part DingTalk can show; it tells whether it holds what DingTalk needs. */
    public interface IMediaObject {
        boolean checkArgs();
    }
}
