/*
 * Routes a ShareContent either to a social SDK (WeChat, QQ and QZone, Weibo, DingTalk) or to local
 * saving and reporting, and shows each outcome as a toast. shareContent is the entry point: it
 * logs a stat event and then branches on the platform string. Most targets first need the media
 * file in the local share cache, whose path toSharePath derives from an md5 of the URL;
 * downloadAndShare fills that file from the Fresco disk cache or from the network, then hands off
 * to dispatchShare, which picks the per-platform sender. State shared across calls is static:
 * lazily created Tencent and IWXAPI clients, the latest Weibo handler, and one QQ listener that
 * sets itself back to null after any callback.
 */
package im.weshine.funny.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.DDImageMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDMediaMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDWebpageMessage;
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.stat.StatService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import im.weshine.funny.GifApplication;
import im.weshine.funny.R;
import im.weshine.funny.bean.ShareContent;
import im.weshine.funny.cache.CacheManager;
import im.weshine.funny.net.HttpRequest;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.util.CachePaths;
import im.weshine.funny.util.DeviceUtil;
import im.weshine.funny.util.FileUtils;
import im.weshine.funny.util.ImageUtils;
import im.weshine.funny.util.StreamUtils;
import im.weshine.funny.util.ThreadUtils;
import im.weshine.funny.util.ToastUtils;
import im.weshine.funny.ui.activity.BaseActivity;
import im.weshine.funny.ui.dialog.LoginDialog;
import im.weshine.funny.ui.dialog.ReportDialog;
import im.weshine.funny.ui.service.DownloadVideoService;
import im.weshine.funny.wxapi.WXEntryActivity;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Static-only helper; every field is static, so all callers share the same SDK clients and
 * listener.
 */
public class ShareUtil {
    /**
     * Replaced on every Weibo share so the getter returns the handler of the most recent share;
     * clearWeiboHandler drops it.
     */
    private static WbShareHandler weiboHandler;
    /**
     * Public and self-clearing: each of its callbacks sets it back to null, so the next QQ or
     * QZone share builds a fresh instance.
     */
    public static IUiListener shareListener;
    /**
     * Created on first use by getTencentApi; the share methods call that getter and then read this
     * field directly, so the getter must run first.
     */
    private static Tencent tencentApi;
    /**
     * Created and registered on first use by getWxApi.
     */
    private static IWXAPI wxApi;

    public static WbShareHandler getWeiboHandler() {
        return weiboHandler;
    }

    public static void clearWeiboHandler() {
        weiboHandler = null;
    }

    /**
     * Creates the client once with the application context and reuses it on later calls.
     */
    public static Tencent getTencentApi() {
        if (tencentApi == null) {
            tencentApi = Tencent.createInstance("YOUR_QQ_APP_ID", GifApplication.getInstance());
        }
        return tencentApi;
    }

