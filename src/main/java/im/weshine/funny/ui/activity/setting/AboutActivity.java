/*
 * Shows the about screen with the app's version and a button that opens a web page, and the back
 * button finishes the activity. Page visits are reported to two analytics libraries, started in
 * onResume and ended in onPause under matching page names.
 */
package im.weshine.funny.ui.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import im.weshine.funny.GifApplication;
import im.weshine.funny.R;
import im.weshine.funny.ui.activity.BaseActivity;
import im.weshine.funny.ui.activity.WebViewActivity;
import im.weshine.funny.util.DeviceUtil;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private View orderButton;
    private View backButton;
    private TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        orderButton = findViewById(R.id.btn_order);
        backButton = findViewById(R.id.btn_back);
        versionText = findViewById(R.id.text_version_name);
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd("about");
        // These names must match the ones passed in onResume so each visit is closed as the same
        // page.
        StatService.trackEndPage(GifApplication.getContext(), "关于趣看段子");
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onPageStart("about");
        StatService.trackBeginPage(GifApplication.getContext(), "关于趣看段子");
        super.onResume();
    }

    private void initData() {
        setStatusBarColor(android.R.color.white);
        // The version line is the resource label, a space, then the version name from DeviceUtil.
        versionText.setText(getResources().getString(R.string.current_version_name) + " " + DeviceUtil.getAppVersionName());
    }

    private void initListeners() {
        orderButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back and order buttons register this listener, so no other ids reach this
        // switch.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_order:
                // Opens a fixed page inside the app's WebViewActivity, not an external browser.
                WebViewActivity.startWithUrl(this, "https://www.jokeapp.example/relief");
                break;
        }
    }
}
