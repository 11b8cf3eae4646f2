package com.android.dingtalk.share.ddsharemodule.message;

import android.text.TextUtils;

/**
 * Stand-in for DingTalk's web page part (not served): the link.
 */
public class DDWebpageMessage implements DDMediaMessage.IMediaObject {
    public String mUrl;

    @Override
    public boolean checkArgs() {
        return !TextUtils.isEmpty(mUrl);
    }
}
