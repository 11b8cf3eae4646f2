/*
 * Main screen: a ViewPager of tab fragments driven by a sliding tab indicator. Each new instance
 * checks for an app update and asks for storage permission. It then builds the tabs, listens for
 * message-badge broadcasts, schedules an ad fetch 5 s later through its handler and reports the
 * push token. The page to show can come from the tab extra at creation, from onNewIntent or from
 * selectTab, and every path checks it against the adapter's page count. The ad flow chooses one ad
 * from the server list, saves it to UserPrefs and downloads its image into a cache folder named by
 * its end time. The update flow downloads an apk through DownloadManager and opens the installer
 * when it completes.
 */
package im.weshine.funny.ui.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.tencent.stat.StatService;

import im.weshine.funny.R;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.bean.AdInfoL;
import im.weshine.funny.bean.AdsInfo;
import im.weshine.funny.bean.BaseBean;
import im.weshine.funny.bean.UpdateInfo;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.net.HttpRequest;
import im.weshine.funny.net.SignedUrl;
import im.weshine.funny.share.BackgroundTask;
import im.weshine.funny.ui.adapter.HomeTabAdapter;
import im.weshine.funny.ui.fragment.LazyFragment;
import im.weshine.funny.ui.custom.slidingtab.FixedIndicatorView;
import im.weshine.funny.ui.custom.slidingtab.SlidingTabAdapter;
import im.weshine.funny.ui.dialog.UpdateDialog;
import im.weshine.funny.util.CachePaths;
import im.weshine.funny.util.DateUtils;
import im.weshine.funny.util.DeviceUtil;
import im.weshine.funny.util.FileUtils;
import im.weshine.funny.util.ScreenUtils;
import im.weshine.funny.util.ThreadUtils;
import im.weshine.funny.util.ToastUtils;

import permissions.dispatcher.PermissionRequest;

import java.io.File;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.List;

public class MainActivity extends BaseActivity {

    private FixedIndicatorView indicatorView;
    private ViewPager viewPager = null;
    private HomeTabAdapter pagerAdapter = null;
    private BroadcastReceiver messageReceiver;
    private BroadcastReceiver downloadReceiver;

    private long lastBackPressTime = 0;

    private static final int MSG_ADS = 1111;
    protected static final int MSG_GO_HOME = 33333;

    /**
     * Created while the activity is constructed, so its messages run on the thread that built the
     * activity.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ADS:
                    loadAds();
                    break;
                // Opens the launcher home screen in a new task, leaving this activity in the
                // background rather than finishing it.
                case MSG_GO_HOME:
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };
    /**
     * As an instance field that starts true, it is true in every new instance, including one
     * recreated after a configuration change. The guarded block therefore runs once per instance,
     * not once per app run.
     */
    private boolean firstLaunch = true;

