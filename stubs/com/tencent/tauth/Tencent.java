package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the QQ SDK's entry class (the QQ SDK is not served by any registry, and there is no
 * QQ app here). It plays the QQ app: a login is answered as QQ answers after the user agrees, with
 * an openid and an access token made here (new at each login, "OPENID.RANDOM": the backend
 * stand-in reads the openid from it), delivered as the activity result (request 11101) that
 * {@link #onActivityResultData} turns into the listener's answer.
 */
public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    private static final String KEY_RESPONSE = "key_response";
    private static final String KEY_ERROR_CODE = "key_error_code";
    private static final String KEY_ERROR_MSG = "key_error_msg";

    private final String appId;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    /** The stand-in plays the QQ app, so single sign-on is always available. */
    public boolean isSupportSSOLogin(Activity activity) {
        return activity != null;
    }

    public int login(final Fragment fragment, String scope, IUiListener listener) {
        final Intent data = loginAnswer();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fragment.onActivityResult(REQUEST_LOGIN, Activity.RESULT_OK, data);
            }
        });
        return 0;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        answer(activity, REQUEST_LOGIN, loginAnswer());
        return 0;
    }

    /** QQ's answer arrives as the activity result of the request, as when QQ closes and the app resumes. */
    private static void answer(final Activity activity, final int requestCode, final Intent data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    m.invoke(activity, requestCode, Activity.RESULT_OK, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Hands the QQ app's answer carried in {@code data} to the listener. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
            return true;
        }
        int code = data.getIntExtra(KEY_ERROR_CODE, 0);
        if (code != 0) {
            listener.onError(new UiError(code, data.getStringExtra(KEY_ERROR_MSG), null));
            return true;
        }
        try {
            listener.onComplete(new JSONObject(data.getStringExtra(KEY_RESPONSE)));
        } catch (JSONException | NullPointerException e) {
            listener.onError(new UiError(-4, "bad response", String.valueOf(e.getMessage())));
        }
        return true;
    }

    // Share part: QQ's share page takes the request, and its answer comes back as the activity
    // result of request 10103 (QQ) or 10104 (QZone), which the host hands to onActivityResultData.
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        answerShare(activity, REQUEST_QQ_SHARE, params, 1, 5);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        answerShare(activity, REQUEST_QZONE_SHARE, params, 1, 1);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        answerShare(activity, REQUEST_QZONE_SHARE, params, 3, 3);
    }

    /** QQ refuses a request of another type, a page without title or link, or a missing local image. */
    private static String shareProblem(Bundle params, int webType, int imageType) {
        int type = params == null ? 0 : params.getInt("req_type", 0);
        if (type != webType && type != imageType) {
            return "传入参数有误!";
        }
        if (type == 1 && (TextUtils.isEmpty(params.getString("title")) || TextUtils.isEmpty(params.getString("targetUrl")))) {
            return "传入参数有误!";
        }
        List<String> images = new ArrayList<>();
        if (type == 5) {
            images.add(params.getString("imageLocalUrl"));
        } else if (type == 3 && params.getStringArrayList("imageUrl") != null) {
            images.addAll(params.getStringArrayList("imageUrl"));
        }
        if (type == 3 && images.isEmpty()) {
            return "传入参数有误!";
        }
        for (String image : images) {
            if (image == null || !new File(image).isFile()) {
                return "图片不存在";
            }
        }
        return null;
    }

    private void answerShare(Activity activity, int requestCode, Bundle params, int webType, int imageType) {
        String problem = shareProblem(params, webType, imageType);
        Intent data = new Intent();
        if (problem != null) {
            data.putExtra(KEY_ERROR_CODE, -6);
            data.putExtra(KEY_ERROR_MSG, problem);
        } else {
            JSONObject response = new JSONObject();
            try {
                response.put("ret", 0);
                response.put("req_type", params.getInt("req_type"));
                response.put("share_id", UUID.randomUUID().toString().replace("-", ""));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            data.putExtra(KEY_ERROR_CODE, 0);
            data.putExtra(KEY_RESPONSE, response.toString());
        }
        answer(activity, requestCode, data);
    }

    private Intent loginAnswer() {
        Intent data = new Intent();
        JSONObject response = new JSONObject();
        try {
            long expiresIn = 90L * 24 * 3600;
            response.put("ret", 0);
            response.put("openid", UUID.nameUUIDFromBytes((appId + context.getPackageName()).getBytes()).toString().replace("-", "").toUpperCase());
            response.put("access_token", response.getString("openid") + "." + UUID.randomUUID().toString().replace("-", "").toUpperCase());
            response.put("pay_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            response.put("expires_in", expiresIn);
            response.put("expires_time", System.currentTimeMillis() + expiresIn * 1000);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        data.putExtra(KEY_ERROR_CODE, 0);
        data.putExtra(KEY_RESPONSE, response.toString());
        return data;
    }
}
