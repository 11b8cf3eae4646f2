package com.android.dingtalk.share.ddsharemodule.message;

import android.text.TextUtils;

/**
 * Stand-in for DingTalk's image part (not served): a remote image link.
 */
public class DDImageMessage implements DDMediaMessage.IMediaObject {
    public String mImageUrl;

    @Override
    public boolean checkArgs() {
        return !TextUtils.isEmpty(mImageUrl);
    }
}
