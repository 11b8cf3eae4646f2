/*
 * Hosts one web page in an embedded WebView and connects that page to native screens, dialogs and
 * network calls. The page address and an optional title arrive as intent extras; initWebView wraps
 * the address with common parameters and hands it to a JsWebView helper, which reports page events
 * back through the WebCallbacks methods here. A JsBridge registered as "JSInterface" lets page
 * script open the input dialog, the naming dialog, the comment bar, the post screen and title-bar
 * buttons. Results reach the page by loading "javascript:" URLs that call functions the page
 * names, while onActivityResult routes each returning screen by request code.
 */
package im.weshine.funny.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.utils.Base64;
import com.tencent.stat.StatService;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import im.weshine.funny.GifApplication;
import im.weshine.funny.R;
import im.weshine.funny.web.CustomWebView;
import im.weshine.funny.web.JsWebView;
import im.weshine.funny.web.CookieProvider;
import im.weshine.funny.web.WebCallbacks;
import im.weshine.funny.web.CustomChromeClient;
import im.weshine.funny.jsbridge.JsBridge;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.bean.CustomGalleryBean;
import im.weshine.funny.bean.JSCallback;
import im.weshine.funny.bean.JSInput;
import im.weshine.funny.bean.JSMagic;
import im.weshine.funny.bean.JSMediaComment;
import im.weshine.funny.bean.JSNavigationItems;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.net.HttpRequest;
import im.weshine.funny.net.SignedUrl;
import im.weshine.funny.share.BackgroundTask;
import im.weshine.funny.share.ShareUtil;
import im.weshine.funny.ui.adapter.CustomGalleryAdapter;
import im.weshine.funny.ui.activity.multifileselector.CustomGalleryActivity;
import im.weshine.funny.ui.custom.InputRootRelativeLayout;
import im.weshine.funny.ui.dialog.InputDialog;
import im.weshine.funny.ui.dialog.InputNameDialog;
import im.weshine.funny.ui.dialog.LoginDialog;
import im.weshine.funny.ui.dialog.UploadDialog;
import im.weshine.funny.util.CachePaths;
import im.weshine.funny.util.ScreenUtils;
import im.weshine.funny.util.StringUtils;
import im.weshine.funny.util.ThreadUtils;
import im.weshine.funny.util.ToastUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the click listener for the back button and search title, the Weibo share callback,
 * and the page-event callback for the JsWebView helper.
 */
