/*
 * Hosts a web page inside a lazily shown fragment and bridges its JavaScript to native dialogs,
 * activity results and analytics. The page URL is read from the "load_url" argument in
 * onCreateView, and the web view itself is only built on the first onVisible, so onCreateView must
 * have run first. Visibility, network and pull-down events are pushed into the page as javascript:
 * calls. A JsBridge registered as "JSInterface" takes page requests such as refresh, posting,
 * comments and login, and answers by calling page callbacks on the main thread. onActivityResult
 * routes post results and Tencent flows back to the page or to their listeners.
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

import com.tencent.stat.StatService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import im.weshine.funny.GifApplication;
import im.weshine.funny.R;
import im.weshine.funny.bean.JSCallback;
import im.weshine.funny.bean.JSMagic;
import im.weshine.funny.bean.JSMediaComment;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.net.SignedUrl;
import im.weshine.funny.share.BackgroundTask;
import im.weshine.funny.share.ShareUtil;
import im.weshine.funny.ui.activity.BaseActivity;
import im.weshine.funny.ui.activity.PostActivity;
import im.weshine.funny.ui.dialog.CommentDialog;
import im.weshine.funny.ui.dialog.InputNameDialog;
import im.weshine.funny.ui.fragment.LazyFragment;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.util.CachePaths;
import im.weshine.funny.util.DeviceUtil;
import im.weshine.funny.util.ThreadUtils;
import im.weshine.funny.util.ToastUtils;
import im.weshine.funny.web.CookieProvider;
import im.weshine.funny.web.CustomWebView;
import im.weshine.funny.web.JsWebView;
import im.weshine.funny.web.WebCallbacks;
import im.weshine.funny.jsbridge.JsBridge;

public class WebFragment extends LazyFragment implements WebCallbacks {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  private FrameLayout webContainer;
  private View rootView;
  private JsWebView jsWebViewContainer;

  private JsBridge jsInterface;
  private InputNameDialog magicDialog;
  private String callbackName;

  private String url;
  private boolean needReload = false;  //页面被 refresh 重新加载后置为 true
  private boolean pageLoaded = false;

  private void initUrl() {
    Bundle bundle = getArguments();
    if (bundle == null) return;
    url = bundle.getString("load_url");
    resolvePageTitle();
  }

  private String pageTitle;
  private String lastUserId; //用于关注页面是否需要更新

  /**
   * Derives the analytics title used by onVisible and onInvisible from the URL prefix; the first
   * matching branch wins, so a URL starting with HOME_FOLLOW_URL yields "首页-关注" and anything
   * unmatched falls to "未知页面".
   */
  private void resolvePageTitle() {
    if (url.startsWith(ApiConfig.HOME_RECOMMEND_URL)) {
      pageTitle = "首页-推荐";
    } else if (url.startsWith(ApiConfig.HOME_FOLLOW_URL)) {
      pageTitle = "首页-关注";
    } else if (url.startsWith(ApiConfig.HOME_EMOJI_URL)) {
      pageTitle = "首页-表情";
    } else if (url.startsWith(ApiConfig.HOME_JOKE_URL)) {
      pageTitle = "首页-段子";
    }else if (url.startsWith(ApiConfig.HOME_JIONG_URL)) {
      pageTitle = "首页-囧途";
    }else if (url.startsWith(ApiConfig.HOME_ALBUM_URL)) {
      pageTitle = "首页-套图";
    }else if (url.startsWith(ApiConfig.MAGIC_URL)) {
      pageTitle = "神配图";
    }else if (url.startsWith(ApiConfig.MAGIC_RESULT_URL)) {
      pageTitle = "神配图文字合成结果页";
    }else if (url.startsWith(ApiConfig.MAGIC_MATERIAL_URL)) {
      pageTitle = "神配图素材点击结果页";
    }else if (url.startsWith(ApiConfig.FAVORITES_URL)) {
      pageTitle = "我的收藏";
    } else if (url.startsWith(ApiConfig.FEEDBACK_URL)) {
      pageTitle = "意见反馈";
    }else if (url.startsWith(ApiConfig.ABOUT_URL)) {
      pageTitle = "关于趣看段子";
    }else if (url.startsWith("https://www.host.example/relief")) {
      pageTitle = "使用条款";
    }else if (url.startsWith("https://www.host.example/api")) {
      pageTitle = "api申请";
    }else if (url.startsWith(ApiConfig.SEARCH_URL)) {
      pageTitle = "搜索结果页";
    }else if (url.startsWith(ApiConfig.EMOJI_PACKAGE_URL)) {
      pageTitle = "表情包页面";
    }else if (url.startsWith(ApiConfig.GIF_DETAIL_URL)) {
      pageTitle = "动图详情页";
    }else {
      pageTitle = "未知页面";
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // pageLoaded is reset after inflation so that the next onVisible builds a fresh web view for
    // this new root view.
    rootView = inflater.inflate(R.layout.fragment_web_view, null);
    initUrl();
    pageLoaded = false;
    return rootView;
  }

  private void initViews() {
    webContainer = rootView.findViewById(R.id.web_container);
  }

  @Override
  public void onNetworkChanged(int state) {
    super.onNetworkChanged(state);
    int stateToJS;
    // Collapses the state into three values for the page: 0 and 1 pass through unchanged and
    // anything else becomes 2, so state 5 calls netStatusChange(2).
    switch (state) {
      case 0:
        stateToJS = 0;
        break;
      case 1:
        stateToJS = 1;
        break;
      default:
        stateToJS = 2;
    }
    if (webView != null) {
      webView.loadUrl("javascript:netStatusChange(" + stateToJS + ")");
    }
  }

  @Override
  protected void onVisible() {
    super.onVisible();

    // On the very first show webView is still null here, so this notification is skipped until the
    // page exists.
    if (webView != null) {
      webView.loadUrl("javascript:if(window.viewDidAppear){viewDidAppear()}");
    }

    if (!pageLoaded && getActivity() != null) {
      pageLoaded = true; // one web view per view of this fragment, even before the page finishes
      initViews();
      initWebView();
      setupExtras();
    }

    //关注页面, 登录用户变化时需要更新
    if(url!= null && url.startsWith(ApiConfig.HOME_FOLLOW_URL)){
      String latestUserId = UserPrefs.getUserId();
      // A change is a null-to-id switch or any inequality; for example, null to "a" reloads, "a"
      // to "a" does not, and "a" to null reloads.
      boolean userChanged = (lastUserId ==null && latestUserId != null)  ||  (lastUserId != null && !lastUserId.equals(latestUserId));
      if(webView != null && userChanged){
        webView.reload();
      }
      lastUserId = latestUserId;
    }

    //页面统计
    MobclickAgent.onPageStart(pageTitle);
    StatService.trackBeginPage(GifApplication.getContext(), pageTitle);
  }

  @Override
  protected void onInvisible() {
    super.onInvisible();

    //页面统计
    MobclickAgent.onPageEnd(pageTitle);
    StatService.trackEndPage(GifApplication.getContext(), pageTitle);

    if (webView != null) {
      webView.loadUrl("javascript:if(window.viewDidDisappear){viewDidDisappear()}");
    }
  }

  private CustomWebView webView;

  /**
   * Needs webContainer from initViews and url from initUrl; passing this as callbacks makes
   * JsWebView report page events and interface binding back to this fragment.
   */
  private void initWebView() {
    CookieProvider cookieProvider = new CookieProvider() {
      @Override public String getUserAgent() {
        return CachePaths.getUserAgent();
      }

      @Override public String getCookie() {
        return null;
      }
    };
    // The initial address gets the common signed parameters, the same form the bridge's refresh
    // reloads.
    jsWebViewContainer = new JsWebView(getActivity(), new SignedUrl(url).withCommonParams(), this,
        cookieProvider, false);
    webView = jsWebViewContainer.getWebView();
    WebSettings settings = webView.getSettings();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Mixed content mode only exists from API 21, hence the version guard.
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    settings.getUserAgentString();
    settings.setJavaScriptEnabled(true);
    webContainer.addView(jsWebViewContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
  }

  private void setupExtras() {

  }

  @Override
  public void onDestroyView() {
    // Removing the interface and dropping jsInterface makes the next view build a new bridge bound
    // to its own web view.
    if (webView != null) {
      webView.removeJavascriptInterface("JSInterface");

      jsInterface = null;
      webView.destroy();
    }

    super.onDestroyView();
  }

  @Override
  public void onPause() {
    if (webView != null) {
      webView.onPause();
    }
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (webView != null) {
      webView.onResume();
    }
  }

  @Override
  public void onPullDown() {
    if (webView != null) {
      webView.loadUrl("javascript:if(window.pullDownAction){pullDownAction();}");
    }
  }

  @Override public void onPageFinished(WebView view, String url) {
    // Also hides the loading dialog that onPageStarted showed on the hosting BaseActivity.
    pageLoaded = true;
    if (getActivity()instanceof BaseActivity) {
      BaseActivity activity = (BaseActivity) getActivity();
      activity.hideDialog();
    }
    // needReload is set by the bridge's refresh; after that reload the fresh page gets the current
    // network state and the appearance event it would otherwise miss.
    if (needReload) {
      needReload = false;
      webView.onResume();
      onNetworkChanged(DeviceUtil.getNetworkType());
      webView.loadUrl("javascript:if(window.viewDidAppear){viewDidAppear()}");
    }
  }

  @Override public void onPageStarted(WebView view, String url) {
    if (getActivity()instanceof BaseActivity) {
      BaseActivity activity = (BaseActivity) getActivity();
      activity.showDialog();
    }
  }

  @Override public void onLoadResource(WebView view, String url) {

  }

  @Override public void onWebViewTouch(WebView view, MotionEvent event) {

  }

  @Override public void onScaleChanged(WebView view, String url) {

  }

  @Override public void onProgressChanged(int newProgress) {

  }

  @Override
  public void onUrlChanged(WebView view, String url) {
    // Keeps url current so a bridge refresh reloads the page now shown rather than the argument
    // URL; pageTitle is not recomputed here.
    this.url = url;
  }

  /**
   * 注入js接口
   */
  @Override
  public void onBindJavascriptInterface(WebView webView, String url) {
    // The bridge is created once per view lifetime and reused, but it is registered again under
    // "JSInterface" on each binding.
    if (jsInterface == null) {
      jsInterface = new JsBridge(this, webView) {
        @Override
        public void refresh() {
          // Page work is posted to the main thread because JavaScript interface methods are
          // invoked off the UI thread while WebView calls must run on it.
          ThreadUtils.postToMain(new BackgroundTask() {
            @Override
            protected void doWork() {
              if(WebFragment.this.webView != null){
                WebFragment.this.webView.loadUrl(new SignedUrl(WebFragment.this.url).withCommonParams());
                needReload = true;
              }
            }
          });
        }

        @Override
        protected void dispatchPostFeed(final JSCallback callback) {
          // The callback name is kept until PostActivity returns under request 1120, where
          // onActivityResult passes the result to it.
          callbackName = callback.callback;
          PostActivity.startForResult(WebFragment.this, 1120);
        }

        @Override public void dispatchLoginStatus(final String status) {
          if (WebFragment.this.webView != null) {
            ThreadUtils.postToMain(new BackgroundTask() {
              @Override protected void doWork() {
                WebFragment.this.webView.loadUrl("javascript:checkLoginStatusCallback(" + status + ")");
              }
            });
          }
        }

        @Override protected void dispatchLoginState(final String state) {
          if (WebFragment.this.webView != null) {
            ThreadUtils.postToMain(new BackgroundTask() {
              @Override protected void doWork() {
                WebFragment.this.webView.loadUrl("javascript:showLoginPanelCallback("+ state +")");
              }
            });
          }
        }

        @Override
        protected void dispatchPostComment(JSMediaComment mediaComment) {
          CommentDialog dialog = new CommentDialog();
          dialog.setComment(mediaComment, WebFragment.this.webView);
          // 展示评论输入界面
          dialog.show(WebFragment.this.getFragmentManager(), "post_comment_input");
        }

        @Override protected void dispatchMagicImage(final JSMagic magic) {
          // The dialog is reused, so a preset name stays from an earlier call when magic.word is
          // empty.
          if (magicDialog == null) {
            magicDialog = new InputNameDialog();
          }
          // 设置预设的名称
          if (!TextUtils.isEmpty(magic.word)) {
            magicDialog.setPresetName(magic.word);
          }
          magicDialog.setListener(new InputNameDialog.InputListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(final String text) {
              // 转义后放入 js 单引号字符串
              final String safeText = text == null ? null : text.replace("\\", "\\\\").replace("'", "\\'");
              ThreadUtils.postToMain(new BackgroundTask() {
                @Override protected void doWork() {
                  WebFragment.this.webView.loadUrl("javascript:"+magic.callback+"(\'"+safeText+"\')");
                }
              });
            }
          });

          // 显示名字输入对话框
          magicDialog.show(WebFragment.this.getActivity().getSupportFragmentManager(), "tag_magic");
        }
      };
    }
    webView.addJavascriptInterface(jsInterface, "JSInterface");
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only successful results are routed, yet super is still called for every result.
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case 1120:
          // The result text is placed into the call unquoted, as the callback's argument
          // expression.
          final String result = data.getStringExtra("server_result");
          if (webView != null && !TextUtils.isEmpty(result)) {
            webView.loadUrl("javascript:"+callbackName+"("+result+")");
          }
          break;

        // These request codes are handed to the Tencent SDK with the shared share listener, and
        // only when one is set.
        case 10103:
        case 10104:
        case 11103:
        case 11104:
          if(ShareUtil.shareListener != null)
            Tencent.onActivityResultData(requestCode, resultCode, data, ShareUtil.shareListener);
          break;

        case 11101:
          // A missing intent is reported to the user as a cancel; otherwise the bridge's auth
          // listener, if any, receives the result.
          if(data == null) {
            ToastUtils.showToast(getString(R.string.btn_cancel));
            break;
          }
          if (jsInterface != null) {
            IUiListener tencentAuth = jsInterface.getTencentAuth();
            if(tencentAuth != null) Tencent.onActivityResultData(requestCode, resultCode, data,tencentAuth);
          }
          break;

        default:
          break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
}
