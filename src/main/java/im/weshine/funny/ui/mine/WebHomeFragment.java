/*
 * Shows a home page in a JavaScript-enabled web view and links it to native screens. onCreateView
 * builds a JsWebView for the signed home URL, embeds it and wires the search button. Visibility,
 * network changes and pull-down are pushed into the page by loading javascript: URLs that call
 * page functions. The page calls back through a JsBridge registered as "JSInterface", which opens
 * the comment, login, video, post and name-input flows. Results return by calling a named
 * JavaScript callback, or through onActivityResult, which also passes Tencent login and share
 * results to their listeners.
 */
package im.weshine.funny.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import im.weshine.funny.R;
import im.weshine.funny.bean.JSCallback;
import im.weshine.funny.bean.JSMagic;
import im.weshine.funny.bean.JSMediaComment;
import im.weshine.funny.bean.JSVideo;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.net.SignedUrl;
import im.weshine.funny.share.BackgroundTask;
import im.weshine.funny.share.ShareUtil;
import im.weshine.funny.ui.activity.BaseActivity;
import im.weshine.funny.ui.activity.PostActivity;
import im.weshine.funny.ui.activity.SearchActivity;
import im.weshine.funny.ui.activity.player.Player2Activity;
import im.weshine.funny.ui.dialog.CommentDialog;
import im.weshine.funny.ui.dialog.InputNameDialog;
import im.weshine.funny.ui.fragment.LazyFragment;
import im.weshine.funny.util.CachePaths;
import im.weshine.funny.util.ThreadUtils;
import im.weshine.funny.util.ToastUtils;
import im.weshine.funny.web.CookieProvider;
import im.weshine.funny.web.CustomWebView;
import im.weshine.funny.web.JsWebView;
import im.weshine.funny.web.WebCallbacks;
import im.weshine.funny.jsbridge.JsBridge;

public class WebHomeFragment extends LazyFragment implements View.OnClickListener, WebCallbacks {

    private CustomWebView webView;
    private View rootView;
    private FrameLayout webContainer;
    private TextView searchButton;