public class WebViewActivity extends BaseActivity implements
        View.OnClickListener, WbShareCallback, WebCallbacks {
    /**
     * Taken from webViewHelper after the helper is built; every "javascript:" call to the page
     * goes through it and is null-checked in most places.
     */
    private CustomWebView webView;
    private JsWebView webViewHelper;

    private TextView titleView;
    private FrameLayout webContainer;
    private View titleContainer;
    private View backButton;
    private EditText commentEdit;
    private InputRootRelativeLayout commentInputRoot;
    private RecyclerView commentRecycler;
    private ImageView addMediaButton;
    private TextView commentSubmitButton;
    private View commentInputView;
    private RelativeLayout animContainer;
    private View commentCancelButton;

    private JsBridge jsBridge;
    /**
     * Single-file chooser callback; onActivityResult completes it for request 1233 and then clears
     * it.
     */
    private ValueCallback<Uri> fileCallback;
    /**
     * Multi-file chooser callback, stored when the page opens the image chooser and answered once
     * when request 4253 returns.
     */
    private ValueCallback<Uri[]> fileCallbacks;
    private CustomGalleryAdapter mediaAdapter;
    private InputDialog inputDialog;
    private InputMethodManager inputMethodManager;
    private InputNameDialog magicDialog;

    /**
     * Name of the page function given by dispatchPostFeed; onActivityResult calls it with any
     * "server_result" extra.
     */
    private String callbackName;

    private LoginDialog loginDialog;
    /**
     * Latest comment request from the page; the submit button and the post-login retry both read
     * it, so a newer request replaces the target of a pending submit.
     */
    private JSMediaComment pendingComment;
    private String url;
    /**
     * Re-armed by every onPageStarted so the loading dialog is hidden only by the first
     * onPageFinished that follows.
     */
    private boolean pendingFirstFinish = true;
    /**
     * Title to fall back on when the page reports an error title; starts from the "title" extra
     * and is later replaced by good page titles or a new search keyword.
     */
    private String pageTitle;
    /**
     * Set by onReceivedError so onReceivedTitle can swap an error title for pageTitle.
     */
    private boolean titleFallbackUsed = false;

    /**
     * Analytics page label chosen once from the starting URL and used for both page start and page
     * end events.
     */
    private String pageName;

    /**
     * Callers must pass a non-null URL, because initWebView calls trim() on the "url" extra.
     */
    public static void startWithUrl(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * The title extra becomes the initial pageTitle, shown only if the page later reports an error
     * title.
     */
    public static void startWithUrlAndTitle(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBarColor(android.R.color.white);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // findViews must run before initWebView, which styles titleView and adds the web view to
        // webContainer, and before bindBackButton, which uses backButton.
        findViews();
        initWebView();
        bindBackButton();
    }

    private void findViews() {
        titleView = findViewById(R.id.text_title);
        webContainer = findViewById(R.id.web_container);
        titleContainer = findViewById(R.id.title_container);
        backButton = findViewById(R.id.btn_back);
    }

    @Override
    protected void onNetworkStateChanged(int status) {
        // Any connection type other than Wi-Fi or mobile, including none, is reported as 2; for
        // example TYPE_WIFI becomes netStatusChange(1) and TYPE_MOBILE becomes netStatusChange(0).
        int newStatus = 2;
        switch (status) {
            case ConnectivityManager.TYPE_WIFI:
                newStatus = 1;
                break;
            case ConnectivityManager.TYPE_MOBILE:
                newStatus = 0;
                break;
        }

        if (webView != null) {
            // The page must define a global netStatusChange function, because this call is not
            // guarded with a window check like the viewDidAppear hooks.
            webView.loadUrl("javascript:netStatusChange(" + newStatus + ")");
        }
    }

    /**
     * Uses a prefix match in a fixed order and the first match wins, so if one configured prefix
     * were a prefix of another, the earlier check would take every URL that starts with it.
     */
    private void resolvePageName() {
        if (url.startsWith(ApiConfig.HOME_RECOMMEND_URL)) {
            pageName = "首页-推荐";
        } else if (url.startsWith(ApiConfig.HOME_FOLLOW_URL)) {
            pageName = "首页-关注";
        } else if (url.startsWith(ApiConfig.HOME_EMOJI_URL)) {
            pageName = "首页-表情";
        } else if (url.startsWith(ApiConfig.HOME_JOKE_URL)) {
            pageName = "首页-段子";
        } else if (url.startsWith(ApiConfig.HOME_JIONG_URL)) {
            pageName = "首页-囧途";
        } else if (url.startsWith(ApiConfig.HOME_ALBUM_URL)) {
            pageName = "首页-套图";
        } else if (url.startsWith(ApiConfig.MAGIC_URL)) {
            pageName = "神配图";
        } else if (url.startsWith(ApiConfig.MAGIC_RESULT_URL)) {
            pageName = "神配图文字合成结果页";
        } else if (url.startsWith(ApiConfig.MAGIC_MATERIAL_URL)) {
            pageName = "神配图素材点击结果页";
        } else if (url.startsWith(ApiConfig.FAVORITES_URL)) {
            pageName = "我的收藏";
        } else if (url.startsWith(ApiConfig.FEEDBACK_URL)) {
            pageName = "意见反馈";
        } else if (url.startsWith(ApiConfig.ABOUT_URL)) {
            pageName = "关于趣看段子";
        } else if (url.startsWith("https://www.funnyapp.example/relief")) {
            pageName = "使用条款";
        } else if (url.startsWith("https://www.funnyapp.example/api")) {
            pageName = "api申请";
        } else if (url.startsWith(ApiConfig.SEARCH_URL)) {
            pageName = "搜索结果页";
        } else if (url.startsWith(ApiConfig.EMOJI_PACKAGE_URL)) {
            pageName = "表情包页面";
        } else if (url.startsWith(ApiConfig.GIF_DETAIL_URL)) {
            pageName = "动图详情页";
        } else {
            // Any URL that matches no prefix is still tracked, under this generic label.
            pageName = "未知页面";
        }
    }

    private void initWebView() {
        url = getIntent().getStringExtra("url");
        // Needs a non-null extra, since trim() is called on url before any null check.
        if (StringUtils.isNullOrEmpty(url.trim())) {
            finish();
        }
        resolvePageName();
        pageTitle = getIntent().getStringExtra("title");
        // On search result pages the title bar is restyled as a search box with an icon; clicking
        // it opens SearchActivity through onClick.
        if (url != null && url.startsWith(ApiConfig.SEARCH_URL)) {
            titleView.setBackgroundResource(R.drawable.round_white_bg_rect);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(28.0F));
            params.addRule(RelativeLayout.RIGHT_OF, R.id.btn_back);
            params.setMargins(0, 0, ScreenUtils.dpToPx(15.0F), 0);
            titleView.setLayoutParams(params);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setTextColor(getResources().getColor(R.color.gray_cccccc));
            titleView.setCompoundDrawablePadding(ScreenUtils.dpToPx(6.0F));
            Drawable drawable = getResources().getDrawable(R.mipmap.abc_ic_search);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            titleView.setCompoundDrawables(drawable, null, null, null);
            titleView.setOnClickListener(this);
        }
        // The helper receives the signed URL with common parameters, this activity as its event
        // callback, a user agent from CachePaths with no cookie, and a listener that answers the
        // page's file chooser.
        webViewHelper = new JsWebView(this, new SignedUrl(url).withCommonParams(), this, new CookieProvider() {
            @Override
            public String getUserAgent() {
                return CachePaths.getUserAgent();
            }

            @Override
            public String getCookie() {
                return null;
            }
        }, false, new CustomChromeClient.FileChooserListener() {
            @Override
            public void onShowFileChooser(ValueCallback<Uri[]> uploadMsg) {
                // Kept so onActivityResult can answer the page once the chooser returns under
                // request code 4253.
                fileCallbacks = uploadMsg;

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");

                Intent chooser = new Intent(Intent.ACTION_CHOOSER);
                chooser.putExtra(Intent.EXTRA_INTENT, i);
                chooser.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                // Must match the 4253 case in onActivityResult, or the page's file input is never
                // answered.
                startActivityForResult(chooser, 4253);
            }
        });
        webView = webViewHelper.getWebView();
        WebSettings webSettings = webView.getSettings();
        // Mixed content mode exists only from Lollipop on, so older devices keep their default
        // behavior.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The helper view is added to the container, not the WebView it wraps, so the helper's own
        // layout stays in place.
        webContainer.addView(webViewHelper, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each case handles the request code that a caller in this class, or a share or login
        // flow, started with.
        switch (requestCode) {
            case 1233:
                if (fileCallback != null) {
                    // A cancelled pick or a missing intent gives the page a null result.
                    Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                    fileCallback.onReceiveValue(result);
                    fileCallback = null;
                }
                break;
            case 4253:
                if (fileCallbacks != null) {
                    Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();

                    if (result != null) {
                        fileCallbacks.onReceiveValue(new Uri[]{result});
                    } else {
                        // Nothing picked is reported as an empty array rather than null.
                        fileCallbacks.onReceiveValue(new Uri[]{});
                    }
                    // Cleared so a later result cannot answer the same request a second time.
                    fileCallbacks = null;
                }
                break;
            case 10103:
            case 10104:
            case 11103:
            case 11104:
                // For these four share request codes, missing data means the user cancelled;
                // returning here also skips the server-result handling below.
                if (data == null) {
                    ToastUtils.showToast(getString(R.string.cancel_share));
                    return;
                }
                if (ShareUtil.shareListener != null) {
                    Tencent.onActivityResultData(requestCode, resultCode, data,
                            ShareUtil.shareListener);
                }
                // share results also go through the server result handling below
            case 1120:
                if (data != null) {
                    // The extra is inserted as a raw JavaScript argument, so a result of
                    // {"code":0} with callbackName cb runs javascript:cb({"code":0}).
                    String res = data.getStringExtra("server_result");
                    if (webView != null && !StringUtils.isNullOrEmpty(res)) {
                        webView.loadUrl("javascript:" + callbackName + "(" + res + ")");
                    }
                }
                break;
            case 11101:
                if (data == null) {
                    ToastUtils.showToast(getString(R.string.btn_cancel));
                    return;
                }
                // The Tencent login result is handed to the auth listener held by the bridge;
                // nothing happens if the bridge or its listener is missing.
                if (jsBridge != null && jsBridge.getTencentAuth() != null) {
                    Tencent.onActivityResultData(requestCode, resultCode, data, jsBridge.getTencentAuth());
                }
                break;
            case 45653:
                if (data != null) {
                    String kw = data.getStringExtra("kw");
                    // Reloads only for a non-blank keyword whose search URL differs from the
                    // current one; for example, kw "cat" builds SEARCH_URL plus the encoded "cat"
                    // and skips the reload if that is already url.
                    if (kw != null && !StringUtils.isNullOrEmpty(kw.trim()) && !(ApiConfig.SEARCH_URL + Uri.encode(kw)).equals(url)) {
                        if (webView != null) {
                            // Updating pageTitle and url together keeps the title fallback and
                            // refresh() pointed at the new search.
                            pageTitle = kw;
                            url = ApiConfig.SEARCH_URL + Uri.encode(kw);
                            webView.loadUrl(new SignedUrl(url).withCommonParams());
                        }
                    }
                }
                break;
            case 333:
                if (data != null) {
                    // The "all" extra carries the whole selection, which replaces the adapter's
                    // items; an empty or null list hides the thumbnail strip.
                    ArrayList<CustomGalleryBean> list = data.getParcelableArrayListExtra("all");
                    if (commentRecycler != null) {
                        if (mediaAdapter != null) {
                            mediaAdapter.setItems(list);
                        }
                        if (list == null || list.isEmpty()) {
                            commentRecycler.setVisibility(View.GONE);
                        } else {
                            commentRecycler.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            default:
                // Any request code not listed here goes to the base activity.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
        }
        super.setTitle(title);
    }

    private void bindBackButton() {
        backButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and closes the activity only when there is none
        // left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            // The page hook runs only if the page defines viewDidDisappear, and it is sent before
            // the WebView itself is paused.
            webView.loadUrl("javascript:if(window.viewDidDisappear){viewDidDisappear()}");
            webView.onPause();
        }
        // Ends the analytics page begun in onResume, under the same pageName.
        MobclickAgent.onPageEnd(pageName);
        StatService.trackEndPage(GifApplication.getInstance(), pageName);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            // The WebView is resumed before the page is told it is visible again.
            webView.loadUrl("javascript:if(window.viewDidAppear){viewDidAppear()}");
        }
        MobclickAgent.onPageStart(pageName);
        StatService.trackBeginPage(GifApplication.getInstance(), pageName);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Releases the WebView before the activity finishes its own teardown.
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPageStarted(WebView view, String url) {
        // Every page start shows the loading dialog and re-arms the first-finish flag.
        showDialog();
        pendingFirstFinish = true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Only the first finish after a start hides the dialog; later finishes for the same page
        // load do nothing.
        if (pendingFirstFinish) {
            hideDialog();
            pendingFirstFinish = false;
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {

    }

    @Override
    public void onWebViewTouch(WebView view, MotionEvent ev) {

    }

    @Override
    public void onReceivedError(WebView view, String url) {
        // The failing URL becomes the current url, so refresh() reloads it, and the next error
        // title can fall back to pageTitle.
        this.url = url;
        this.titleFallbackUsed = true;
    }

    @Override
    public void onProgressChanged(int newProgress) {

    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // Empty titles and titles that are bare http or https addresses clear the bar. An "error"
        // title, or one containing the can't-open phrase, after onReceivedError shows pageTitle
        // instead, and "error" also disarms the fallback. Any other title is shown and becomes the
        // new pageTitle.
        if (StringUtils.isNullOrEmpty(title) || title.startsWith("http://") || title.startsWith("https://")) {
            setTitle(null);
        } else if (pageTitle != null && !StringUtils.isNullOrEmpty(pageTitle.trim())
                && titleFallbackUsed && ("error".equals(title) || (title != null && title.contains("网页无法打开")))) {
            setTitle(pageTitle);
            if ("error".equals(title)) {
                titleFallbackUsed = false;
            }
        } else {
            setTitle(title);
            pageTitle = title;
        }
    }

    @Override
    public void onBindJavascriptInterface(WebView view, String url) {
        // The bridge is built once and reused; it is registered again on every bind call.
        if (jsBridge == null) {
            jsBridge = new JsBridge(this, view) {
                @Override
                protected void dispatchCommentInput(final JSInput input) {
                    // show true opens or updates the dialog, and show false dismisses any dialog
                    // already created.
                    if (input.show) {
                        if (inputDialog == null) {
                            inputDialog = new InputDialog();
                        }
                        // The listener is set again on each call so the confirm button answers the
                        // callback named in the latest request.
                        inputDialog.setListener(new InputDialog.InputDialogListener() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onConfirm(String text) {
                                // quoted as a JS string literal so the typed text cannot break the call
                                WebViewActivity.this.webView.loadUrl("javascript:" + input.callback + "(" + JSONObject.quote(text) + ")");
                            }
                        });
                        // Shown only when not already visible, so repeated requests update the
                        // open dialog instead of stacking.
                        if (inputDialog.getDialog() == null || !inputDialog.getDialog().isShowing()) {
                            inputDialog.show(WebViewActivity.this.getSupportFragmentManager(), "input_dialog");
                        }
                        // clear runs before defaultText, so a request that sets both ends with
                        // defaultText in the box.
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
                public void refresh() {
                    // Runs on the main thread: it goes back in history when possible, or else
                    // reloads the current url with common parameters after removing every literal
                    // "?*+" sequence.
                    ThreadUtils.postToMain(new BackgroundTask() {
                        @Override
                        protected void doWork() {
                            if (view != null) {
                                if (WebViewActivity.this.webView.canGoBack()) {
                                    WebViewActivity.this.webView.goBack();
                                } else {
                                    WebViewActivity.this.webView.loadUrl(new SignedUrl(WebViewActivity.this.url.replace("?*+", "")).withCommonParams());
                                }
                            }
                        }
                    });
                }


                @Override
                protected void dispatchLoginState(final String loginState) {
                    // The login state is inserted as a raw JavaScript argument to
                    // showLoginPanelCallback, so it must already be a valid script value.
                    if (WebViewActivity.this.webView != null) {
                        ThreadUtils.postToMain(new BackgroundTask() {
                            @Override
                            protected void doWork() {
                                WebViewActivity.this.webView.loadUrl("javascript:showLoginPanelCallback(" + loginState + ")");
                            }
                        });
                    }
                }

                @Override
                public void dispatchLoginStatus(final String loginStatus) {
                    // Same pattern as the login state: the status text becomes the raw argument to
                    // checkLoginStatusCallback.
                    if (WebViewActivity.this.webView != null) {
                        ThreadUtils.postToMain(new BackgroundTask() {
                            @Override
                            protected void doWork() {
                                WebViewActivity.this.webView.loadUrl("javascript:checkLoginStatusCallback(" + loginStatus + ")");
                            }
                        });

                    }
                }

                @Override
                public void dispatchNavigationItems(final List<JSNavigationItems> navigationItems) {
                    // A null or empty list leaves the current title-bar buttons in place.
                    if (navigationItems == null || navigationItems.isEmpty()) {
                        return;
                    }
                    ThreadUtils.postToMain(new BackgroundTask() {
                        @Override
                        protected void doWork() {
                            // The first time items arrive, the title bar is shown and the web
                            // container is padded by 44dp so the page starts below it.
                            if (titleContainer.getVisibility() == View.GONE) {
                                titleContainer.setVisibility(View.VISIBLE);
                                webContainer.setPadding(0, ScreenUtils.dpToPx(44.0F), 0, 0);
                            }
                            LinearLayout navigationContainer = findViewById(R.id.view_stub);
                            // Buttons are rebuilt from scratch on each call, so the latest list
                            // fully replaces the old one.
                            navigationContainer.removeAllViews();

                            for (final JSNavigationItems item : navigationItems) {
                                // Items with neither a title nor an icon get no button.
                                if (item == null || (StringUtils.isNullOrEmpty(item.title) && StringUtils.isNullOrEmpty(item.icon))) {
                                    continue;
                                }
                                // When an item has both, the text button is used and the icon is
                                // ignored.
                                if (!StringUtils.isNullOrEmpty(item.title)) {
                                    TextView textView = new TextView(WebViewActivity.this);
                                    textView.setTextColor(getResources().getColor(R.color.gray_222222));
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                                    textView.setText(item.title);
                                    textView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (WebViewActivity.this.webView != null) {
                                                WebViewActivity.this.webView.loadUrl("javascript:" + item.callback + "()");
                                            }
                                        }
                                    });
                                    navigationContainer.addView(textView);

                                } else if (!(!StringUtils.isNullOrEmpty(item.title)
                                        && !StringUtils.isNullOrEmpty(item.icon)) && !StringUtils.isNullOrEmpty(item.icon)) {
                                    ImageView imageView = new ImageView(WebViewActivity.this);
                                    imageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (WebViewActivity.this.webView != null) {
                                                WebViewActivity.this.webView.loadUrl("javascript:" + item.callback + "()");
                                            }
                                        }
                                    });
                                    // The icon string is treated as Base64 image bytes, decoded to
                                    // a Bitmap and shown in a 30dp square, scaled to fit.
                                    final byte[] bytes = Base64.decode(item.icon.getBytes());
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                    imageView.setImageBitmap(bitmap);
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                            ScreenUtils.dpToPx(30.0F), ScreenUtils.dpToPx(30.0F));
                                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    navigationContainer.addView(imageView, params);
                                }
                            }
                        }
                    });
                }

                @Override
                protected void dispatchPostFeed(JSCallback callback) {
                    // Saved so the "server_result" that reaches onActivityResult later is
                    // delivered to this page function.
                    callbackName = callback.callback;
                    PostActivity.start(WebViewActivity.this);
                }

                @Override
                protected void dispatchPostComment(final JSMediaComment comment) {
                    if (comment != null) {
                        // Stored before the main-thread work, so the submit button and the login
                        // retry use this request.
                        pendingComment = comment;
                        ThreadUtils.postToMain(new BackgroundTask() {
                            @Override
                            protected void doWork() {

                                // The comment bar is inflated only once, on the first comment
                                // request; later requests reuse it.
                                if (commentInputView == null) {
                                    initCommentInput(comment);
                                }
                                // When call is set, focus moves to the edit box and the keyboard
                                // is requested.
                                if (comment.call && commentEdit != null) {
                                    if (inputMethodManager == null) {
                                        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    }
                                    commentEdit.requestFocus();
                                    inputMethodManager.showSoftInput(commentEdit, InputMethodManager.SHOW_IMPLICIT);
                                }

                                // The hint names the author being replied to, or else shows the
                                // generic add-comment text.
                                if (!StringUtils.isNullOrEmpty(comment.replyToAuthorNick)) {
                                    commentEdit.setHint("回复" + comment.replyToAuthorNick + ":");
                                } else {
                                    commentEdit.setHint(getResources().getString(R.string.add_comment));
                                }
                            }
                        });

                    }
                }

                @Override
                protected void dispatchMagicImage(final JSMagic magic) {
                    // The dialog object is reused; its listener is replaced so confirm answers the
                    // latest callback, and the preset word applies only when not empty.
                    if (magicDialog == null) {
                        magicDialog = new InputNameDialog();
                    }
                    magicDialog.setListener(new InputNameDialog.InputListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm(final String text) {
                            ThreadUtils.postToMain(new BackgroundTask() {
                                @Override
                                protected void doWork() {
                                    // quoted as a JS string literal so the typed text cannot break the call
                                    WebViewActivity.this.webView.loadUrl("javascript:" + magic.callback + "(" + JSONObject.quote(text) + ")");
                                }
                            });
                        }
                    });
                    if (!StringUtils.isNullOrEmpty(magic.word)) {
                        magicDialog.setPresetName(magic.word);
                    }
                    if (magicDialog.getDialog() == null || !magicDialog.getDialog().isShowing()) {
                        magicDialog.show(WebViewActivity.this.getSupportFragmentManager(), "tag_magic");
                    }
                }
            };
        }
        // Registered as "JSInterface" on the WebView passed in, which is the name page script uses
        // to reach the bridge.
        view.addJavascriptInterface(jsBridge, "JSInterface");
    }

    /**
     * Inflates the comment bar from its ViewStub and wires its buttons; setting commentInputView
     * marks the bar as built, which both the re-init check and sendComment rely on.
     */
    private void initCommentInput(final JSMediaComment comment) {
        ViewStub stub = findViewById(R.id.view_stub_input);
        stub.setLayoutResource(R.layout.part_comment_input);
        commentInputRoot = (InputRootRelativeLayout) stub.inflate();
        animContainer = commentInputRoot.findViewById(R.id.anim_container);
        commentInputView = animContainer;
        commentRecycler = commentInputRoot.findViewById(R.id.recycle_view);
        commentEdit = commentInputRoot.findViewById(R.id.edit_content);
        commentSubmitButton = commentInputRoot.findViewById(R.id.btn_dialog_ok);
        addMediaButton = commentInputRoot.findViewById(R.id.btn_add_media);
        commentCancelButton = commentInputRoot.findViewById(R.id.btn_cancel);
        commentCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputMethodManager == null) {
                    inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                }
                // Cancel only hides the keyboard; the listener below shows the cancel button only
                // while the keyboard is up.
                inputMethodManager.hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            }
        });
        commentInputRoot.setOnKeyBoardChangeListener(new InputRootRelativeLayout.KeyBoardChangeListener() {
            @Override
            public void onKeyBoardChanged(boolean isShow, int visibleHeight, int originalHeight) {
                if (isShow) {
                    commentCancelButton.setVisibility(View.VISIBLE);
                } else {
                    commentCancelButton.setVisibility(View.GONE);
                }
            }
        });
        // Picked images are shown in a horizontal strip above the input.
        mediaAdapter = new CustomGalleryAdapter(this);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        commentRecycler.setLayoutManager(manager);
        commentRecycler.setAdapter(mediaAdapter);
        mediaAdapter.setListener(new CustomGalleryAdapter.ImageActionListener() {
            @Override
            public void onImageClick(int position) {

            }

            @Override
            public void onImageRemove(int position) {
                // The strip is hidden once the last thumbnail is removed.
                if (mediaAdapter.getItemCount() < 1) {
                    commentRecycler.setVisibility(View.GONE);
                }
            }
        });
        addMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without an access token a login dialog opens with no listener, so picking images
                // must be tried again after login.
                if (StringUtils.isNullOrEmpty(UserPrefs.getAccessToken())) {
                    new LoginDialog().show(WebViewActivity.this.getSupportFragmentManager(), "webview_login");
                } else {
                    ArrayList<CustomGalleryBean> images = mediaAdapter != null ? mediaAdapter.getItems() : null;
                    // Passes the current selection to the gallery so it comes back, possibly
                    // edited, under request code 333.
                    CustomGalleryActivity.startForResult(WebViewActivity.this, 9, 333, images);
                }
            }
        });
        commentSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login dialog is created once; a successful login posts a submit of
                // pendingComment on the main thread, so the comment is sent without a second tap.
                if (StringUtils.isNullOrEmpty(UserPrefs.getAccessToken())) {//未登录
                    if (loginDialog == null) {
                        loginDialog = new LoginDialog();
                        loginDialog.setListener(new LoginDialog.LoginListener() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onLoginSuccess() {
                                ThreadUtils.postToMain(new BackgroundTask() {
                                    @Override
                                    protected void doWork() {
                                        submitComment(pendingComment);
                                    }
                                });
                            }

                            @Override
                            public void onLoginFailure() {
                            }
                        });
                    }
                    loginDialog.show(WebViewActivity.this.getSupportFragmentManager(), "webview_login");
                } else {
                    submitComment(pendingComment);
                }
            }
        });


        // Gives the root layout the view to move when the keyboard changes.
        commentInputRoot.setMoveView(commentInputView);
    }

    /**
     * With no text and no images a toast is shown. With images, they are uploaded through
     * UploadDialog and sendComment gets the returned URLs. With text only, sendComment runs with
     * no URLs. Text that is only whitespace, with no images, passes the first check but fails the
     * last, so nothing is sent.
     */
    private void submitComment(JSMediaComment comment) {
        Editable commentText = commentEdit.getText();
        ArrayList<CustomGalleryBean> images = mediaAdapter.getItems();

        if ((commentText == null || TextUtils.isEmpty(commentText)) && (images == null || images.isEmpty())) {
            ToastUtils.showToast("评论不能为空");
        } else {
            if (images != null && images.size() > 0) {
                UploadDialog dialog = new UploadDialog();
                dialog.setListener(new UploadDialog.UploadListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onComplete(String urls) {
                        sendComment(urls, comment);
                    }

                    @Override
                    public void onError() {

                    }
                });
                dialog.show(getSupportFragmentManager(), "show_upload_progress");
                // The gallery list is given after show(), once the dialog has been handed to the
                // fragment manager.
                dialog.setGalleryList(images);
            } else if (commentText != null && !TextUtils.isEmpty(commentText.toString().trim())) {
                sendComment(null, comment);
            }
        }
    }

    private void sendComment(String urls, final JSMediaComment comment) {
        // Nothing is sent without a comment request or a built comment bar.
        if (comment == null) {
            return;
        }
        if (commentInputView == null) {
            return;
        }
        // POSTs to the comment API with auth parameters and post_id, and adds comment_id, content
        // and imgs when present.
        SignedUrl signedUrl = new SignedUrl(ApiConfig.COMMENT_URL);
        signedUrl.addAuthParams();
        HttpRequest request = new HttpRequest<String>().setUrl(signedUrl.buildSignedUrl()).
                setResponseType(null).setMethod("POST").addParam("post_id", comment.postId).
                setCallback(new HttpRequest.Callback<String>() {
                    @Override
                    public void onFailure(final Exception e) {
                        // On failure the page callback receives a JSON string with code 500 and
                        // the exception message.
                        ToastUtils.showToast(e.getMessage());
                        ThreadUtils.postToMain(new BackgroundTask() {
                            @Override
                            protected void doWork() {
                                if (webView != null) {
                                    webView.loadUrl("javascript:" + comment.callback + "(" +
                                            "'{\"request\":null,\"code\":500,\"message\":\""
                                            + e.getMessage() + "\"}')");
                                }

                            }
                        });

                    }

                    @Override
                    public void onSuccess(final String result) {
                        ToastUtils.showToast("发送成功啦～");
                        ThreadUtils.postToMain(new BackgroundTask() {
                            @Override
                            protected void doWork() {
                                if (webView != null) {
                                    // On success the server's raw response is passed to the page
                                    // callback, and then the images, the text and the keyboard are
                                    // cleared.
                                    webView.loadUrl("javascript:" + comment.callback + "(" + result + ")");
                                }
                                mediaAdapter.clear();
                                commentRecycler.setVisibility(View.GONE);
                                commentEdit.setText(null);
                                if (inputMethodManager == null) {
                                    inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                }
                                inputMethodManager.hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        });
                    }
                });
        // Optional parameters are added after the callback is attached but before execute(), which
        // sends them all together.
        if (!TextUtils.isEmpty(comment.replyToCommentId)) {
            request.addParam("comment_id", comment.replyToCommentId);
        }
        if (commentEdit.getText() != null) {
            String content = commentEdit.getText().toString();
            if (!StringUtils.isNullOrEmpty(content.trim())) {
                request.addParam("content", content);
            }

        }
        // Upload URLs are sent as one imgs string exactly as UploadDialog returned them.
        if (urls != null && !StringUtils.isNullOrEmpty(urls)) {
            request.addParam("imgs", urls);
        }
        request.execute();
    }


    @Override
    public void onWbShareSuccess() {
        ToastUtils.showToast("分享成功");
        // Each Weibo share outcome clears the stored handler after its toast.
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
        // A Weibo share result arrives as a new intent and goes to the stored handler when one
        // exists.
        if (ShareUtil.getWeiboHandler() != null) {
            ShareUtil.getWeiboHandler().doResultIntent(intent, this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // The back button closes the activity at once, unlike the system back key, which
                // first walks the WebView history.
                finish();
                break;
            case R.id.text_title:
                CharSequence title = titleView.getText();
                // Opens search with the current title text as the keyword; the result comes back
                // under request code 45653 and reloads the search page.
                SearchActivity.startWithKeyword(WebViewActivity.this, title != null ? title.toString() : null, 45653);
                break;
            default:
                break;
        }
    }
}
