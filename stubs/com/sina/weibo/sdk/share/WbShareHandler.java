package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Stand-in for the old Weibo share SDK's share entry (that 4.x SDK is not served, and there is no
 * Weibo app here). It plays the Weibo app: a message it can post is answered as posted, one it
 * cannot (nothing to post, a missing image file, a card without a link) as failed. Like Weibo, it
 * answers by bringing the calling activity back with a result intent ({@code onNewIntent}), which
 * the activity hands to {@link #doResultIntent}.
 */
public class WbShareHandler {
    private static final String KEY_ERR_CODE = "_weibo_resp_errcode";
    private static final String KEY_ERR_MSG = "_weibo_resp_errstr";
    private static final int ERR_OK = 0;
    private static final int ERR_CANCEL = 1;
    private static final int ERR_FAIL = 2;

    private final Activity activity;
    private boolean registered;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean registerApp() {
        registered = activity != null;
        return registered;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        String problem = problemOf(message);
        final Intent answer = new Intent(activity, activity.getClass());
        answer.putExtra(KEY_ERR_CODE, problem == null ? ERR_OK : ERR_FAIL);
        answer.putExtra(KEY_ERR_MSG, problem);
        Log.i("WbShareHandler", "weibo share: " + (problem == null ? "posted" : problem));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method m = Activity.class.getDeclaredMethod("onNewIntent", Intent.class);
                    m.setAccessible(true);
                    m.invoke(activity, answer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private String problemOf(WeiboMultiMessage message) {
        if (!registered) {
            return "app not registered";
        }
        if (message == null || (message.textObject == null && message.imageObject == null && message.mediaObject == null)) {
            return "empty message";
        }
        if (message.imageObject != null && (TextUtils.isEmpty(message.imageObject.imagePath) || !new File(message.imageObject.imagePath).isFile())) {
            return "image not found";
        }
        if (message.mediaObject != null && TextUtils.isEmpty(message.mediaObject.actionUrl)) {
            return "web page without link";
        }
        return null;
    }

    /** Reads Weibo's answer from the intent; an intent that carries none is left alone. */
    public void doResultIntent(Intent intent, WbShareCallback callback) {
        if (intent == null || callback == null || !intent.hasExtra(KEY_ERR_CODE)) {
            return;
        }
        switch (intent.getIntExtra(KEY_ERR_CODE, ERR_FAIL)) {
            case ERR_OK:
                callback.onWbShareSuccess();
                break;
            case ERR_CANCEL:
                callback.onWbShareCancel();
                break;
            default:
                callback.onWbShareFail();
                break;
        }
    }
}