    /**
     * Builds a deep-link URI whose url query value is a percent-encoded address with the token
     * appended unencoded, so the token must already be URL-safe. startActivity throws when no app
     * handles the URI; that case returns false and shows an install prompt.
     */
    public static boolean openQqQrCode(Activity activity, String token) {
        Intent intent = new Intent();
        String url = "http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + token;
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=" + url));
        boolean result = true;
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            result = false;
            ToastUtils.showToast("请安装最新版qq");
        }
        return result;
    }

    /**
     * Every WeChat path goes through this getter, so initWxApi runs at most once per process while
     * wxApi stays non-null.
     */
    public static IWXAPI getWxApi() {
        if (wxApi == null) {
            initWxApi();
        }
        return wxApi;
    }

    private static void initWxApi() {
        // The same app id is passed to both createWXAPI and registerApp; the two must match.
        wxApi = WXAPIFactory.createWXAPI(GifApplication.getInstance(), "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * Only reached from dispatchShare, which has already switched on a non-null platform and made
     * sure the local file exists or was attempted.
     */
    private static void shareToWeChat(final ShareContent shareContent) {
        if (getWxApi() == null || !wxApi.isWXAppInstalled()) {
            ToastUtils.showToast("请安装最新版微信");
        } else {
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // "WeChatTimeline" posts to the timeline; any other value, including "WeChatSession",
            // goes to a chat session.
            req.scene = shareContent.platform.equals("WeChatTimeline") ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            sendWeChatMessage(toSharePath(shareContent.url), shareContent, req);
        }
    }

    public static String toSharePath(String url) {
        String sharePath;
        if (TextUtils.isEmpty(url)) {
            sharePath = null;
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            StringBuffer buffer = new StringBuffer(CachePaths.imageCacheDir).append("/share/").append(DeviceUtil.md5(url));
            // the extension is computed but not part of the cached file name
            getFileExtension(url);
            sharePath = buffer.toString();
        } else {
            sharePath = url;
        }
        return sharePath;
    }

    private static String getFileExtension(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (url.contains("/")) {
                url = url.substring(url.lastIndexOf('/'));
            }
            if (!url.contains(".")) {
                return ".gif";
            }
            url = url.substring(url.lastIndexOf("."));
            // The first dot in the pattern is unescaped and matches any character, so ".png"
            // passes untouched; only suffixes carrying other characters go on to the cuts at "!",
            // "?" and "|", applied in that order.
            if (!url.matches("^.\\w+$")) {
                if (url.contains("!")) {
                    url = url.substring(0, url.indexOf("!"));
                }
                if (url.contains("?")) {
                    url = url.substring(0, url.indexOf("?"));
                }
                if (url.contains("|")) {
                    url = url.substring(0, url.indexOf("|"));
                }
            }
        } else {
            return ".gif";
        }
        return url;
    }

    /**
     * Builds the WeChat message from the content type. "web" and "app" become a webpage link, with
     * the title and description falling back to the app name. "image" carries the local file at
     * path. Any other type gets an empty image object. The response callback is installed before
     * sendReq so it is in place when WXEntryActivity receives the reply.
     */
    private static void sendWeChatMessage(String path, ShareContent shareContent, SendMessageToWX.Req req) {
        WXMediaMessage wxMes;
        switch (shareContent.type) {
            case "web":
            case "app":
                WXWebpageObject webpage = new WXWebpageObject(shareContent.targetUrl);
                wxMes = new WXMediaMessage(webpage);
                wxMes.title = TextUtils.isEmpty(shareContent.title) ? GifApplication.getInstance().getString(R.string.app_name) : shareContent.title;
                wxMes.description = TextUtils.isEmpty(shareContent.summary) ? GifApplication.getInstance().getString(R.string.app_name) : shareContent.summary;
                break;
            case "image":
                WXMediaMessage.IMediaObject mediaObject;
                // Example: timeline, or a URL without ".gif", sends a still image. A ".gif" URL to
                // a chat session, or a null URL to a chat session, sends the file as an emoji so
                // the animation is kept.
                if ("WeChatTimeline".equals(shareContent.platform) || (shareContent.url != null && !shareContent.url.contains(".gif"))) {
                    mediaObject = new WXImageObject();
                    ((WXImageObject) mediaObject).setImagePath(path);
                } else {
                    mediaObject = new WXEmojiObject();
                    ((WXEmojiObject) mediaObject).setEmojiPath(path);
                }
                wxMes = new WXMediaMessage(mediaObject);
                break;
            default:
                WXMediaMessage.IMediaObject imageObject = new WXImageObject();
                wxMes = new WXMediaMessage(imageObject);
                break;
        }
        WXEntryActivity.setCallback(new WXEntryActivity.WXCallback() {

            @Override
            public void onSuccess(String respCode) {
                ToastUtils.showToast("分享成功");
            }

            @Override
            public void onFailure() {
                ToastUtils.showToast("分享失败");
            }

            @Override
            public void onCancel() {
                ToastUtils.showToast(GifApplication.getInstance().getResources().getString(R.string.cancel_share));
            }
        });
        // The thumbnail is decoded from the same cached share file and scaled to 100 by 100
        // pixels, so it depends on that file having been fetched first.
        wxMes.setThumbImage(ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(toSharePath(shareContent.url)), 100, 100));
        req.message = wxMes;
        getWxApi().sendReq(req);
    }

    /**
     * Sends the cached local image to QZone through publishToQzone, calling it directly on the
     * current thread. The web variant below instead posts its call to the main thread.
     */
    private static void shareImageToQzone(final Activity activity, ShareContent shareContent) {
        // Called only for its side effect of creating tencentApi; the check below reads the field.
        getTencentApi();
        if (tencentApi == null) {
            ToastUtils.showToast("请安装最新版qq");
            return;
        }
        final Bundle params = new Bundle();
        String imageUrl = toSharePath(shareContent.url);
        ArrayList<String> images = new ArrayList<>();
        images.add(imageUrl);
        params.putInt("req_type", 3);
        params.putStringArrayList("imageUrl", images);
        params.putString("appName", activity.getResources().getString(R.string.app_name));
        // Built lazily because the listener clears itself after each callback.
        if (shareListener == null) {
            initShareListener();
        }
        tencentApi.publishToQzone(activity, params, shareListener);
    }

    /**
     * For video media the thumbnail is the local cached file, which addVideoOverlay may have
     * redrawn; for other media it is the remote URL. Only the "web" and "app" types fill the
     * bundle; for any other type it is sent empty.
     */
    private static void shareWebToQzone(final Activity activity, ShareContent shareContent) {
        getTencentApi();
        if (tencentApi == null) {
            ToastUtils.showToast("请安装最新版qq");
            return;
        }
        final Bundle params = new Bundle();
        ArrayList<String> images = new ArrayList<>();
        if ("video".equalsIgnoreCase(shareContent.mediaType)) {
            images.add(toSharePath(shareContent.url));
        } else {
            images.add(shareContent.url);
        }
        switch (shareContent.type) {
            case "web":
            case "app":
                params.putInt("req_type", 1);
                params.putStringArrayList("imageUrl", images);
                params.putString("title", TextUtils.isEmpty(shareContent.title) ? GifApplication.getInstance().getString(R.string.app_name) : shareContent.title);
                params.putString("summary", TextUtils.isEmpty(shareContent.summary) ? GifApplication.getInstance().getString(R.string.app_name) : shareContent.summary);
                // An empty target link falls back to the media URL itself.
                params.putString("targetUrl", TextUtils.isEmpty(shareContent.targetUrl) ? shareContent.url : shareContent.targetUrl);
                params.putString("appName", GifApplication.getInstance().getResources().getString(R.string.app_name));
                break;
        }
        if (shareListener == null) {
            initShareListener();
        }
        // Posted to the main thread, so the SDK call runs there whichever thread reached this
        // method, such as a download callback.
        ThreadUtils.postToMain(new BackgroundTask() {
            @Override
            protected void doWork() {
                tencentApi.shareToQzone(activity, params, shareListener);
            }
        });
    }

    /**
     * Each callback shows its toast and then clears shareListener, so one listener serves exactly
     * one share result.
     */
    private static void initShareListener() {
        shareListener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                ToastUtils.showToast("分享成功");
                shareListener = null;
            }

            @Override
            public void onError(UiError uiError) {
                ToastUtils.showToast("分享失败");
                shareListener = null;
            }

            @Override
            public void onCancel() {
                ToastUtils.showToast(GifApplication.getInstance().getResources().getString(R.string.cancel_share));
                shareListener = null;
            }
        };
    }

    /**
     * Fills the QQ bundle by content type. "web" falls back to the app name for an empty title or
     * summary, and to the media URL for an empty target link; "app" passes its fields without
     * fallbacks; "image" sends the local cached path. An unknown type leaves the bundle empty.
     */
    public static void shareToQq(final Activity activity, ShareContent shareContent) {
        getTencentApi();
        if (tencentApi == null) {
            ToastUtils.showToast("请安装最新版qq");
            return;
        }
        final Bundle params = new Bundle();
        String imageUrl = toSharePath(shareContent.url);
        switch (shareContent.type) {
            case "web":
                params.putInt("req_type", 1);
                params.putString("title", TextUtils.isEmpty(shareContent.title) ? GifApplication.getInstance().getString(R.string.app_name) : shareContent.title);
                params.putString("summary", TextUtils.isEmpty(shareContent.summary) ? GifApplication.getInstance().getString(R.string.app_name) : shareContent.summary);
                params.putString("targetUrl", TextUtils.isEmpty(shareContent.targetUrl) ? shareContent.url : shareContent.targetUrl);
                // Video thumbnails come from the local cached file under the local-image key,
                // while other thumbnails are passed as the remote URL under the remote-image key.
                if ("video".equals(shareContent.mediaType)) {
                    params.putString("imageLocalUrl", toSharePath(shareContent.url));
                } else {
                    params.putString("imageUrl", shareContent.url);
                }
                params.putString("appName", activity.getResources().getString(R.string.app_name));
                params.putInt("cflag", 404);
                break;
            case "app":
                params.putInt("req_type", 1);
                params.putString("title", shareContent.title);
                params.putString("summary", shareContent.summary);
                params.putString("targetUrl", shareContent.targetUrl);
                params.putString("imageUrl", shareContent.url);
                params.putString("appName", activity.getResources().getString(R.string.app_name));
                break;
            case "image":
                params.putInt("req_type", 5);
                params.putString("imageLocalUrl", imageUrl);
                params.putString("appName", activity.getResources().getString(R.string.app_name));
                break;
        }
        if (shareListener == null) {
            initShareListener();
        }
        // Posted to the main thread for the same reason as the QZone web share.
        ThreadUtils.postToMain(new BackgroundTask() {
            @Override
            protected void doWork() {
                tencentApi.shareToQQ(activity, params, shareListener);
            }
        });
    }

    /**
     * "web" falls through into "image", so a web share carries a webpage object (its thumbnail
     * bytes read from the cached file, its link set to targetUrl), text made of the title and
     * summary joined with no separator, and the image. Any other type sends an empty message.
     */
    private static void shareToWeibo(Activity activity, ShareContent shareContent) {
        weiboHandler = new WbShareHandler(activity);
        weiboHandler.registerApp();
        if (weiboHandler == null) {
            ToastUtils.showToast("请安装最新版微博");
            return;
        }
        WeiboMultiMessage message = new WeiboMultiMessage();
        switch (shareContent.type) {
            case "web":
                WebpageObject webObject = new WebpageObject();
                webObject.thumbData = FileUtils.readFile(toSharePath(shareContent.url));
                webObject.actionUrl = shareContent.targetUrl;
                message.mediaObject = webObject;
                message.textObject = new TextObject();
                message.textObject.text = shareContent.title + shareContent.summary;
                // falls through: web shares carry the image as well
            case "image":
                message.imageObject = new ImageObject();
                message.imageObject.imagePath = toSharePath(shareContent.url);
                break;
        }
        weiboHandler.shareMessage(message, false);
    }

    /**
     * Does nothing, not even the stat event, when platform is empty. DingTalk is sent at once
     * using remote URLs, with no local file needed. "StoreVideo", or "store" with a download URL,
     * saves a copy locally. "report" opens the report flow. Every other platform goes through the
     * local share file before dispatch.
     */
    public static void shareContent(final Activity activity, final ShareContent shareContent) {
        if (!TextUtils.isEmpty(shareContent.platform)) {
            Properties properties = new Properties();
            properties.setProperty("shareMethodType", shareContent.platform);
            // String.valueOf turns null fields into the text "null" instead of throwing, so the
            // stat call always gets three properties.
            properties.setProperty("shareContentType", String.valueOf(shareContent.type));
            properties.setProperty("shareContent", String.valueOf(shareContent.targetUrl));
            StatService.trackCustomKVEvent(GifApplication.getInstance(), "分享", properties);
            if (shareContent.platform.equals("DingTalk")) {
                shareToDingTalk(activity, shareContent);
            } else if (!shareContent.platform.equals("StoreVideo") && (!shareContent.platform.equals("store") || TextUtils.isEmpty(shareContent.downloadUrl))) {
                if (shareContent.platform.equals("report")) {
                    // An empty reportId makes the report action do nothing.
                    if (!TextUtils.isEmpty(shareContent.reportId)) {
                        String token = UserPrefs.getAccessToken();
                        // A token that is null or only whitespace counts as logged out.
                        if (token != null && !token.trim().isEmpty()) {
                            ReportDialog reportDialog = new ReportDialog(activity);
                            reportDialog.setModularId(shareContent.reportId);
                            reportDialog.show();
                        } else if (activity instanceof BaseActivity) {
                            LoginDialog loginDialog = new LoginDialog();
                            loginDialog.setListener(new LoginDialog.LoginListener() {

                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onLoginSuccess() {
                                    // After login the report dialog is posted to the main thread
                                    // because it is shown from a listener callback.
                                    ThreadUtils.postToMain(new BackgroundTask() {

                                        @Override
                                        protected void doWork() {
                                            ReportDialog reportDialog = new ReportDialog(activity);
                                            reportDialog.setModularId(shareContent.reportId);
                                            reportDialog.show();
                                        }
                                    });
                                }

                                @Override
                                public void onLoginFailure() {
                                }
                            });
                            loginDialog.show(((BaseActivity) activity).getSupportFragmentManager(), "report_login");
                        }
                    }
                } else {
                    // When the file is already present and readable it is shared directly; when it
                    // is not, it is fetched first. An empty path, which comes only from an empty
                    // URL, does nothing.
                    String path = toSharePath(shareContent.url);
                    if (!TextUtils.isEmpty(path)) {
                        final File file = new File(path);
                        if (file.exists() && file.isFile() && file.canRead()) {
                            dispatchShare(activity, shareContent);
                        } else if (!TextUtils.isEmpty(shareContent.url)) {
                            downloadAndShare(activity, shareContent);
                        }
                    }
                }
            } else {
                saveToLocal(activity, shareContent);
            }
        }
    }

    /**
     * A null content is ignored, and an unknown platform returns without action. "store" and
     * "DownloadImage" both copy the cached image out through downloadImage.
     */
    private static void dispatchShare(Activity activity, ShareContent shareContent) {
        if (shareContent != null) {
            switch (shareContent.platform) {
                case "WeChatSession":
                case "WeChatTimeline":
                    shareToWeChat(shareContent);
                    return;
                case "QZone":
                    if ("image".equals(shareContent.type)) {
                        shareImageToQzone(activity, shareContent);
                        return;
                    } else {
                        shareWebToQzone(activity, shareContent);
                        return;
                    }
                case "QQ":
                    shareToQq(activity, shareContent);
                    return;
                case "WeiBo":
                    shareToWeibo(activity, shareContent);
                    return;
                case "DingTalk":
                    shareToDingTalk(activity, shareContent);
                    return;
                case "DownloadVideo":
                    downloadVideo(activity, shareContent);
                    return;
                case "DownloadImage":
                case "store":
                    downloadImage(shareContent);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Downloads downloadUrl into the external app directory as md5(downloadUrl) plus its
     * extension, then toasts the saved path. A missing external directory shows the permission
     * toast; a null content or an empty downloadUrl returns silently.
     */
    private static void saveToLocal(Activity activity, ShareContent shareContent) {
        if (!TextUtils.isEmpty(CachePaths.appExternalDir)) {
            if (shareContent != null && !TextUtils.isEmpty(shareContent.downloadUrl)) {
                String extension = getFileExtension(shareContent.downloadUrl);
                final File file = new File(CachePaths.appExternalDir, DeviceUtil.md5(shareContent.downloadUrl) + extension);
                HttpRequest.downloadWithCallback(shareContent.downloadUrl, file, new HttpRequest.Callback() {

                    @Override
                    public void onSuccess(Object result) {
                        ToastUtils.showToast("已保存至" + file.getPath() + "位置啦");
                        // The media-scanner broadcast asks the system to index the new file so it
                        // shows in galleries.
                        GifApplication.getInstance().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file)));
                    }

                    @Override
                    public void onFailure(Exception e) {
                        ToastUtils.showToast("保存失败");
                    }
                });
                return;
            }
            return;
        }
        ToastUtils.showToast("无读写sd卡权限，无法下载");
    }

    /**
     * A new DingTalk client is made on each call. Only the "image" and "web" types send anything.
     */
    private static void shareToDingTalk(Activity activity, ShareContent shareContent) {
        IDDShareApi iddShareApi = DDShareApiFactory.createDDShareApi(activity, "YOUR_DINGTALK_APP_ID", true);
        if (!iddShareApi.isDDAppInstalled() || !iddShareApi.isDDSupportAPI()) {
            ToastUtils.showToast("请安装最新版钉钉");
        }
        switch (shareContent.type) {
            case "image":
                sendDingImage(iddShareApi, shareContent);
                return;
            case "web":
                sendDingWebpage(iddShareApi, shareContent);
                return;
            default:
                return;
        }
    }

    /**
     * DingTalk receives the remote image URL, not the local cached file.
     */
    private static void sendDingImage(IDDShareApi iddShareApi, ShareContent shareContent) {
        DDImageMessage imageObject = new DDImageMessage();
        imageObject.mImageUrl = shareContent.url;
        DDMediaMessage message = new DDMediaMessage();
        message.mMediaObject = imageObject;
        SendMessageToDD.Req req = new SendMessageToDD.Req();
        req.mMediaMessage = message;
        iddShareApi.sendReq(req);
    }

    /**
     * targetUrl is the page link, and the media URL goes into the message's own mUrl field.
     */
    private static void sendDingWebpage(IDDShareApi iddShareApi, ShareContent shareContent) {
        DDWebpageMessage webpageMessage = new DDWebpageMessage();
        webpageMessage.mUrl = shareContent.targetUrl;
        DDMediaMessage ddMessage = new DDMediaMessage();
        ddMessage.mMediaObject = webpageMessage;
        ddMessage.mTitle = shareContent.title;
        ddMessage.mContent = shareContent.summary;
        ddMessage.mUrl = shareContent.url;
        SendMessageToDD.Req req = new SendMessageToDD.Req();
        req.mMediaMessage = ddMessage;
        iddShareApi.sendReq(req);
    }

    private static void downloadImage(ShareContent shareContent) {
        if (TextUtils.isEmpty(shareContent.url)) {
            ToastUtils.showToast("图片地址错误");
        } else if (TextUtils.isEmpty(CachePaths.appExternalDir)) {
            ToastUtils.showToast("无读写sd卡权限，无法下载");
        } else {
            String path = toSharePath(shareContent.url);
            String name = new File(path).getName();
            name = new StringBuilder(CachePaths.appExternalDir).append("/").append(name).append(getFileExtension(shareContent.url)).toString();
            File file = new File(name);
            if (file.exists() && file.isFile() && file.canRead()) {
                ToastUtils.showToast("图片已下载，目录：" + file.getPath());
            } else {
                FileUtils.ensureParentDir(name);
                if (FileUtils.copyFile(path, name)) {
                    GifApplication.getInstance().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file)));
                    ToastUtils.showToast("图片已下载，目录：" + file.getPath());
                } else {
                    ToastUtils.showToast("图片下载失败");
                }
            }
        }
    }

    /**
     * Makes sure the share file exists before dispatch. It first looks in Fresco's main disk
     * cache, keyed by the raw URL, and copies any readable hit; otherwise it downloads into the
     * share path. Either way addVideoOverlay runs before dispatchShare so senders read the final
     * image.
     */
    private static void downloadAndShare(final Activity activity, final ShareContent shareContent) {
        final String downloadUrl = shareContent.url;
        if (TextUtils.isEmpty(downloadUrl)) {
            ToastUtils.showToast("分享失败");
            return;
        }
        final String sharePath = toSharePath(downloadUrl);
        if (TextUtils.isEmpty(sharePath)) {
            ToastUtils.showToast("分享失败");
            return;
        }
        // reuse the image already held in the image pipeline's disk cache, if any
        FileBinaryResource cachedResource = (FileBinaryResource) Fresco.getImagePipelineFactory().getMainFileCache().getResource(new SimpleCacheKey(downloadUrl));
        if (cachedResource != null) {
            File cachedFile = cachedResource.getFile();
            if (cachedFile != null && cachedFile.exists() && cachedFile.isFile() && cachedFile.canRead()) {
                // Same value as sharePath, since toSharePath depends only on the URL.
                String path = toSharePath(downloadUrl);
                FileUtils.copyFile(cachedFile.getPath(), path);
                File pathFile = new File(path);
                // When the copy did not produce a readable file, the code falls through to a
                // network download.
                if (pathFile.exists() && pathFile.isFile() && pathFile.canRead()) {
                    addVideoOverlay(shareContent, sharePath);
                    dispatchShare(activity, shareContent);
                    return;
                }
            }
        }
        // The loading dialog is shown only on a BaseActivity and only when DeviceUtil reports a
        // nonzero network type; dismissLoading hides it in both download callbacks.
        if ((activity instanceof BaseActivity) && DeviceUtil.getNetworkType() != 0) {
            ((BaseActivity) activity).showDialog();
        }
        final File file = new File(sharePath);
        // Trimming runs before the download so the new file is written after any wipe of the share
        // directory, not deleted by it.
        trimShareCache();
        HttpRequest.downloadWithCallback(downloadUrl, file, new HttpRequest.Callback() {

            @Override
            public void onSuccess(Object result) {
                addVideoOverlay(shareContent, sharePath);
                dismissLoading(activity);
                dispatchShare(activity, shareContent);
            }

            @Override
            public void onFailure(Exception e) {
                dismissLoading(activity);
                ToastUtils.showToast(e.getMessage());
                // A failed download still dispatches, so each platform sender works with whatever
                // is at the share path, which may be missing.
                dispatchShare(activity, shareContent);
            }
        });
    }

    /**
     * Applies only to "web" shares of video media: the raw-resource image is drawn over the cached
     * thumbnail with ImageUtils.overlayBitmap and the result is written back to the same path. The
     * QQ local thumbnail, the QZone video image and the Weibo thumbnail bytes therefore pick up
     * the overlay. All three bitmaps are recycled once the file is saved.
     */
    private static void addVideoOverlay(ShareContent shareContent, String path) {
        if ("web".equalsIgnoreCase(shareContent.type) && "video".equals(shareContent.mediaType)) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                InputStream overlay = GifApplication.getInstance().getResources().openRawResource(R.raw.pause_bak);
                Bitmap overlayBitmap = BitmapFactory.decodeStream(overlay, null, null);
                StreamUtils.closeQuietly(overlay);
                if (overlayBitmap != null) {
                    Bitmap targetBitmap = ImageUtils.overlayBitmap(bitmap, overlayBitmap);
                    ImageUtils.saveBitmap(targetBitmap, path);
                    overlayBitmap.recycle();
                    targetBitmap.recycle();
                }
                bitmap.recycle();
            }
        }
    }

    private static void dismissLoading(Activity activity) {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).hideDialog();
        }
    }

    /**
     * 8388608 bytes is 8 * 1024 * 1024, so the limit is 8 MiB. Past it, the whole share directory
     * is deleted rather than only the oldest files. Errors are printed and swallowed so the
     * download that follows still proceeds.
     */
    private static void trimShareCache() {
        File file = new File(CachePaths.imageCacheDir + "/share/");
        try {
            if (CacheManager.getDirSize(file) > 8388608L) {
                CacheManager.deleteDir(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs the external directory and refuses on Flyme devices. Otherwise it requires a ".gif"
     * URL whose cached share file exists, and passes that cached path to DownloadVideoService as
     * "download_path". Any other case shows a long failure toast.
     */
    private static void downloadVideo(Activity activity, ShareContent shareContent) {
        if (TextUtils.isEmpty(CachePaths.appExternalDir)) {
            ToastUtils.showToast("无读写sd卡权限，无法保存");
        } else if (DeviceUtil.isFlyme()) {
            ToastUtils.showToast("手机目前不支持该功能");
        } else {
            String path = toSharePath(shareContent.url);
            File file = new File(path);
            if (shareContent.url.contains(".gif") && file.exists() && file.isFile()) {
                Intent downloadIntent = new Intent(activity, DownloadVideoService.class);
                ToastUtils.showToast("正在后台下载视频中...");
                downloadIntent.putExtra("download_path", toSharePath(shareContent.url));
                activity.startService(downloadIntent);
                return;
            }
            ToastUtils.showLongToast("视频保存失败");
        }
    }
}
