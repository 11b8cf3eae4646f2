/*
 * Takes weshineapp deep links into the app and then finishes itself. A link counts only when its
 * host is funny.android.app. With no type parameter it opens the main screen on tab 0. Otherwise
 * it starts the main screen and a web view together, so backing out of the page lands on the main
 * screen. Analytics record the visit as the web_entrance page.
 */
package im.weshine.funny.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 外部访问跳转的入口
 * 最后显式一个webview
 */
public class ExternalEntranceActivity extends BaseActivity {

    private static String logTag = "ExternalEntranceActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A bare TextView gives the activity some content for the short time before it finishes.
        setContentView(new TextView(this));
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        if ("weshineapp".equals(intent.getScheme())) {
            Uri uri = intent.getData();
            if (uri == null || !"funny.android.app".equals(uri.getHost())) {
                finish();
                return;
            }
            String type = uri.getQueryParameter("type");
            if (type == null) {
                MainActivity.startWithTab(this, 0);
                finish();
                return;
            }
            // startActivities stacks these in order, so index 0 sits below index 1. is_splash is
            // set to false, which overrides MainActivity's default of true.
            Intent[] intents = new Intent[]{
                    new Intent(this, MainActivity.class),
                    null
            };
            intents[0].putExtra("is_splash", false);
            switch (type) {
                case "web":
                    intents[1] = new Intent(this, WebViewActivity.class);
                    String url = uri.getQueryParameter("url");
                    // A missing or blank url falls back to the bundled offline page. If decoding
                    // throws UnsupportedEncodingException, the url stays as read from the query.
                    if (url != null && !url.trim().isEmpty()) {
                        try {
                            url = URLDecoder.decode(url, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        url = "file:///android_asset/offnet1.html";
                    }
                    intents[1].putExtra("url", url);
                    break;
                default:
                    // Any type other than web opens the bundled offline page.
                    intents[1] = new Intent(this, WebViewActivity.class);
                    intents[1].putExtra("url", "file:///android_asset/offnet1.html");
                    break;
            }
            startActivities(intents);
        }
        // Reached on every path that did not return early, including intents with any other
        // scheme, which are dropped without starting anything.
        finish();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd("web_entrance");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("web_entrance");
    }
}
