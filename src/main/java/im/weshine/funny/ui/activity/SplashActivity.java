/*
 * Launch screen that shows a stored ad image when one is current and counts down on a Handler.
 * finish is overridden to start MainActivity, so the countdown, the skip text and ad taps all lead
 * there. onPause removes pending ticks, and onResume restarts them.
 */
package im.weshine.funny.ui.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import im.weshine.funny.R;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.bean.AdInfoL;

import java.io.File;
import java.util.HashMap;

public class SplashActivity extends BaseActivity implements View.OnClickListener{
	private static String TAG = "Splash_activity";

	private AdInfoL adInfo = UserPrefs.getAd();

	private ImageView adImage;

	private TextView countdownText;

	private int countdown = 4;

	private static final int FINISH_MSG = 3245;
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case FINISH_MSG:
					// One tick per second. With an ad, countdown 4 shows 4s, 3s, 2s and 1s, and
					// the fifth tick, about four seconds in, finishes; without an ad, countdown 1
					// finishes after about one second.
					if (countdown > 0) {
						countdownText.setText("跳过 " + countdown + "s");
						countdown--;
						handler.sendEmptyMessageDelayed(FINISH_MSG, 1000);
					} else {
						finish();
					}
					break;
				default:
					break;
			}
		}
	};

	private boolean adShown = false;

	@Override
	public void finish() {
		MainActivity.startWithTabAndSplash(this, false, 0);
		super.finish();
		overridePendingTransition(R.anim.activity_none, R.anim.scale_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_splash);
		adImage = findViewById(R.id.image);
		countdownText = findViewById(R.id.text_time);
		AdInfoL ad = UserPrefs.getAd();
		if (!TextUtils.isEmpty(ad.getAdId())) {
			long now = System.currentTimeMillis();
			// An ad outside its start–end window, or with no image path, is cleared; a valid ad is
			// shown only if its image file exists and is non-empty.
			if (now >= ad.getEndTime() || now < ad.getStartTime() || TextUtils.isEmpty(ad.getImgUrl())) {
				UserPrefs.clearAd();
			} else {
				File image = new File(ad.getImgUrl());
				if (image.exists() && image.isFile() && image.length() > 0) {
					adShown = true;
					adImage.setImageBitmap(BitmapFactory.decodeFile(adInfo.getImgUrl()));
					HashMap<String, String> params = new HashMap<>();
					params.put("ad_id", ad.getAdId());
					MobclickAgent.onEvent(this, "ad_show", params);
				}
			}

		}

		// Without an ad, the skip text is hidden and only one tick remains.
		if (!adShown) {
			countdownText.setVisibility(View.GONE);
			countdown = 1;
		}

		adImage.setOnClickListener(this);
		countdownText.setOnClickListener(this);
		handler.sendEmptyMessage(FINISH_MSG);
	}


	@Override
	protected void onPause() {
		if (handler != null && handler.hasMessages(FINISH_MSG)) {
			handler.removeMessages(FINISH_MSG);
		}
		MobclickAgent.onPageEnd("splash");
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("splash");
		// onCreate has already queued a tick, so this only restarts the countdown after onPause
		// removed it.
		if (handler != null && !handler.hasMessages(FINISH_MSG)) {
			handler.sendEmptyMessage(FINISH_MSG);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.image:
				if (!adShown || adInfo == null) {
					return;
				}
				HashMap<String, String> params = new HashMap<>();
				params.put("ad_id", adInfo.getAdId());
				MobclickAgent.onEvent(this, "ad_click", params);

				// Types 1 and 3 open the ad URL in WebViewActivity, and type 2 hands it to the
				// system with ACTION_VIEW. finish runs first, so MainActivity is started before
				// the ad target. Other types only log the click.
				switch (adInfo.getOpenType()) {
					case 1:
						finish();
						WebViewActivity.startWithUrl(this, adInfo.getUrl());
						break;
					case 2:
						Intent i = new Intent();
						i.setAction(Intent.ACTION_VIEW);
						i.setData(Uri.parse(adInfo.getUrl()));
						finish();
						startActivity(i);
						break;
					case 3:
						finish();
						WebViewActivity.startWithUrl(this, adInfo.getUrl());
						break;
					default:
						break;
				}
				break;
			case R.id.text_time:
				finish();
				break;
			default:
				break;
		}
	}
}