    /**
     * Posts the stored push token to the token endpoint on a signed url, adding uid only when one
     * is stored. Without a token it sends nothing. No callback is set, so the response is not read
     * here.
     */
    private void reportUserToken() {
        String token = UserPrefs.getPushToken();
        if (TextUtils.isEmpty(token))
            return;
        SignedUrl signedUrl = new SignedUrl(ApiConfig.tokenUrl);
        HttpRequest httpRequest = new HttpRequest<>();
        httpRequest.setMethod("POST")
                .setUrl(signedUrl.buildSignedUrl())
                .addParam("token", token);
        String uid = UserPrefs.getUserId();
        if (!TextUtils.isEmpty(uid))
            httpRequest.addParam("uid", uid);
        httpRequest.execute();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing MainActivity in the task. The
     * tab extra is then read in onCreate or onNewIntent, depending on whether that instance is
     * reused.
     */
    public static void startWithTab(Context context, int tab) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("tab", tab);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void startWithTabAndSplash(Context context, boolean isSplash, int tab) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("tab", tab);
        intent.putExtra("is_splash", isSplash);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * -1 means no tab was asked for. Every reader ignores values outside 0 to getCount() - 1.
     */
    private int tabIndex = -1;

    /**
     * Stores the index at once but applies it in a task posted through ThreadUtils.postToMain. The
     * bounds and the views are checked only when that task runs, against the adapter as it is
     * then.
     */
    public void selectTab(int tab) {
        tabIndex = tab;
        ThreadUtils.postToMain(new BackgroundTask() {
            @Override
            protected void doWork() {
                if (MainActivity.this.tabIndex >= 0 && pagerAdapter != null && MainActivity.this.tabIndex < pagerAdapter.getCount() && viewPager != null) {
                    viewPager.setCurrentItem(MainActivity.this.tabIndex);
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent without a tab extra resets tabIndex to -1 and keeps the current page.
        tabIndex = intent.getIntExtra("tab", -1);
        super.onNewIntent(intent);
        if (tabIndex >= 0 && pagerAdapter != null && tabIndex < pagerAdapter.getCount() && viewPager != null) {
            viewPager.setCurrentItem(tabIndex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabIndex = getIntent().getIntExtra("tab", -1);
        setContentView(R.layout.activity_main);

        if (firstLaunch) {
            firstLaunch = false;
            boolean isSplash = getIntent().getBooleanExtra("is_splash", true);
            if (isSplash) {
            }
            checkUpdate();
            // The answer comes back through onRequestPermissionsResult, which hands it to
            // WriteStoragePermissions.
            WriteStoragePermissions.requestPermission(this);
        }
        // Views must be bound before setupTabs, which uses indicatorView and viewPager.
        bindViews();

        setupTabs();

        doNothing();
    }

    private void bindViews() {
        indicatorView = findViewById(R.id.pager_tab);
        viewPager = findViewById(R.id.view_pager);
    }

    private void setupTabs() {
        pagerAdapter = new HomeTabAdapter(getSupportFragmentManager());

        indicatorView.configureBadge(ScreenUtils.dpToPx(9.0F), ScreenUtils.dpToPx(4.0F), ScreenUtils.dpToPx(16.0F));
        // A broadcast with this action passes its has_msg extra, false when absent, to showBadge
        // with 1 as the second argument.
        IntentFilter intentFilter = new IntentFilter("im.weshine.gif.user.msg");
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (indicatorView != null) {
                    indicatorView.showBadge(intent.getBooleanExtra("has_msg", false), 1);
                }
            }
        };
        // Unregistered in onDestroy.
        registerReceiver(messageReceiver, intentFilter);

        // Keeps up to three pages on each side of the current one alive, so switching among nearby
        // tabs does not recreate their fragments.
        viewPager.setOffscreenPageLimit(3);
        SlidingTabAdapter slidingTabAdapter = new SlidingTabAdapter(indicatorView, viewPager);

        slidingTabAdapter.setOnTabClickListener(new SlidingTabAdapter.OnTabClickListener() {
            @Override
            public void onTabClick(int position) {
                // The current item is read at the moment of the click. The fragment at that item
                // gets onPullDown, or nothing happens if the adapter has no fragment there.
                if (viewPager != null && pagerAdapter != null) {
                    int index = viewPager.getCurrentItem();
                    LazyFragment currentFragment = pagerAdapter.getFragment(index);
                    if (currentFragment != null) {
                        currentFragment.onPullDown();
                    }
                }
            }

        });
        slidingTabAdapter.setOnTabChangeListener(new SlidingTabAdapter.OnTabChangeListener() {
                    @Override
                    public void onTabChange(int fromIndex, int toIndex) {
                        switch (toIndex) {
                            default:
                                break;
                        }

                    }
                }
        );
        slidingTabAdapter.setAdapter(pagerAdapter);

        int curCode = UserPrefs.getAppVersionCode();
        int newCode = DeviceUtil.getVersionCode();
        // Saves the installed version code whenever it differs from the stored one, which includes
        // the first run, when the stored value is 0.
        if (curCode == 0 || curCode != newCode) {
            UserPrefs.setAppVersionCode(newCode);
        }
        // Ads are fetched 5 s later. onPause removes the pending message, and nothing in this
        // class posts it again, so leaving the screen within 5 s skips the fetch for this
        // instance.
        handler.sendEmptyMessageDelayed(MSG_ADS, 5000);

        if (tabIndex >= 0 && tabIndex < pagerAdapter.getCount()) {
            viewPager.setCurrentItem(tabIndex);
        }
        reportUserToken();
        StatService.trackCustomKVEvent(this, "首页", null);
    }

    @Override
    protected void onNetworkStateChanged(int currentState) {
        super.onNetworkStateChanged(currentState);
        if (viewPager != null && pagerAdapter != null) {
            int index = viewPager.getCurrentItem();
            // Only the page currently shown is told about the network change.
            LazyFragment currentFragment = pagerAdapter.getFragment(index);
            if (currentFragment != null) {
                currentFragment.onNetworkChanged(currentState);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        WriteStoragePermissions.handleRequestResult(this, requestCode, grantResults);
    }

    /**
     * Fetches the ad list, parsing the body through the Gson type token as
     * BaseBean<List<AdsInfo>>. Failures are ignored, and a successful list goes to handleAds.
     */
    private void loadAds() {
        SignedUrl signedUrl = new SignedUrl(ApiConfig.adsUrl);
        Type type = new TypeToken<BaseBean<List<AdsInfo>>>(){}.getType();
        new HttpRequest<List<AdsInfo>>()
                .setUrl(signedUrl.buildSignedUrl())
                .setResponseType(type)
                .setCallback(new HttpRequest.Callback<List<AdsInfo>>() {
                    @Override
                    public void onFailure(Exception e) {
                    }

                    @Override
                    public void onSuccess(List<AdsInfo> data) {
                        handleAds(data);
                    }
                })
                .execute();
    }

    /**
     * A null or empty list clears the stored ad. Otherwise it picks, among entries that have a
     * 720p image and an end time still in the future, the one with the earliest start time. For
     * example, A starts 10:00, B starts 09:00 and C has already ended: B is chosen. On a tie, the
     * earlier entry in the list wins. A date that fails to parse ends the whole method and leaves
     * the stored ad as it was.
     */
    private void handleAds(List<AdsInfo> list) {
        if (list == null || list.isEmpty()) {
            UserPrefs.clearAd();
            return;
        }
        AdsInfo cur = null;
        long curStartTime = 0;
        try {
            // Cache cleaning runs on its own daemon thread while the choice below goes on.
            cleanOldAdCache();
            // pick the unexpired ad with the earliest start time
            for (AdsInfo item : list) {
                if (item == null || item.imageUrls == null || TextUtils.isEmpty(item.imageUrls.image720p)) {
                    continue;
                }
                long endTime = DateUtils.parseDate(item.endDateTime, "yyyy-MM-dd HH:mm:ss").getTime();
                if (endTime > System.currentTimeMillis()) {
                    // imgUrl is set to the local cache file path, adsCacheDir/endTimeMillis/adId,
                    // which is what cleanOldAdCache reads folder names from.
                    item.imgUrl = CachePaths.adsCacheDir + "/" + endTime + "/" + item.adId;
                    long startTime = DateUtils.parseDate(item.startDateTime, "yyyy-MM-dd HH:mm:ss").getTime();
                    if (cur != null && startTime >= curStartTime) {
                        continue;
                    }
                    curStartTime = startTime;
                    cur = item;
                }
            }
            if (cur != null && !TextUtils.isEmpty(cur.adId)) {
                // Saving and downloading happen only when the ad id or lastModify differs from
                // what UserPrefs holds. The same ad with the same lastModify is left alone.
                if (!cur.adId.equals(UserPrefs.getAdId()) || cur.lastModify != UserPrefs.getAdLastModify()) {
                    AdInfoL adInfo = new AdInfoL(cur);
                    AdInfoL old = UserPrefs.getAd();
                    UserPrefs.saveAd(new AdInfoL(cur));
                    File cacheFile = new File(cur.imgUrl);
                    String url;
                    // Density 4 or more takes 1440p, 3 up to 4 takes 1080p, and anything lower
                    // takes 720p. For example, density 3.5 gives 1080p. An empty choice falls back
                    // to 720p, which the loop already required to be non-empty.
                    if (ScreenUtils.density >= 4) {
                        url = cur.imageUrls.image1440p;
                    } else if (ScreenUtils.density < 4 && ScreenUtils.density >= 3) {
                        url = cur.imageUrls.image1080p;
                    } else {
                        url = cur.imageUrls.image720p;
                    }

                    if (TextUtils.isEmpty(url)) {
                        url = cur.imageUrls.image720p;
                    }
                    FileUtils.ensureFile(cacheFile);
                    HttpRequest.download(url, cacheFile);
                }
            } else {
                UserPrefs.clearAd();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes loose files under adsCacheDir, and any folder whose name, read as milliseconds, is
     * already in the past. Folders are named by ad end time in handleAds, so folders of expired
     * ads are removed. A name that is not a number throws in parseLong, is logged and is kept.
     */
    private void cleanOldAdCache() {
        ThreadUtils.startDaemon(new Thread() {
            @Override
            public void run() {
                File root = new File(CachePaths.adsCacheDir);
                if (!root.exists() || !root.isDirectory()) {
                    return;
                }
                File[] files = root.listFiles();
                for (File file : files) {
                    if (file.isFile()) {
                        file.delete();
                        continue;
                    }
                    String name = file.getName();
                    try {
                        long time = Long.parseLong(name);
                        if (time < System.currentTimeMillis()) {
                            FileUtils.deleteRecursively(file.getPath());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Asks the server for update info. When its versionCode is above the installed one, it shows
     * UpdateDialog with the message, and confirming starts the apk download if apkUrl is not
     * empty. A failed request is ignored.
     */
    private void checkUpdate() {
        SignedUrl signedUrl = new SignedUrl(ApiConfig.updateUrl);
        new HttpRequest<UpdateInfo>()
                .setUrl(signedUrl.buildSignedUrl())
                .setResponseType(UpdateInfo.class)
                .setCallback(new HttpRequest.Callback<UpdateInfo>() {
                    @Override
                    public void onFailure(Exception e) {

                    }

                    @Override
                    public void onSuccess(final UpdateInfo info) {
                        if (info != null && info.versionCode > DeviceUtil.getVersionCode()) {
                            UpdateDialog dialog = new UpdateDialog();
                            dialog.setContent(info.message);
                            dialog.setCallback(new UpdateDialog.ClickCallback() {
                                @Override
                                public void onConfirm() {
                                    if (!TextUtils.isEmpty(info.apkUrl)) {
                                        downloadUpdate(info.apkUrl);
                                    }
                                }
                            });
                            dialog.show(getSupportFragmentManager(),"update_dialog");
                        }
                    }
                })
                .execute();
    }

    /**
     * Queues the apk on DownloadManager over Wi-Fi only, then registers a completion receiver. The
     * id captured here lets that receiver ignore other downloads.
     */
    private void downloadUpdate(String url) {
        if (TextUtils.isEmpty(url)) {
            ToastUtils.showToast("下载出错了");
            return;
        }
        final DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI).setMimeType("application/vnd.android.package-archive");
        // 设置存储的文件路径不是app内路径。而手机的共享存储区
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "weshineapp.apk");
        }

        final long downloadId = downloadManager.enqueue(request);

        downloadReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // if the completed download is ours, install it
                long completeDownLoadId = intent.
                        getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId == completeDownLoadId) {
                    Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
                    // a failed or cancelled download is announced too, with no file
                    if (uri == null) {
                        ToastUtils.showToast("下载出错了");
                        return;
                    }
                    Intent installApkIntent = new Intent(Intent.ACTION_VIEW);
                    // From N on, the content uri from DownloadManager is passed with read
                    // permission granted. Before N, the uri is turned into a file path and sent as
                    // a file uri.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        installApkIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        installApkIntent.setDataAndType(uri,
                                "application/vnd.android.package-archive");
                    }else {
                        String path = FileUtils.getPathFromUri(uri);
                        installApkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        installApkIntent.setDataAndType(Uri.fromFile(new File(path)),
                                "application/vnd.android.package-archive");
                    }

                    startActivity(installApkIntent);
                }
            }
        };

        // Each call stores its receiver in downloadReceiver, which onDestroy unregisters.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onBackPressed() {
        // Exits only when back is pressed twice within 2000 ms; any other press restarts the
        // window and shows the toast. Presses at t = 0 and t = 1500 exit. Presses at t = 0 and t =
        // 2500 only show the toast again.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(this, "再次点击返回退出应用", Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    private void doNothing() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending ad-fetch and go-home messages are both dropped when the screen is left.
        if (handler.hasMessages(MSG_ADS)) {
            handler.removeMessages(MSG_ADS);
        }
        if (handler.hasMessages(MSG_GO_HOME)) {
            handler.removeMessages(MSG_GO_HOME);
        }
    }

    @Override
    protected void onDestroy() {
        if (handler.hasMessages(MSG_GO_HOME)) {
            handler.removeMessages(MSG_GO_HOME);
        }
        // Unregistering is wrapped so that a receiver which is no longer registered only logs
        // instead of breaking onDestroy.
        if (messageReceiver != null) {
            try {
                unregisterReceiver(messageReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (downloadReceiver != null) {
            try {
                unregisterReceiver(downloadReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    void showStoragePermissionDenied() {
        ToastUtils.showToast("缺少外部存储空间读写权限，部分功能无法完成");
    }

    void showStorageWarningDegraded() {
        ToastUtils.showToast("缺少外部存储空间读写权限，部分功能无法正常工作");
    }

    /**
     * Refreshes the cache directory paths and calls DeviceUtil.getUuid, discarding its result.
     */
    void initAppStorage() {
        CachePaths.refreshDirs();
        DeviceUtil.getUuid();
    }

    /**
     * PermissionRequest.proceed continues the pending permission request at once, without showing
     * anything first.
     */
    void runTask(PermissionRequest task) {

        task.proceed();
    }
}
