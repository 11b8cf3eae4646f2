/*
 * Lets the user choose gender 1 or 2, posts the choice to the profile endpoint and returns it to
 * the caller. start passes the current value as the "default_value" extra, and initData reads it
 * into the field gender and marks the matching row with a check icon on its right side. A tap on
 * the other row moves the mark at once and sends the request behind a dialog. On success the value
 * is stored in UserPrefs and the screen finishes with RESULT_OK and a "gender" extra. Back, an
 * unchanged choice, no network or a failed request all leave the preset RESULT_CANCELED.
 */
package im.weshine.funny.ui.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import im.weshine.funny.R;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.net.HttpRequest;
import im.weshine.funny.net.SignedUrl;
import im.weshine.funny.ui.activity.BaseActivity;
import im.weshine.funny.util.DeviceUtil;
import im.weshine.funny.util.ToastUtils;

/**
 * 性别
 */
public class GenderActivity extends BaseActivity implements View.OnClickListener {

    private TextView boyText;
    private TextView girlText;
    /**
     * Gender the screen opened with. It is not reassigned after initData, so it stays both the
     * value taps are compared against and the value the mark falls back to.
     */
    private int gender;
    /**
     * Created on first use and shared by both rows, so at most one row shows it at a time.
     */
    private Drawable selectedIcon;
    private ImageView backButton;

    /**
     * The caller gets RESULT_OK with a "gender" int extra under this requestCode only after a
     * successful submit.
     */
    public static void start(Activity activity, int requestCode, int gender) {
        Intent intent = new Intent(activity, GenderActivity.class);
        intent.putExtra("default_value", gender);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gender);

        // Views must be bound before initData, because setSelectedGender draws on the two rows.
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        backButton = findViewById(R.id.btn_back);
        boyText = findViewById(R.id.btn_boy);
        girlText = findViewById(R.id.btn_girl);
    }

    private void initData() {
        setStatusBarColor(android.R.color.white);
        // Preset so that leaving by back reports a cancel; only onSuccess replaces it.
        setResult(Activity.RESULT_CANCELED);

        Intent intent = getIntent();
        // A missing extra gives 0, which marks neither row and lets a tap on either row submit.
        gender = intent.getIntExtra("default_value", 0);

        setSelectedGender(gender);
    }

    // 1 = boy, 2 = girl
    private void setSelectedGender(int gender) {
        if (selectedIcon == null) {
            selectedIcon = getResources().getDrawable(R.drawable.selected_1);
            // setCompoundDrawables shows nothing for a drawable without bounds, so they are set to
            // its intrinsic size here.
            selectedIcon.setBounds(0, 0, selectedIcon.getIntrinsicWidth(), selectedIcon.getIntrinsicHeight());
        }
        // Any value other than 1 or 2 leaves both rows as they are.
        switch (gender) {
            case 1:
                boyText.setCompoundDrawables(null, null, selectedIcon, null);
                girlText.setCompoundDrawables(null, null, null, null);
                break;
            case 2:
                girlText.setCompoundDrawables(null, null, selectedIcon, null);
                boyText.setCompoundDrawables(null, null, null, null);
                break;
        }
    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        boyText.setOnClickListener(this);
        girlText.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_boy:
                // A tap on the row that matches the starting gender sends nothing. For example,
                // opened with 1, only a tap on the girl row submits 2.
                if (gender != 1) {
                    submitGender(1);
                }
                break;
            case R.id.btn_girl:
                if (gender != 2) {
                    submitGender(2);
                }
                break;
        }
    }

    private void submitGender(final int gender) {
        // Network type 0 takes this branch: only a toast is shown and the mark does not move.
        if (DeviceUtil.getNetworkType() == 0) {
            ToastUtils.showToastRes(R.string.no_network);
        } else {
            // The check mark moves before the server answers; if the request fails it goes back to
            // the field gender, which keeps the old value.
            setSelectedGender(gender);
            SignedUrl signedUrl = new SignedUrl(ApiConfig.submitUrl);
            signedUrl.addAuthParams();

            // The dialog covers the request; both callbacks hide it before doing anything else.
            setDialogAllowed(false);
            showDialog();

            new HttpRequest<>()
                    .setUrl(signedUrl.buildSignedUrl())
                    .setMethod("POST")
                    .addParam("field", "gender")
                    .addParam("profile", String.valueOf(gender))
                    .setCallback(new HttpRequest.Callback<Object>() {

                        @Override
                        public void onSuccess(Object response) {
                            hideDialog();
                            // Here gender is the submitted parameter, not the field, so the local
                            // copy gets the new value before the result goes back.
                            UserPrefs.setGender(gender);
                            Intent intent = new Intent();
                            intent.putExtra("gender", gender);
                            setResult(Activity.RESULT_OK, intent);
                            GenderActivity.this.finish();
                        }

                        @Override
                        public void onFailure(Exception e) {
                            hideDialog();
                            ToastUtils.showToast(e.getMessage());
                            // Moving the mark back touches views, so it runs on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setSelectedGender(GenderActivity.this.gender);
                                }
                            });
                        }
                    })
                    .execute();
        }
    }
}
