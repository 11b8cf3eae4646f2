/*
 * Hosts a full-screen web page in a WebView and lets its script drive native features through a
 * JsBridge registered as "JSInterface": login callbacks, a comment input dialog, and video
 * playback in a VideoFragment with a tappable cover image. The page URL comes from the launching
 * intent and gets common parameters added before loading. Activity lifecycle and network changes
 * are pushed into the page by calling global script functions through javascript: URLs. Share and
 * login results from the Tencent and Weibo SDKs come back through onActivityResult, onNewIntent
 * and the WbShareCallback methods.
 */
package im.weshine.funny.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import java.util.regex.Pattern;

import im.weshine.funny.R;
import im.weshine.funny.bean.JSInput;
import im.weshine.funny.bean.JSVideo;
import im.weshine.funny.net.SignedUrl;
import im.weshine.funny.share.BackgroundTask;
import im.weshine.funny.share.ShareUtil;
import im.weshine.funny.ui.activity.player.Player2Activity;
import im.weshine.funny.ui.dialog.InputDialog;
import im.weshine.funny.ui.dialog.LoginDialog;
import im.weshine.funny.ui.video.VideoFragment;
import im.weshine.funny.util.CachePaths;
import im.weshine.funny.util.ImageUtils;
import im.weshine.funny.util.ThreadUtils;
import im.weshine.funny.util.ToastUtils;
import im.weshine.funny.web.CookieProvider;
import im.weshine.funny.web.CustomWebView;
import im.weshine.funny.web.JsWebView;
import im.weshine.funny.web.WebCallbacks;
import im.weshine.funny.jsbridge.JsBridge;

