/*
 * Edits the user's nickname, checks it and posts it to the profile endpoint. The caller's current
 * name arrives as the "default_value" extra and fills the editor. A text watcher shows the clear
 * button only while there is text. Store rejects empty, blank or ill-formed names with a toast,
 * closes without a request when the name is unchanged, and otherwise, when online, submits behind
 * a dialog. Success saves the name in UserPrefs and finishes with RESULT_OK and a "name" extra;
 * failure shows a toast and keeps the screen open.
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
 * 修改昵称
 */
public class NickNameActivity extends BaseActivity implements View.OnClickListener {

    private EditText nameEdit;
    /**
     * Name the screen opened with, used to skip submitting an unchanged name; null when the caller
     * passed none.
     */
    private String defaultName;
    private TextWatcher textWatcher;
    private ImageView removeButton;
    private ImageView backButton;
    private TextView storeButton;

    /**
     * The caller gets RESULT_OK with a "name" string extra under this requestCode only after a
     * successful submit.
     */
    public static void start(Activity activity, int requestCode, String nickname) {
        Intent intent = new Intent(activity, NickNameActivity.class);
        intent.putExtra("default_value", nickname);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nickname);

        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        backButton = findViewById(R.id.btn_back);
        storeButton = findViewById(R.id.btn_store);
        nameEdit = findViewById(R.id.edit_name);
        removeButton = findViewById(R.id.btn_remove_content);
    }

    private void initData() {
        setStatusBarColor(android.R.color.white);
        // Preset so that back, an unchanged name or a failed submit reports a cancel.
        setResult(Activity.RESULT_CANCELED);
    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        storeButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        // Only afterTextChanged does work: it keeps the clear button in step with whether the
        // editor holds any text.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    removeButton.setVisibility(View.GONE);
                } else {
                    removeButton.setVisibility(View.VISIBLE);
                }
            }
        };
        // The watcher is attached before setText, so the clear button's first visibility matches
        // the default name.
        nameEdit.addTextChangedListener(textWatcher);
        Intent intent = getIntent();
        defaultName = intent.getStringExtra("default_value");
        nameEdit.setText(defaultName);
        try {
            // Moves the cursor to the end. With no default name, length() on null throws, and the
            // catch leaves the cursor where setText put it.
            nameEdit.setSelection(defaultName.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        if (nameEdit != null) {
            // Detaches the watcher added in initListeners.
            nameEdit.removeTextChangedListener(textWatcher);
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
                Editable content = nameEdit.getText();
                // Checks run in order: empty, then whitespace only, then the allowed-character
                // pattern, and only then the unchanged-name test.
                if (TextUtils.isEmpty(content)) {
                    ToastUtils.showToastRes(R.string.name_can_not_null);
                } else {
                    String name = content.toString();
                    if (TextUtils.isEmpty(name.trim())) {
                        ToastUtils.showToastRes(R.string.name_can_not_null);
                    } else {
                        if (!name.matches("^[\\u4e00-\\u9fa5_a-zA-Z0-9]+$")) {
                            ToastUtils.showLongToast("昵称只能由中文，英文字母和数字及_组成");
                            return;
                        }
                        // An unchanged name closes without a request and keeps RESULT_CANCELED.
                        if (name.equals(defaultName)) {
                            finish();
                        } else {
                            // Network type 0 only shows a toast; the name stays in the editor.
                            if (DeviceUtil.getNetworkType() == 0) {
                                ToastUtils.showToastRes(R.string.no_network);
                            } else {
                                submitNickname(name);
                            }
                        }
                    }
                }
                break;
            case R.id.btn_remove_content:
                // Clearing the text triggers the watcher, which hides this button.
                nameEdit.setText(null);
                break;
        }
    }

    private void submitNickname(final String nickname) {
        SignedUrl signedUrl = new SignedUrl(ApiConfig.submitUrl);
        signedUrl.addAuthParams();

        // The dialog covers the request; both callbacks hide it first.
        setDialogAllowed(false);
        showDialog();

        new HttpRequest<>()
                .setUrl(signedUrl.buildSignedUrl())
                .setMethod("POST")
                .addParam("field", "nickname")
                .addParam("profile", nickname)
                .setCallback(new HttpRequest.Callback<Object>() {

                    @Override
                    public void onSuccess(Object response) {
                        hideDialog();
                        // The local copy is updated before the result is handed back.
                        UserPrefs.setNickname(nickname);
                        Intent intent = new Intent();
                        intent.putExtra("name", nickname);
                        setResult(Activity.RESULT_OK, intent);
                        NickNameActivity.this.finish();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        hideDialog();
                        // The screen stays open with the name intact, so store can be tapped
                        // again.
                        ToastUtils.showToast(e.getMessage());
                    }
                })
                .execute();
    }
}
