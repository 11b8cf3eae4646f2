/*
 * Share-sheet tests driven through a WebViewActivity's JsBridge against TestServer. @Before grants
 * external-storage write, refreshes CachePaths' directories, opens a detail page, waits for the
 * bridge and resets ToastUtils' last message. sheet() asks the page for a sheet and returns the
 * shown dialog. labels() lays out a row of the sheet so its holders exist, and tap() reuses that
 * to click an icon. Each test then checks the JavaScript callback, the toast, the message handed
 * to the WeChat OpenSDK, or the bytes saved against served().
 */
package im.weshine.funny.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import im.weshine.funny.R;
import im.weshine.funny.TestServer;
import im.weshine.funny.bean.ShareContent;
import im.weshine.funny.jsbridge.JsBridge;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.WebViewActivity;
import im.weshine.funny.ui.service.DownloadVideoService;
import im.weshine.funny.util.CachePaths;
import im.weshine.funny.util.DeviceUtil;
import im.weshine.funny.util.ToastUtils;
import im.weshine.funny.web.JsWebView;

/** A page's share list, each platform's message built from the content, the answers, and saving. */
@RunWith(DeviceRunner.class)
public class ShareTest {
    String base;
    WebViewActivity page;
    WebView web;

    @Before
    public void openPage() throws Exception {
        base = TestServer.start();
        // Write permission is granted before refreshDirs, and the saving tests write into
        // CachePaths.appExternalDir.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CachePaths.refreshDirs();
        page = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", base + "gif/detail/1")).setup().get();
        web = ((JsWebView) ((FrameLayout) page.findViewById(R.id.web_container)).getChildAt(0)).getWebView();
        waitFor(() -> bridge() != null);
        // the same toast within 2 s is dropped, and the clock starts over in each test
        Field last = ToastUtils.class.getDeclaredField("lastMessage");
        last.setAccessible(true);
        last.set(null, null);
    }

    JsBridge bridge() {
        return (JsBridge) shadowOf(web).getJavascriptInterface("JSInterface");
    }

