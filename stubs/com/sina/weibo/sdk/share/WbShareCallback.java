package com.sina.weibo.sdk.share;

/**
 * Stand-in for the old Weibo share SDK's answer listener (not served).
 */
public interface WbShareCallback {
    void onWbShareSuccess();

    void onWbShareCancel();

    void onWbShareFail();
}