public class PlayerActivity extends BaseActivity implements View.OnClickListener,
        WbShareCallback, WebCallbacks {

    /**
     * Matches a plain or dotted identifier such as "app.onComment". Text like "f();g" or
     * "alert(1)" fails, so only a bare function name is ever spliced into a javascript: URL.
     */
    private static final Pattern JS_FUNCTION_NAME =
            Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    /**
     * Set on each page start and cleared by the first finish after it, so hideDialog runs at most
     * once per showDialog.
     */
    private boolean pageLoadPending = true;
    /**
     * Once a load error is seen, the back key closes the activity instead of stepping back in page
     * history; refresh clears it.
     */
    private boolean loadError = false;

    private String url;

    private FrameLayout containerLayout;
    private JsWebView webViewContainer;
    private CustomWebView webView;
    private JsBridge jsBridge;

    private LoginDialog shareDialog;
    private InputDialog inputDialog;

    private SimpleDraweeView videoImage;
    private JSVideo videoBean;
    private VideoFragment videoFragment;

    /**
     * A null name returns false instead of reaching the matcher.
     */
    private static boolean isFunctionName(String name) {
        return name != null && JS_FUNCTION_NAME.matcher(name).matches();
    }

    /**
     * The "url" extra set here is what initWebView reads.
     */
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_player);

        findViews();
        initWebView();
        initListeners();
    }

    private void findViews() {

        containerLayout = findViewById(R.id.web_container);
        videoImage = findViewById(R.id.image_video);
    }

    @Override
    protected void onNetworkStateChanged(int networkState) {
        // Maps the state to the page's code: 0 and 1 pass through unchanged and any other value,
        // e.g. 5, becomes 2.
        int status = 2;
        switch (networkState) {
            case 0:
                status = 0;
                break;
            case 1:
                status = 1;
                break;
            default:
                status = 2;
                break;
        }
        if (webView != null) {
            webView.loadUrl("javascript:netStatusChange(" + status + ")");
        }
    }

    private void initWebView() {

        url = getIntent().getStringExtra("url");

        // The signed URL replaces the raw extra in the url field, so refresh later reloads the URL
        // with parameters.
        SignedUrl signedUrl = new SignedUrl(url);
        url = signedUrl.withCommonParams();

        // The provider supplies the user agent from CachePaths and returns null for the cookie.
        webViewContainer = new JsWebView(this, url, this, new CookieProvider() {
            @Override
            public String getUserAgent() {
                return CachePaths.getUserAgent();
            }

            @Override
            public String getCookie() {
                return null;
            }
        }, false);

        webView = webViewContainer.getWebView();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // setMixedContentMode exists only from Lollipop, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setSupportZoom(false);

        containerLayout.addView(webViewContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void initListeners() {
        videoImage.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Uses page history only while no load error is recorded; otherwise the default back
        // handling runs.
        if (!loadError && webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            // The disappear hook is queued before the WebView is paused and runs only if the page
            // defines it.
            webView.loadUrl("javascript:if(window.viewDidDisappear){viewDidDisappear()}");
            webView.onPause();
        }

        MobclickAgent.onPageEnd("video_detail");

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // The WebView is resumed first, then the page's appear hook is called if it exists.
            webView.onResume();
            webView.loadUrl("javascript:if(window.viewDidAppear){viewDidAppear()}");
        }

        MobclickAgent.onPageStart("video_detail");
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancellation or missing data for the first four codes shows a cancel toast; otherwise
        // the result goes to Tencent with the shared listener, if one is set.
        switch (requestCode) {
            case 10103:
            case 10104:
            case 11103:
            case 11104:
                if (resultCode == Activity.RESULT_CANCELED || data == null) {
                    ToastUtils.showToast(getString(R.string.cancel_share));
                } else if (ShareUtil.shareListener != null) {
                    Tencent.onActivityResultData(requestCode, resultCode, data, ShareUtil.shareListener);
                }
                break;
            // This code's result goes to the bridge's Tencent auth listener when the bridge and
            // listener exist; a null data intent only shows a toast.
            case 11101:
                if (data == null) {
                    ToastUtils.showToast(getString(R.string.btn_cancel));
                } else {
                    if (jsBridge != null && jsBridge.getTencentAuth() != null) {
                        Tencent.onActivityResultData(requestCode, resultCode, data, jsBridge.getTencentAuth());
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.image_video:
                // videoBean is set only by dispatchPlayVideo, so the cover tap does nothing until
                // the page has requested a video with a non-empty URL.
                if (videoBean != null && !TextUtils.isEmpty(videoBean.videoUrl)) {
                    Player2Activity.start(this, videoBean);
                }
                break;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url) {
        showDialog();
        pageLoadPending = true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (pageLoadPending) {
            hideDialog();
            pageLoadPending = false;
        }
    }

    @Override
    public void onWebViewTouch(WebView view, MotionEvent event) {
    }

    @Override
    public void onProgressChanged(int newProgress) {
    }

    @Override
    public void onReceivedError(WebView webView, String url) {
        loadError = true;
    }

    @Override
    public void onScaleChanged(WebView webView, String url) {
    }

    @Override
    public void onBindJavascriptInterface(WebView view, String url) {
        // The bridge is created once and reused; it is registered again on each bind call under
        // the same name.
        if (jsBridge == null) {
            jsBridge = new JsBridge(this, webView) {

                @Override
                public void refresh() {
                    // Clears the error flag, then either steps back in history or reloads the
                    // signed URL when there is no history.
                    ThreadUtils.postToMain(new BackgroundTask() {
                        @Override
                        protected void doWork() {
                            if (PlayerActivity.this.webView != null) {
                                loadError = false;
                                if (PlayerActivity.this.webView.canGoBack()) {
                                    PlayerActivity.this.webView.goBack();
                                } else {
                                    PlayerActivity.this.webView.loadUrl(PlayerActivity.this.url);
                                }
                            }
                        }
                    });
                }

                @Override
                protected void dispatchLoginState(final String loginState) {
                    if (PlayerActivity.this.webView != null) {
                        ThreadUtils.postToMain(new BackgroundTask() {
                            @Override
                            protected void doWork() {
                                // loginState goes into the script call unquoted, so it must
                                // already be a valid script expression.
                                PlayerActivity.this.webView.loadUrl("javascript:showLoginPanelCallback(" + loginState + ")");
                            }
                        });
                    }
                }

                @Override
                public void dispatchLoginStatus(final String loginStatus) {
                    if (PlayerActivity.this.webView != null) {
                        ThreadUtils.postToMain(new BackgroundTask() {
                            @Override
                            protected void doWork() {
                                PlayerActivity.this.webView.loadUrl("javascript:checkLoginStatusCallback(" + loginStatus + ")");
                            }
                        });
                    }
                }

                // A show request reuses one dialog and swaps in a new listener each time, so
                // confirm always targets the latest input.callback.
                @Override
                protected void dispatchCommentInput(final JSInput input) {
                    if (input.show) {
                        if (inputDialog == null) {
                            inputDialog = new InputDialog();
                        }
                        inputDialog.setListener(new InputDialog.InputDialogListener() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onConfirm(String text) {
                                // Pass the typed text as a properly escaped JS string literal
                                if (isFunctionName(input.callback)) {
                                    // JSONObject.quote wraps the text in double quotes and escapes
                                    // quotes and backslashes, e.g. He said "hi" becomes "He said
                                    // \"hi\"".
                                    PlayerActivity.this.webView.loadUrl("javascript:" + input.callback + "(" + JSONObject.quote(text) + ")");
                                }
                            }
                        });

                        // Shows the dialog only if it has never been shown or is hidden, so
                        // repeated requests don't stack dialogs.
                        if (inputDialog.getDialog() == null || !inputDialog.getDialog().isShowing()) {
                            inputDialog.show(PlayerActivity.this.getSupportFragmentManager(), "input_dialog");
                        }
                        // Clearing runs before the default text is applied, so when both are set
                        // the default text is what remains.
                        if (input.clear) {
                            inputDialog.setSavedText(null);
                        }
                        if (!TextUtils.isEmpty(input.defaultText)) {
                            inputDialog.setSavedText(input.defaultText);
                        }
                    } else {
                        if (inputDialog != null) {
                            inputDialog.dismiss();
                        }
                    }
                }

                @Override
                protected void dispatchPlayVideo(final JSVideo video) {
                    // Stored at once so a cover tap can open the full player; the cover and
                    // playback are posted to the main thread.
                    videoBean = video;
                    ThreadUtils.postToMain(new BackgroundTask() {
                        @Override
                        protected void doWork() {
                            ImageUtils.setImageUriString(videoImage, video.coverUrl);
                        }
                    });

                    // The fragment is added once; later videos go to the same instance through
                    // playVideo.
                    if (videoFragment == null) {
                        videoFragment = new VideoFragment();
                        PlayerActivity.this.getSupportFragmentManager().beginTransaction().add(R.id.video_container, videoFragment).commit();
                    }

                    ThreadUtils.postToMain(new BackgroundTask() {
                        @Override
                        protected void doWork() {
                            videoFragment.playVideo(video);
                        }
                    });
                }
            };
        }
        view.addJavascriptInterface(jsBridge, "JSInterface");
    }

    @Override
    public void onLoadResource(WebView webView, String url) {

    }

    @Override
    protected void attachBaseContext(Context base) {
        // Requests for AUDIO_SERVICE are answered from the application context; every other
        // service comes from the wrapped base context.
        super.attachBaseContext(new ContextWrapper(base) {
            @Override
            public Object getSystemService(String name) {
                if (Context.AUDIO_SERVICE.equals(name))
                    return getApplicationContext().getSystemService(name);
                return super.getSystemService(name);
            }
        });
    }

    //====** Weibo share success callback **====//
    @Override
    public void onWbShareSuccess() {
        ToastUtils.showToast("分享成功");
        // Each of the three Weibo outcomes clears the stored handler after its toast.
        ShareUtil.clearWeiboHandler();
    }

    @Override
    public void onWbShareCancel() {
        ToastUtils.showToast(getResources().getString(R.string.cancel_share));
        ShareUtil.clearWeiboHandler();
    }

    @Override
    public void onWbShareFail() {
        ToastUtils.showToast("分享失败");
        ShareUtil.clearWeiboHandler();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Passes the returned intent to the stored Weibo handler with this activity as the
        // callback, which triggers one of the onWbShare methods above.
        if(ShareUtil.getWeiboHandler() != null){
            ShareUtil.getWeiboHandler().doResultIntent(intent, this);
        }
    }
}
