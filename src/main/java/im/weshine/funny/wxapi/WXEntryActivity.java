/*
 * Receives the answers WeChat sends back and lets the OpenSDK API from ShareUtil parse the intent
 * and call onReq or onResp. An auth response goes to the static login listener and any other
 * response to the static share callback. Both listeners must be set before WeChat is opened. The
 * activity finishes once it has handled an answer or cannot handle the intent.
 */
package im.weshine.funny.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import im.weshine.funny.share.ShareUtil;

/**
 * WeChat's answers arrive here (WeChat starts {@code <package>.wxapi.WXEntryActivity}): the OpenSDK
 * reads the intent, and the answer goes to the waiting login (a {@link SendAuth.Resp}) or to the
 * waiting share.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public interface WxLoginListener {
        void onCode(String code);

        void onFail();

        void onCancel();
    }

    public interface WXCallback {
        void onSuccess(String respCode);

        void onFailure();

        void onCancel();
    }

    /**
     * Static so the code that starts a login or share can register before WeChat launches this
     * activity; they are not tied to any instance.
     */
    private static WxLoginListener loginListener;
    private static WXCallback callback;

    public static void setLoginListener(WxLoginListener listener) {
        loginListener = listener;
    }

    public static void setCallback(WXCallback wxCallback) {
        callback = wxCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the SDK cannot handle the intent no callback follows, so the activity closes at once.
        if (!ShareUtil.getWxApi().handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent when the running activity is reused.
        setIntent(intent);
        if (!ShareUtil.getWxApi().handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not acted on; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            // The login listener is read into a local but kept, so it also serves later logins,
            // unlike the share callback below.
            WxLoginListener listener = loginListener;
            if (listener != null) {
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    listener.onCode(((SendAuth.Resp) resp).code);
                } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    listener.onCancel();
                } else {
                    listener.onFail();
                }
            }
        } else {
            WXCallback shareCallback = callback;
            // Cleared before notifying, so each share gets at most one answer and a later response
            // without a new setCallback reaches no one.
            callback = null;
            if (shareCallback != null) {
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    // The code passed on success is errCode as text, so it is the same string for
                    // every success.
                    shareCallback.onSuccess(String.valueOf(resp.errCode));
                } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    shareCallback.onCancel();
                } else {
                    shareCallback.onFailure();
                }
            }
        }
        // Reached for both kinds of response, whether or not a listener was set.
        finish();
    }
}
