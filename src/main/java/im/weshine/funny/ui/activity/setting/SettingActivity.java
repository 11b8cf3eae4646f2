/*
 * Hosts the app settings list: cache clearing, several web pages, and logout. Cache size is read
 * once at creation. The logout row is shown only while UserPrefs holds an access token, checked
 * again on each resume. Clearing the cache runs on a daemon thread and posts the label update back
 * to the view. Both analytics trackers get a page start in onResume and a page end in onPause, so
 * each visible period is timed.
 */
package im.weshine.funny.ui.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import im.weshine.funny.GifApplication;
import im.weshine.funny.R;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.cache.CacheManager;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.ui.activity.BaseActivity;
import im.weshine.funny.ui.activity.WebViewActivity;
import im.weshine.funny.util.ThreadUtils;
import im.weshine.funny.util.ToastUtils;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout cacheButton;
    private View qqFansButton;
    private View feedbackButton;
    private View orderButton;
    private View apiButton;
    private TextView cacheSizeText;
    private View backButton;
    private View aboutButton;
    private TextView logoutButton;

    /**
     * Starts the screen without waiting for a result.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        cacheButton = findViewById(R.id.btn_clear_cache);
        qqFansButton = findViewById(R.id.btn_qq_fans);
        feedbackButton = findViewById(R.id.btn_feedback);
        orderButton = findViewById(R.id.btn_order);
        apiButton = findViewById(R.id.btn_api);
        cacheSizeText = findViewById(R.id.text_cache_size);
        backButton = findViewById(R.id.btn_back);
        logoutButton = findViewById(R.id.btn_logout);
        aboutButton = findViewById(R.id.btn_about_weshine);
    }

    private void initData() {
        setStatusBarColor(android.R.color.white);
        // The size is read once here; returning to the screen does not refresh it.
        cacheSizeText.setText(CacheManager.getCacheSize());
    }

    private void initListeners() {
        cacheButton.setOnClickListener(this);
        qqFansButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        orderButton.setOnClickListener(this);
        apiButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        // The end call here pairs with the start call in onResume for both trackers, under the
        // same page names.
        MobclickAgent.onPageEnd("Setting");
        StatService.trackEndPage(GifApplication.getContext(), "App设置");
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onPageStart("Setting");
        StatService.trackBeginPage(GifApplication.getContext(), "App设置");
        super.onResume();
        // Checked on every resume, so a login done on another screen shows the logout row when the
        // user comes back.
        if (!TextUtils.isEmpty(UserPrefs.getAccessToken())) {
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            logoutButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_order:
                WebViewActivity.startWithUrl(SettingActivity.this, "https://www.gifapp.example/relief");
                break;
            case R.id.btn_clear_cache:
                // The cache is cleared off the UI thread. The label change is posted to the view,
                // because it must run on the thread that owns the view.
                ThreadUtils.startDaemon(new Thread() {
                    @Override
                    public void run() {
                        CacheManager.clearCache();
                        cacheSizeText.post(new Runnable() {
                            @Override
                            public void run() {
                                // Shows a fixed "0K" instead of reading the size again after
                                // clearing.
                                cacheSizeText.setText("0K");
                            }
                        });
                    }
                });
                break;
            case R.id.btn_qq_fans:
                WebViewActivity.startWithUrl(SettingActivity.this, ApiConfig.qqFansUrl);
                break;
            case R.id.btn_about_weshine:
                WebViewActivity.startWithUrl(SettingActivity.this, ApiConfig.ABOUT_URL);
                break;
            case R.id.btn_feedback:
                WebViewActivity.startWithUrl(SettingActivity.this, ApiConfig.FEEDBACK_URL);
                break;
            case R.id.btn_api:
                WebViewActivity.startWithUrl(SettingActivity.this, "https://www.gifapp.example/api");
                break;
            case R.id.btn_logout:
                UserPrefs.logout();
                // Hidden right away rather than waiting for the next onResume check.
                logoutButton.setVisibility(View.GONE);
                ToastUtils.showLongToast(getResources().getString(R.string.logout_tips));
                break;
        }
    }
}
