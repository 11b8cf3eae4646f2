package com.android.dingtalk.share.ddsharemodule.message;

/**
 * Stand-in for DingTalk's send request (not served).
 */
public class SendMessageToDD {
    public static class Req {
        public DDMediaMessage mMediaMessage;

        public boolean checkArgs() {
            return mMediaMessage != null && mMediaMessage.mMediaObject != null && mMediaMessage.mMediaObject.checkArgs();
        }
    }
}
