/*
 * Exposes methods a WebView's JavaScript calls by name; each takes a JSON string (or an ignored
 * argument), parses it with Gson into a bean and starts a screen, shows a dialog, or forwards it
 * to a protected dispatch hook that is empty by default for subclasses to override. The bridge
 * keeps one context, web view and optional fragment from construction, plus lazily created login
 * and share-app dialogs it reuses. JavaScript interface calls arrive off the main thread, so work
 * touching the web view or dialogs is posted to the main thread. Subclasses must implement
 * refresh.
 */
package im.weshine.funny.jsbridge;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.tauth.IUiListener;

import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.bean.JSBigImage;
import im.weshine.funny.bean.JSCallback;
import im.weshine.funny.bean.JSInput;
import im.weshine.funny.bean.JSMagic;
import im.weshine.funny.bean.JSMainTab;
import im.weshine.funny.bean.JSMediaComment;
import im.weshine.funny.bean.JSNavigationItems;
import im.weshine.funny.bean.JSShare;
import im.weshine.funny.bean.JSToast;
import im.weshine.funny.bean.JSVideo;
import im.weshine.funny.bean.ShowWeb;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.share.BackgroundTask;
import im.weshine.funny.share.ShareUtil;
import im.weshine.funny.ui.activity.BaseActivity;
import im.weshine.funny.ui.activity.MainActivity;
import im.weshine.funny.ui.activity.PlayerActivity;
import im.weshine.funny.ui.activity.PostActivity;
import im.weshine.funny.ui.activity.WebViewActivity;
import im.weshine.funny.ui.activity.image.BigImageActivity;
import im.weshine.funny.ui.activity.image.MediaBrowseActivity;
import im.weshine.funny.ui.activity.player.Player2Activity;
import im.weshine.funny.ui.dialog.LoginDialog;
import im.weshine.funny.ui.dialog.ShareAppDialog;
import im.weshine.funny.ui.dialog.ShareDialog;
import im.weshine.funny.util.DeviceUtil;
import im.weshine.funny.util.StringUtils;
import im.weshine.funny.util.ThreadUtils;
import im.weshine.funny.util.ToastUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class JsBridge {
    /**
     * The activity, or the fragment's activity; several methods cast it to BaseActivity,
     * FragmentActivity, MainActivity or Activity.
     */
    private Context context;

    private WebView webView;

    /**
     * Set only by the fragment constructor and given to LoginDialog as its parent fragment; null
     * otherwise.
     */
    private Fragment fragment;

    private LoginDialog loginDialog;

    private ShareAppDialog shareAppDialog;

    private Gson gson = new Gson();

    public JsBridge(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    /**
     * Takes the context from the fragment's current activity, so the fragment must be attached
     * when this runs.
     */
    public JsBridge(Fragment fragment, WebView webView) {
        this.context = fragment.getActivity();
        this.webView = webView;
        this.fragment = fragment;
    }

    /**
     * Null until showLoginPanel first creates the login dialog; after that it returns that
     * dialog's QQ listener.
     */
    public IUiListener getTencentAuth(){
        return null != loginDialog ? loginDialog.getQqToken() : null;
    }

    /**
     * 打开 Web 页面/视频
     */
    @JavascriptInterface
    public void showWeb(String json) {
        // A null json yields null from Gson and nothing opens; video true starts the player,
        // otherwise a web page with url and title.
        final ShowWeb showWeb = gson.fromJson(json, ShowWeb.class);
        if (showWeb != null){
            if (showWeb.video){
                PlayerActivity.start(context, showWeb.url);
            } else {
                WebViewActivity.startWithUrlAndTitle(context, showWeb.url, showWeb.title);
            }
        }
    }

    @JavascriptInterface
    public void reloadData(Object nil) {
        // Calls refresh only when the network type is not 0.
        int netType = DeviceUtil.getNetworkType();
        if (netType != 0){
            refresh();
        }
    }

    /**
     * Whether the web view shows one of the app's own pages, the only ones the user's id and token
     * go to (a page can open any other URL in it). Reads the web view, so runs on the main thread.
     */
    private boolean isAppPage() {
        String url = null != webView ? webView.getUrl() : null;
        return url != null && url.startsWith(ApiConfig.BASE);
    }

    /**
     * Native 提供检测登录态的接口。
     */
    @JavascriptInterface
    public void checkLoginStatus(Object nil) {
        // islogin is the string "true" or "false"; uid and token are added only when a non-empty
        // access token is stored.
        final HashMap<String, Object> map = new HashMap<>();
        if (StringUtils.isNullOrEmpty(UserPrefs.getAccessToken())){
            map.put("islogin", "false");
        } else {
            map.put("islogin", "true");
            map.put("uid", UserPrefs.getUserId());
            map.put("token", UserPrefs.getAccessToken());
        }
        final String json = gson.toJson(map);
        if (null != webView){
            ThreadUtils.postToMain(new BackgroundTask() {
                @Override
                protected void doWork() {
                    // The page receives the full map only when isAppPage holds, and any other page
                    // gets islogin false; loadUrl and the URL check need the main thread, hence
                    // the post.
                    webView.loadUrl("javascript:checkLoginStatusCallback(" + (isAppPage() ? json : "{\"islogin\":\"false\"}") + ")");
                }
            });
        } else {
            // With no web view, the unfiltered map, token included, goes to the subclass hook.
            dispatchLoginStatus(json);
        }
    }

    /**
     * Empty hook, reached only when the bridge has no web view.
     */
    protected void dispatchLoginStatus(String stateJson){}

    @JavascriptInterface
    public void showCallback(String json) {
        final JSCallback jsCallback = gson.fromJson(json, JSCallback.class);
        dispatchCallback(jsCallback);
    }

    protected void dispatchCallback(JSCallback jsCallback){}

    /**
     * Native 弹出登录框，一般在用户操作需要登录的场景下出现
     */
    @JavascriptInterface
    public void showLoginPanel(Object nil) {
        // Clears the stored login on every call, before the dialog is created or shown.
        UserPrefs.logout();
        // The dialog and its listener are created once and reused on later calls.
        if (null == loginDialog){
            loginDialog = new LoginDialog();
            loginDialog.setParentFragment(fragment);
            loginDialog.setListener(new LoginDialog.LoginListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onLoginSuccess() {
                    // Builds the same map as checkLoginStatus; the page check reads the web view,
                    // so the result is posted to the main thread before dispatchLoginState.
                    final HashMap<String, Object> map = new HashMap<>();
                    if (StringUtils.isNullOrEmpty(UserPrefs.getAccessToken())){
                        map.put("islogin", "false");
                    } else {
                        map.put("islogin", "true");
                        map.put("uid", UserPrefs.getUserId());
                        map.put("token", UserPrefs.getAccessToken());
                    }
                    final String json = gson.toJson(map);
                    ThreadUtils.postToMain(new BackgroundTask() {
                        @Override
                        protected void doWork() {
                            dispatchLoginState(isAppPage() ? json : "{\"islogin\":\"false\"}");
                        }
                    });
                }

                @Override
                public void onLoginFailure() {
                    final HashMap<String, Object> map = new HashMap<>();
                    // Dispatched directly on the calling thread with no page check, since it
                    // carries no uid or token.
                    map.put("islogin", "false");
                    final String json = gson.toJson(map);
                    dispatchLoginState(json);
                }
            });
        }
        // The dialog is shown only when the context is a BaseActivity; otherwise the call ends
        // after logging out.
        if (context instanceof BaseActivity){
            loginDialog.show(((BaseActivity) context).getSupportFragmentManager(), "tag");
        }
    }

    protected void dispatchLoginState(String loginState){}

    @JavascriptInterface
    public void showMagicImage(String json) {
        JSMagic jsMagic = gson.fromJson(json, JSMagic.class);
        dispatchMagicImage(jsMagic);
    }

    protected void dispatchMagicImage(JSMagic jsMagic){}

    /**
     * WebView 通知 Native 需要显示分享
     */
    @JavascriptInterface
    public void showShare(String json) {
        final JSShare share = gson.fromJson(json, JSShare.class);
        // A share needs both data and list, and a payload missing either is dropped. The dialog is
        // built on the main thread, and the context must be a FragmentActivity for the cast.
        if (share == null || share.data == null || share.list == null){
            return;
        }
        ThreadUtils.postToMain(new BackgroundTask() {
            @Override
            protected void doWork() {
                ShareDialog shareDialog = new ShareDialog((FragmentActivity) context);
                shareDialog.updateShare(share, webView);
                shareDialog.show();
            }
        });
    }

    /**
     * webView 通知 Native 配置 Navigation 导航元素
     */
    @JavascriptInterface
    public void configNavigationItems(String json){
        // TypeToken keeps the generic element type that erasure would lose, so Gson builds
        // JSNavigationItems objects rather than maps.
        Type type = new TypeToken<ArrayList<JSNavigationItems>>() {
        }.getType();
        List<JSNavigationItems> items = gson.fromJson(json, type);
        dispatchNavigationItems(items);
    }

    protected void dispatchNavigationItems(List<JSNavigationItems> items){}

    /**
     * webView 通知 Native 显示 Toast
     */
    @JavascriptInterface
    public void showToast(String json) {
        JSToast jsToast = gson.fromJson(json, JSToast.class);
        if (jsToast != null){
            // 1 and 2 call BaseActivity's showDialog and hideDialog; 3 and 4 both show content as
            // a toast when it is non-empty; any other value does nothing.
            switch (jsToast.toastType){
                case 1:
                    if (context instanceof BaseActivity){
                        ((BaseActivity) context).showDialog();
                    }
                    break;
                case 2:
                    if (context instanceof BaseActivity){
                        ((BaseActivity) context).hideDialog();
                    }
                    break;
                case 3:
                case 4:
                    if (!StringUtils.isNullOrEmpty(jsToast.content)){
                        ToastUtils.showToast(jsToast.content);
                    }
                    break;
            }
        }
    }

    /**
     * Native 打开键盘输入
     */
    @JavascriptInterface
    public void showCommentInputView(String json) {
        JSInput jsInput = gson.fromJson(json, JSInput.class);
        if (jsInput != null){
            dispatchCommentInput(jsInput);
        }
    }

    protected void dispatchCommentInput(JSInput jsInput){}

    /**
     * web 通知 Native 播放视频
     */
    @JavascriptInterface
    public void playVideo(String json) {
        JSVideo jsVideo = gson.fromJson(json, JSVideo.class);
        dispatchPlayVideo(jsVideo);
    }

    /**
     * By default opens Player2Activity with the parsed video; subclasses may override.
     */
    protected void dispatchPlayVideo(JSVideo jsVideo){
        Player2Activity.start(context, jsVideo);
    }

    @JavascriptInterface
    public void shareAppToFriends(Object nil) {
        if (shareAppDialog == null){
            shareAppDialog = new ShareAppDialog();
        }
        // getDialog() is null before the first show; a dialog already on screen is not shown
        // again, which keeps the same fragment from being added twice.
        if (shareAppDialog.getDialog() == null || !shareAppDialog.getDialog().isShowing()){
            shareAppDialog.show(((FragmentActivity) context).getSupportFragmentManager(), "tag_share_app");
        }
    }


    /**
     * Native 提供切换一级 tab 接口
     */
    @JavascriptInterface
    public void showMainTab(String json) {
        JSMainTab jsMainTab = gson.fromJson(json, JSMainTab.class);
        int index = jsMainTab.tabIndex;
        // Inside MainActivity the tab switches in place; from anywhere else MainActivity is
        // started on that tab.
        if (context instanceof MainActivity){
            ((MainActivity) context).selectTab(index);
        } else {
            MainActivity.startWithTab(context, index);
        }
    }

    /**
     * Native 提供粉丝群 QQ 支持接口
     */
    @JavascriptInterface
    public void showFansGruopInQQ(Object nil) {
        ShareUtil.openQqQrCode((Activity)context, "YOUR_QQ_GROUP_KEY");
    }
    
    /**
     * WebView 通知 Native 显示单张大图
     */
    @JavascriptInterface
    public void showPreviewImage(String json) {
        // showPreviewImage and showImageGallery parse the same bean and differ only in the screen
        // they open.
        JSBigImage image = gson.fromJson(json, JSBigImage.class);
        if (image != null){
            BigImageActivity.start(context, image);
        }
    }

    /**
     * WebView 通知 Native 显示可切换的大图集合
     */
    @JavascriptInterface
    public void showImageGallery(String json){
        JSBigImage gallery = gson.fromJson(json, JSBigImage.class);
        if (gallery != null){
            MediaBrowseActivity.start(context, gallery);
        }
    }

    @JavascriptInterface
    public void showPostFeedView(String json) {
        JSCallback jsCallback = gson.fromJson(json, JSCallback.class);
        dispatchPostFeed(jsCallback);
    }

    /**
     * By default opens PostActivity; subclasses can override to use the callback.
     */
    protected void dispatchPostFeed(JSCallback jsCallback){
        PostActivity.start(context);
    }

    @JavascriptInterface
    public void showPostCommentView(String json){
        JSMediaComment jsMediaComment = gson.fromJson(json, JSMediaComment.class);
        dispatchPostComment(jsMediaComment);
    }

    protected void dispatchPostComment(JSMediaComment jsMediaComment){}

    /**
     * web 通知 native 返回上一页面
     */
    @JavascriptInterface
    public void navigationPop(Object nil) {
        // Closes the hosting activity when it is a BaseActivity.
        if (null != context && context instanceof BaseActivity){
            ((BaseActivity) context).finish();
        }
    }

    /**
     * Called by reloadData when the network check passes; each subclass decides what reloading
     * does.
     */
    public abstract void refresh();
}
