/*
 * Drives user login by phone code, WeChat or QQ and reports the outcome through an optional
 * LoginCallback. Each path first checks the network and, where needed, that the activity is still
 * alive. It then gets a code or token from its dialog or SDK and passes it to requestLogin as a
 * signed LOGIN_URL request. requestLogin shows the activity's progress dialog, saves a returned
 * Login to UserPrefs and reports success, or shows a toast and reports failure.
 */
package im.weshine.funny.share.login;

import android.support.v4.app.Fragment;

import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.bean.BaseBean;
import im.weshine.funny.bean.Login;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.net.HttpRequest;
import im.weshine.funny.net.SignedUrl;
import im.weshine.funny.share.ShareUtil;
import im.weshine.funny.ui.activity.BaseActivity;
import im.weshine.funny.ui.dialog.PhoneLoginDialog;
import im.weshine.funny.util.DeviceUtil;
import im.weshine.funny.util.ToastUtils;
import im.weshine.funny.wxapi.WXEntryActivity;

import java.lang.ref.SoftReference;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

	/**
	 * Held through a SoftReference, so each use re-reads get(), which can return null once the
	 * activity is gone.
	 */
	private SoftReference<BaseActivity> activityRef;
	/**
	 * Created once and reused; its listener is bound only when the dialog is first created.
	 */
	private PhoneLoginDialog phoneDialog;
	private LoginCallback callback;

	public LoginManager(BaseActivity activity) {
		activityRef = new SoftReference<>(activity);
	}

	public LoginManager(BaseActivity activity, LoginCallback callback) {
		this(activity);
		this.callback = callback;
	}

	public void loginByPhone() {
		if (DeviceUtil.getNetworkType() == 0) {
			ToastUtils.showLongToast("没有网络");
			if (callback != null) {
				callback.onLoginFailed();
			}
			return;
		}

		// A missing activity fails before any dialog is built, because showing the dialog needs
		// the activity's fragment manager.
		if (activityRef.get() == null) {
			if (callback != null) {
				callback.onLoginFailed();
			}
			return;
		}

		if (phoneDialog == null) {
			phoneDialog = new PhoneLoginDialog();
			phoneDialog.setListener(new PhoneLoginDialog.PhoneLoginListener() {
				@Override
				public void onCancel() {
					ToastUtils.showToast("取消");

					if (callback != null) {
						callback.onLoginFailed();
					}
				}

				@Override
				public void onLogin(String phone, String code) {
					SignedUrl url = new SignedUrl(ApiConfig.LOGIN_URL);
					url.addParam("account", "phone");
					// The code is sent as an MD5 hash, while the phone number is sent unchanged.
					url.addParam("code", DeviceUtil.md5(code));
					url.addParam("phonenum", phone);

					requestLogin(url.buildSignedUrl());
				}
			});
		}
		// Skips show while the dialog is already on screen, so repeated calls do not stack it.
		if (phoneDialog.getDialog() == null || !phoneDialog.getDialog().isShowing()) {
			phoneDialog.show(activityRef.get().getSupportFragmentManager(), "phone_login");
		}
	}

	public void loginByWechat() {
		if (DeviceUtil.getNetworkType() == 0) {
			ToastUtils.showLongToast("没有网络");
			if (callback != null) {
				callback.onLoginFailed();
			}
			return;
		}
		IWXAPI api = ShareUtil.getWxApi();
		if (api == null || !api.isWXAppInstalled()) {
			ToastUtils.showToast("请安装最新版微信");
			if (callback != null) {
				callback.onLoginFailed();
			}
			return;
		}
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		api.sendReq(req);

		// The listener is set after sendReq, and the code comes back through WXEntryActivity. Only
		// onCode clears it; after onFail or onCancel it stays registered.
		WXEntryActivity.setLoginListener(new WXEntryActivity.WxLoginListener() {

			@Override
			public void onCode(String code) {
				SignedUrl url = new SignedUrl(ApiConfig.LOGIN_URL);
				url.addParam("account", "wechat");
				url.addParam("code", code);
				requestLogin(url.buildSignedUrl());

				// Cleared after the request starts, so a later WeChat callback to this listener
				// cannot start a second login.
				WXEntryActivity.setLoginListener(null);
			}

			@Override
			public void onFail() {
				ToastUtils.showToast("登陆失败");
				if (callback != null) {
					callback.onLoginFailed();
				}
			}

			@Override
			public void onCancel() {
				ToastUtils.showToast("取消");
				if (callback != null) {
					callback.onLoginFailed();
				}
			}
		});

	}

	public IUiListener loginByQq(Fragment fragment) {
		// Unlike the other paths, this one checks the activity before the network.
		if (activityRef.get() == null) {
			if (callback != null) {
				callback.onLoginFailed();
			}
			return null;
		}

		if (DeviceUtil.getNetworkType() == 0) {
			ToastUtils.showLongToast("没有网络");
			if (callback != null) {
				callback.onLoginFailed();
			}
			return null;
		}

		Tencent api = ShareUtil.getTencentApi();
		if (api == null || !api.isSupportSSOLogin(activityRef.get())) {
			ToastUtils.showToast("请安装最新版qq");
			if (callback != null) {
				callback.onLoginFailed();
			}
			return null;
		}

		IUiListener listener = new IUiListener() {
			@Override
			public void onComplete(Object response) {
				// A response that is not a JSONObject is ignored: no request is made and no
				// callback fires.
				if (response instanceof JSONObject) {
					JSONObject jsonObj = (JSONObject) response;
					try {
						// getString throws if access_token is missing, which lands in the catch
						// below.
						String accessToken = jsonObj.getString("access_token");

						SignedUrl url = new SignedUrl(ApiConfig.LOGIN_URL);
						url.addParam("account", "qq");
						url.addParam("code", accessToken);

						requestLogin(url.buildSignedUrl());
					} catch (JSONException e) {
						e.printStackTrace();
						if (callback != null) {
							callback.onLoginFailed();
						}
					}
				}
			}

			@Override
			public void onError(UiError uiError) {
				ToastUtils.showToast("登陆失败:" + uiError.errorMessage);
				if (callback != null) {
					callback.onLoginFailed();
				}
			}

			@Override
			public void onCancel() {
				ToastUtils.showToast("取消");
				if (callback != null) {
					callback.onLoginFailed();
				}
			}
		};

		// With a fragment, the SDK is started from that fragment; otherwise it is started from the
		// activity.
		if (fragment == null) {
			api.login(activityRef.get(), "", listener);
		} else {
			api.login(fragment, "", listener);
		}

		// Each null return above means no login started and onLoginFailed has already been called.
		return listener;
	}

	private void requestLogin(String url) {
		// If the activity is gone, no request is made and no callback fires.
		if (activityRef.get() == null) {
			return;
		}
		activityRef.get().showDialog();
		HttpRequest<Login> request = new HttpRequest<>();
		request.setUrl(url);
		// The response is parsed as BaseBean<Login>; onSuccess receives the inner Login, which may
		// be null.
		request.setResponseType(new TypeToken<BaseBean<Login>>() {
		}.getType());
		request.setCallback(new HttpRequest.Callback<Login>() {
			@Override
			public void onSuccess(Login login) {
				if (login == null) {
					if (activityRef.get() != null) {
						activityRef.get().hideDialog();
					}
					ToastUtils.showToast("登陆失败");
					if (callback != null) {
						callback.onLoginFailed();
					}
				} else {
					// Saved before onLoginSuccess runs, so the login is already stored when the
					// callback fires.
					UserPrefs.saveLogin(login);
					if (callback != null) {
						callback.onLoginSuccess();
					}
					// Also signs the uid into Umeng analytics.
					MobclickAgent.onProfileSignIn(login.uid);
					if (activityRef.get() != null) {
						activityRef.get().hideDialog();
					}
				}
			}

			@Override
			public void onFailure(Exception e) {
				if (activityRef.get() != null) {
					activityRef.get().hideDialog();
				}
				// The exception message is shown unchanged and may be null.
				ToastUtils.showToast(e.getMessage());
				if (callback != null) {
					callback.onLoginFailed();
				}
			}

		}).execute();
	}

	public interface LoginCallback {
		/**
		 * onLoginFailed covers cancellation and missing prerequisites as well as server errors.
		 */
		public void onLoginSuccess();

		public void onLoginFailed();
	}

}