    /**
     * Same polling as ReportTest, but it asserts at the end, with the latest toast in the failure
     * message.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("last toast: " + ShadowToast.getTextOfLatestToast(), condition.call());
    }

    /** The page asks for a share sheet; the rows of the sheet it opens. */
    Dialog sheet(String type, String list, String data) throws Exception {
        // Every sheet gets one custom entry at index 2 with callback "fav", and the callback
        // "shared" for the platform rows.
        bridge().showShare("{\"type\":\"" + type + "\",\"callback\":\"shared\",\"list\":" + list
                + ",\"custom\":[{\"index\":2,\"title\":\"收藏夹\",\"callback\":\"fav\"}],\"data\":" + data + "}");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static List<String> labels(Dialog sheet, int row) {
        RecyclerView rv = sheet.findViewById(row);
        // A RecyclerView that has not been laid out has no holders. Measuring 2000 wide and at
        // most 300 tall and then laying out creates one holder per item, so
        // findViewHolderForAdapterPosition finds each.
        rv.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 2000, 300);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            out.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text_content)).getText().toString());
        }
        return out;
    }

    static void tap(Dialog sheet, int row, int position) {
        // labels() is called only for its layout, so the holder at the position exists before it
        // is clicked.
        labels(sheet, row);
        ((RecyclerView) sheet.findViewById(row)).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image_icon).performClick();
    }

    String image(String name) {
        // Every image comes from TestServer's ad path, varied by name, so each test downloads a
        // separate file.
        return base + "files/ad/" + name + "/480x480.png";
    }

    static byte[] served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reads into a 65536-byte buffer until the stream ends or the buffer is full, and
            // returns just the bytes read.
            byte[] buf = new byte[1 << 16];
            int n = 0, r;
            while ((r = in.read(buf, n, buf.length - n)) > 0) n += r;
            return Arrays.copyOf(buf, n);
        }
    }

    @Test
    public void pageSharesImageToQqThenSavesIt() throws Exception {
        String img = image("qq");
        String data = "{\"type\":\"gif\",\"title\":\"好笑\",\"content\":\"哈\",\"url\":\"" + img + "\"}";
        // QQ is row 0 of the share row. The page's callback is loaded at once with the platform
        // name, before any download finishes.
        tap(sheet("image", "[\"QQ\",\"DownloadImage\"]", data), R.id.recycle_view_share, 0);
        assertEquals("javascript:shared('QQ')", shadowOf(web).getLastLoadedUrl());
        // downloaded from the server first, then handed to QQ, whose answer comes back as the toast
        waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        // The file at toSharePath(img) matches the served bytes, so the image was downloaded
        // before it was handed to QQ.
        assertArrayEquals(served(img), Files.readAllBytes(new File(ShareUtil.toSharePath(img)).toPath()));

        // DownloadImage is row 0 of the action row. The saved copy is named after the share file
        // plus ".png".
        tap(sheet("image", "[\"QQ\",\"DownloadImage\"]", data), R.id.recycle_view_other, 0);
        File saved = new File(CachePaths.appExternalDir, new File(ShareUtil.toSharePath(img)).getName() + ".png");
        waitFor(saved::isFile);
        assertArrayEquals(served(img), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void sheetSplitsTargetsFromActionsDropsHiddenOnesAndPlacesCustomOnes() throws Exception {
        // Sticker, DingTalk and WeiBo show nowhere. QQ and WeChatTimeline land in the share row
        // and store and report in the action row, and the custom entry comes third in the share
        // row.
        Dialog sheet = sheet("web", "[\"Sticker\",\"QQ\",\"DingTalk\",\"store\",\"WeiBo\",\"WeChatTimeline\",\"report\"]", "{\"url\":\"" + base + "p/1\"}");
        assertEquals(Arrays.asList("QQ", "朋友圈", "收藏夹"), labels(sheet, R.id.recycle_view_share));
        assertEquals(Arrays.asList("保存", "举报"), labels(sheet, R.id.recycle_view_other));
        tap(sheet, R.id.recycle_view_share, 2);
        // Tapping the custom entry loads its own callback, without the platform argument.
        assertEquals("javascript:fav()", shadowOf(web).getLastLoadedUrl());
    }

    /** WeChat's messages, as the OpenSDK is handed them. */
    @Test
    public void weChatMessageHoldsLinkTitleAndImageOrTheImageItself() throws Exception {
        final List<BaseReq> sent = new ArrayList<>();
        // The static wxApi is replaced by reflection with a proxy that records each sendReq. It
        // returns TRUE for boolean methods and null for everything else, and it is put back to
        // null at the end.
        Field api = ShareUtil.class.getDeclaredField("wxApi");
        api.setAccessible(true);
        api.set(null, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class}, (p, m, a) -> {
            if (m.getName().equals("sendReq")) sent.add((BaseReq) a[0]);
            return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
        }));
        String icon = image("wx");
        tap(sheet("web", "[\"WeChatSession\"]", "{\"title\":\"标题\",\"content\":\"摘要\",\"icon\":\"" + icon + "\",\"url\":\"" + base + "p/2\"}"), R.id.recycle_view_share, 0);
        waitFor(() -> sent.size() == 1);
        SendMessageToWX.Req web = (SendMessageToWX.Req) sent.get(0);
        // Scene 0 is the session share and scene 1, checked below, is the timeline. The web
        // message carries the link, title, summary and a thumbnail made from the icon.
        assertEquals(0, web.scene);
        assertEquals(base + "p/2", ((WXWebpageObject) web.message.mediaObject).webpageUrl);
        assertEquals("标题", web.message.title);
        assertEquals("摘要", web.message.description);
        assertTrue(web.message.thumbData.length > 0);

        // A URL ending in .gif: the session row sends a WXEmojiObject and the timeline row a
        // WXImageObject. Both point at the local share path.
        String gif = image("gif") + "?f=.gif";
        tap(sheet("image", "[\"WeChatSession\",\"WeChatTimeline\"]", "{\"url\":\"" + gif + "\"}"), R.id.recycle_view_share, 0);
        waitFor(() -> sent.size() == 2);
        assertEquals(ShareUtil.toSharePath(gif), ((WXEmojiObject) ((SendMessageToWX.Req) sent.get(1)).message.mediaObject).emojiPath);
        tap(sheet("image", "[\"WeChatSession\",\"WeChatTimeline\"]", "{\"url\":\"" + gif + "\"}"), R.id.recycle_view_share, 1);
        waitFor(() -> sent.size() == 3);
        assertEquals(1, ((SendMessageToWX.Req) sent.get(2)).scene);
        assertEquals(ShareUtil.toSharePath(gif), ((WXImageObject) ((SendMessageToWX.Req) sent.get(2)).message.mediaObject).imagePath);
        api.set(null, null);
    }

    /** A share without a link or content type (the image viewer's) still reaches QZone, with the downloaded image. */
    @Test
    public void imageShareWithoutLinkReachesQzone() throws Exception {
        ShareContent content = new ShareContent();
        content.platform = "QZone";
        content.type = "image";
        content.url = image("qzone");
        // Called directly, without a sheet. Only the success toast is checked.
        ShareUtil.shareContent(page, content);
        waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The app's own share (title, app link, logo from the server) goes to QZone and is answered. */
    @Test
    public void appShareReachesQzoneWithTheLogo() throws Exception {
        // shareAppToFriends opens the DialogFragment tagged "tag_share_app", and its QZone button
        // starts the share.
        bridge().shareAppToFriends(null);
        waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("tag_share_app") != null);
        ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag("tag_share_app")).getDialog().findViewById(R.id.btn_share_to_qzone).performClick();
        waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        String logo = base + "files/logo/app_logo.png";
        // The logo is fetched from TestServer into its share path before QZone is answered.
        assertArrayEquals(served(logo), Files.readAllBytes(new File(ShareUtil.toSharePath(logo)).toPath()));
    }

    @Test
    public void storeVideoDownloadsTheVideoAndDownloadVideoSavesTheAnimation() throws Exception {
        // StoreVideo reads videoUrl from the data, and the file is saved as the MD5 of that URL
        // plus ".mp4".
        String video = image("video") + "?v=.mp4";
        tap(sheet("web", "[\"StoreVideo\"]", "{\"url\":\"" + base + "p/3\",\"videoUrl\":\"" + video + "\"}"), R.id.recycle_view_other, 0);
        File stored = new File(CachePaths.appExternalDir, DeviceUtil.md5(video) + ".mp4");
        waitFor(stored::isFile);
        assertArrayEquals(served(video), Files.readAllBytes(stored.toPath()));

        String gif = image("anim") + "?f=.gif";
        tap(sheet("image", "[\"DownloadVideo\"]", "{\"url\":\"" + gif + "\"}"), R.id.recycle_view_other, 0);
        // DownloadVideo only starts DownloadVideoService. Robolectric records the start without
        // running it, so the test builds the service with the captured intent and calls
        // startCommand with flags 0 and start id 1.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(DownloadVideoService.class, start).create().startCommand(0, 1);
        // The animation is saved under the share file name plus ".gif".
        File saved = new File(CachePaths.appExternalDir, new File(ShareUtil.toSharePath(gif)).getName() + ".gif");
        waitFor(saved::isFile);
        assertArrayEquals(served(gif), Files.readAllBytes(saved.toPath()));
    }
}