    private JsWebView webViewLayout;
    private JsBridge jsBridge;
    private InputNameDialog magicDialog;
    /**
     * This is the JavaScript function name saved by dispatchPostFeed. It is called with the server
     * result when request 1120 returns. Each new post request overwrites it.
     */
    private String pendingCallbackId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home_gif, null);
        initViews();
        initWebView();
        bindListeners();
        return rootView;
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setStatusBarColor(R.color.colorPrimary);
        }
        if (webView != null) {
            // The web view is resumed before the page is told it appeared. onInvisible uses the
            // reverse order and notifies the page before pausing.
            webView.onResume();
            // The window check means a page without viewDidAppear simply skips the call.
            webView.loadUrl("javascript:if(window.viewDidAppear){viewDidAppear()}");
        }
        MobclickAgent.onPageStart("emoji");
    }

    @Override
    public void onNetworkChanged(int networkState) {
        super.onNetworkChanged(networkState);
        int stateToJS;
        // States 0 and 1 pass through unchanged and any other value becomes 2. For example, state
        // 5 calls netStatusChange(2). The call has no window check, so the page is expected to
        // define netStatusChange.
        switch (networkState) {
            case 0:
                stateToJS = 0;
                break;
            case 1:
                stateToJS = 1;
                break;
            default:
                stateToJS = 2;
                break;
        }
        if (webView != null) {
            webView.loadUrl("javascript:netStatusChange(" + stateToJS + ")");
        }
    }

    @Override
    protected void onInvisible() {
        super.onInvisible();
        MobclickAgent.onPageEnd("emoji");
        if (webView != null) {
            webView.loadUrl("javascript:if(window.viewDidDisappear){viewDidDisappear()}");
            webView.onPause();
        }
    }

    private void initViews() {
        webContainer = rootView.findViewById(R.id.web_container);
        searchButton = rootView.findViewById(R.id.btn_search);
    }

    private void initWebView() {
        // The page URL is the signed home URL with common parameters added. This fragment receives
        // the web callbacks, and the cookie provider supplies the cached user agent and null for
        // the POST parameters.
        webViewLayout = new JsWebView(getActivity(), new SignedUrl(ApiConfig.HOME_URL).withCommonParams(), this, new CookieProvider() {

            @Override
            public String getUserAgent() {
                return CachePaths.getUserAgent();
            }

            @Override
            public String getPostParams() {
                return null;
            }
        }, false);

        webView = webViewLayout.getWebView();

        WebSettings settings = webView.getSettings();
        // The mixed-content setting exists only from Lollipop on, so older versions keep their
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // JavaScript must be on for the javascript: URLs used throughout this class and for the
        // bridge.
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        webContainer.addView(webViewLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void bindListeners() {
        searchButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The web view is destroyed before super.onDestroyView runs.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Together with onPageStarted, this shows the activity's dialog while a page loads, but
        // only when the host is a BaseActivity.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideDialog();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showDialog();
        }
    }

    @Override
    public void onWebViewTouch(WebView view, MotionEvent motionEvent) {

    }

    @Override
    public void onUrlChanged(WebView view, String url) {

    }

    @Override
    public void onBindJavascriptInterface(WebView view, String url) {
        // The bridge is built once and reused. Each bind call still registers it again on the
        // given view under the same name.
        if (jsBridge == null) {
            jsBridge = new JsBridge(this, webView) {

                @Override
                public void refresh() {
                    // WebView methods must be called on the main thread, so the reload is posted
                    // there.
                    ThreadUtils.postToMain(new BackgroundTask() {
                        @Override
                        protected void doWork() {
                            if (WebHomeFragment.this.webView != null) {
                                // Loading the home URL again replaces whatever page the web view
                                // has moved to, rather than reloading the current one.
                                WebHomeFragment.this.webView.loadUrl(new SignedUrl(ApiConfig.HOME_URL).withCommonParams());
                            }
                        }
                    });
                }

                @Override
                public void dispatchLoginStatus(final String status) {
                    if (WebHomeFragment.this.webView != null) {
                        ThreadUtils.postToMain(new BackgroundTask() {
                            @Override
                            protected void doWork() {
                                // The status is inserted as raw JavaScript, so it must already be
                                // a valid expression, such as a number or a quoted string.
                                WebHomeFragment.this.webView.loadUrl("javascript:"+ "checkLoginStatusCallback(" + status + ")");
                            }
                        });
                    }
                }

                @Override
                protected void dispatchPostComment(JSMediaComment mediaComment) {
                    CommentDialog commentDialog = new CommentDialog();
                    commentDialog.setComment(mediaComment, WebHomeFragment.this.webView);
                    commentDialog.show(WebHomeFragment.this.getFragmentManager(), "post_comment_input");
                }

                @Override
                protected void dispatchLoginState(final String callbackId) {
                    if (WebHomeFragment.this.webView != null) {
                        ThreadUtils.postToMain(new BackgroundTask() {

                            @Override
                            protected void doWork() {
                                WebHomeFragment.this.webView.loadUrl("javascript:showLoginPanelCallback(" + callbackId + ")");
                            }
                        });
                    }
                }

                @Override
                protected void dispatchPlayVideo(JSVideo video) {
                    Player2Activity.start(WebHomeFragment.this.getActivity(), video);
                }

                @Override
                protected void dispatchPostFeed(JSCallback callback) {
                    // The callback is saved before PostActivity starts with code 1120.
                    // onActivityResult matches that code and calls the saved function.
                    WebHomeFragment.this.pendingCallbackId = callback.callback;
                    PostActivity.startForResult(WebHomeFragment.this, 1120);
                }

                @Override
                protected void dispatchMagicImage(final JSMagic magic) {
                    // A single dialog instance is reused. When magic.word is empty, any preset
                    // from an earlier call stays in place.
                    if (WebHomeFragment.this.magicDialog == null) {
                        WebHomeFragment.this.magicDialog = new InputNameDialog();
                    }
                    if (!TextUtils.isEmpty(magic.word)) {
                        WebHomeFragment.this.magicDialog.setPresetName(magic.word);
                    }
                    // The listener is replaced on every call, so a confirm always answers the
                    // latest magic callback.
                    WebHomeFragment.this.magicDialog.setListener(new InputNameDialog.InputListener() {
                        @Override
                        public void onConfirm(final String name) {
                            ThreadUtils.postToMain(new BackgroundTask() {
                                @Override
                                protected void doWork() {
                                    // The callback name is inserted verbatim, but the typed name
                                    // is escaped into a single-quoted literal. For example, it's
                                    // becomes 'it\'s'.
                                    WebHomeFragment.this.webView.loadUrl("javascript:" + magic.callback + "('" + escapeJsString(name) + "')");
                                }
                            });
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    // This dialog uses the activity's support fragment manager, while the comment
                    // dialog uses this fragment's getFragmentManager.
                    WebHomeFragment.this.magicDialog.show(WebHomeFragment.this.getActivity().getSupportFragmentManager(), "tag_magic");
                }
            };
        }
        view.addJavascriptInterface(jsBridge, "JSInterface");
    }

    // Escapes text for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String text) {
        // For null input, null is returned, and string concatenation then turns it into the text
        // null inside the quotes.
        if (text == null) {
            return null;
        }
        // Backslashes are replaced first. If quotes were escaped first, a' would become a\' and
        // then a\\', which ends the string early.
        return text.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public void onReceivedTitle(WebView view, String url) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1120:
                // The callback runs only for RESULT_OK with non-null data and a non-empty result.
                // The result is inserted raw as the argument, so it must be a JavaScript
                // expression such as JSON.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String postFeedResult = data.getStringExtra("server_result");
                    if (webView != null && !TextUtils.isEmpty(postFeedResult)) {
                        webView.loadUrl("javascript:" + pendingCallbackId + "("
                                + postFeedResult + ")");
                    }
                }
                break;
            case 11101:
                // For this request code, missing data is treated as a cancel. Otherwise the result
                // goes to the bridge's Tencent listener, if one exists.
                if (data == null) {
                    ToastUtils.showToast(getString(R.string.btn_cancel));
                } else {
                    if (jsBridge != null) {
                        IUiListener tencentAuth = jsBridge.getTencentAuth();
                        if (tencentAuth != null) {
                            Tencent.onActivityResultData(
                                    requestCode,
                                    resultCode,
                                    data,
                                    tencentAuth);
                        }
                    }
                }
                break;
            case 10103:
            case 10104:
            case 11103:
            case 11104:
                // All four codes share the same handling: a cancelled result or missing data shows
                // the cancel-share toast, and anything else goes to ShareUtil.shareListener.
                if (resultCode == Activity.RESULT_CANCELED || data == null) {
                    ToastUtils.showToast(getString(R.string.cancel_share));
                } else {
                    if (ShareUtil.shareListener != null) {
                        Tencent.onActivityResultData(requestCode, resultCode,
                                data, ShareUtil.shareListener);
                    }
                }
                break;
            default:
                break;
        }

        // super.onActivityResult runs for every request code after the handling above, including
        // the unmatched ones.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onProgressChanged(int progress) {
    }

    @Override
    public void onReceivedError(WebView view, String url) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_search:
                SearchActivity.start(getContext());
                break;
            default:
                break;
        }
    }

    @Override
    public void onPullDown() {
        if (webView != null) {
            webView.loadUrl("javascript:if(window.pullDownAction){pullDownAction();}");
        }
    }
}
