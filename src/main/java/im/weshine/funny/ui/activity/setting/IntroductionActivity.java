/*
 * Edits the user's self-introduction and posts it to the profile endpoint. The caller's current
 * text arrives as the "default_value" extra, is put into the editor, and is kept to detect an
 * unchanged submit. A text watcher updates a remaining-character counter on every change. Store
 * either closes at once when the text is unchanged or, when online, sends the text behind a
 * dialog. Success saves it in UserPrefs and finishes with RESULT_OK and an "introduction" extra;
 * failure only shows a toast and keeps the screen open.
 */
package im.weshine.funny.ui.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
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
 * 简介
 */
public class IntroductionActivity extends BaseActivity implements View.OnClickListener {

    private EditText contentEdit;
    private TextView textNumText;
    private TextWatcher textWatcher;
    private ImageView backButton;
    private TextView storeButton;
    /**
     * Text the screen opened with; null when the caller passed none.
     */
    private String defaultIntroduction;

    /**
     * The caller gets RESULT_OK with an "introduction" string extra under this requestCode only
     * after a successful submit.
     */
    public static void start(Activity activity, int requestCode, String description) {
        Intent intent = new Intent(activity, IntroductionActivity.class);
        intent.putExtra("default_value", description);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);

        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        backButton = findViewById(R.id.btn_back);
        storeButton = findViewById(R.id.btn_store);
        contentEdit = findViewById(R.id.edit_content);
        textNumText = findViewById(R.id.text_text_num);
    }

    private void initData() {
        setStatusBarColor(android.R.color.white);
        // Preset so that back or an unchanged store reports a cancel.
        setResult(Activity.RESULT_CANCELED);
    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        storeButton.setOnClickListener(this);
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // ASCII counts as half a character, everything else as one
                int len = 0;
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    // Worked example: "ab中" gives 1 + 1 + 2 = 4, which shows 50 - 2 = 48. A lone
                    // "a" gives 1 / 2 = 0 after integer division and still shows 50. Once len
                    // reaches 102 the shown number goes negative.
                    if (c >= 0 && c < 128) {
                        len++;
                    } else {
                        len += 2;
                    }
                }
                textNumText.setText(String.valueOf(50 - len / 2));
            }
        };
        // The watcher is attached before setText, so the counter already reflects the default text
        // when the screen appears.
        contentEdit.addTextChangedListener(textWatcher);
        Intent intent = getIntent();
        defaultIntroduction = intent.getStringExtra("default_value");
        contentEdit.setText(defaultIntroduction);
        try {
            // Moves the cursor to the end. With no default text, length() on null throws, and the
            // catch leaves the cursor where setText put it.
            contentEdit.setSelection(defaultIntroduction.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        if (contentEdit != null) {
            // Detaches the watcher added in initListeners.
            contentEdit.removeTextChangedListener(textWatcher);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_store:
                Editable content = contentEdit.getText();
                final String introduction;
                // Empty editor text is handled as "", so the value sent is never null.
                if (TextUtils.isEmpty(content)) {
                    introduction = "";
                } else {
                    introduction = content.toString();
                }
                // Unchanged text closes without a request and keeps RESULT_CANCELED. With a null
                // default, even "" counts as changed and is submitted.
                if (introduction.equals(defaultIntroduction)) {
                    finish();
                } else {
                    // Network type 0 only shows a toast; the text stays in the editor.
                    if (DeviceUtil.getNetworkType() == 0) {
                        ToastUtils.showToastRes(R.string.no_network);
                    } else {
                        submitIntroduction(introduction);
                    }
                }
                break;
            case R.id.btn_remove_content:
                contentEdit.setText(null);
                break;
        }
    }

    private void submitIntroduction(final String introduction) {
        SignedUrl signedUrl = new SignedUrl(ApiConfig.submitUrl);
        signedUrl.addAuthParams();

        // The dialog covers the request; both callbacks hide it first.
        setDialogAllowed(false);
        showDialog();

        new HttpRequest<>()
                .setUrl(signedUrl.buildSignedUrl())
                .setMethod("POST")
                .addParam("field", "introduce")
                .addParam("profile", introduction)
                .setCallback(new HttpRequest.Callback<Object>() {

                    @Override
                    public void onSuccess(Object response) {
                        hideDialog();
                        // The local copy is updated before the result is handed back.
                        UserPrefs.setIntroduce(introduction);
                        Intent intent = new Intent();
                        intent.putExtra("introduction", introduction);
                        setResult(Activity.RESULT_OK, intent);
                        IntroductionActivity.this.finish();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        hideDialog();
                        // The screen stays open with the text intact, so store can be tapped
                        // again.
                        ToastUtils.showToast(e.getMessage());
                    }
                })
                .execute();
    }


}
