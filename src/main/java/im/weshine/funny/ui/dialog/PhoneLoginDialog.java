/*
 * Collects a phone number and an SMS verification code, asks the server to send the code, and
 * hands the pair to a PhoneLoginListener. The send-code button's label doubles as its state:
 * requestSmsCode acts only while the button shows the idle label. A successful request starts
 * countdownHandler, which rewrites the label once a second until it returns to the idle text. The
 * login button checks both fields, writing any error into tipsText, before calling onLogin.
 * Dismissing or destroying the dialog removes any pending countdown tick.
 */
package im.weshine.funny.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import im.weshine.funny.R;
import im.weshine.funny.bean.BaseBean;
import im.weshine.funny.bean.PhoneVerification;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.net.HttpRequest;
import im.weshine.funny.net.SignedUrl;
import im.weshine.funny.ui.custom.InputRootRelativeLayout;
import im.weshine.funny.util.ToastUtils;

/**
 * 手机号登录弹窗
 */
public class PhoneLoginDialog extends BaseDialogFragment implements View.OnClickListener{

    /**
     * onLogin receives the checked phone and code. onCancel fires from the view with id
     * btn_dialog_cancel.
     */
    public interface PhoneLoginListener {
        void onLogin(String phone, String code);
        void onCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.InputTranslucentNoTitleBar);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.windowAnimations = R.style.dialogAnim;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_login_phone, container);
        sendCodeButton = view.findViewById(R.id.btn_sent_code);
        loginButton = view.findViewById(R.id.btn_login_phone);
        phoneEdit = view.findViewById(R.id.edit_phone);
        codeEdit = view.findViewById(R.id.edit_code);
        tipsText = view.findViewById(R.id.text_tips);
        // The view with id btn_dialog_cancel is held as an InputRootRelativeLayout, and its clicks
        // take the cancel path in onClick.
        rootLayout = view.findViewById(R.id.btn_dialog_cancel);
        contentView = view.findViewById(R.id.content_container);

        // The card listens for clicks but has no case in onClick, so taps on it are swallowed.
        contentView.setOnClickListener(this);
        rootLayout.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        rootLayout.recordMoveView(contentView, true);
        return view;
    }

    @Override
    public void onDestroy() {
        if (countdownHandler != null && countdownHandler.hasMessages(0)) {
            countdownHandler.removeMessages(0);
            countdownHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dialog_cancel:
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
                break;
            case R.id.btn_login_phone:
                Editable phoneText = phoneEdit.getText();
                Editable codeText = codeEdit.getText();
                // The phone must be exactly 11 characters: a 1, one character from the bracket
                // class, a digit, then eight digits. A failure writes the error into tipsText and
                // keeps the dialog open.
                if (phoneText == null || TextUtils.isEmpty(phoneText) || !phoneText.toString().matches("^(1[3-5,7-8][0-9])\\d{8}$")) {
                    tipsText.setText("手机号码错误");
                    break;
                }

                // The code must be one or more word characters: letters, digits or underscore.
                if (codeText == null || TextUtils.isEmpty(codeText) || !codeText.toString().matches("^\\w+$")) {
                    tipsText.setText("验证码错误");
                    break;
                }

                if (listener != null) {
                    listener.onLogin(phoneText.toString(), codeText.toString());
                }
                // Both fields are cleared only after onLogin has received their strings.
                codeEdit.setText(null);
                phoneEdit.setText(null);
                dismiss();
                break;
            case R.id.btn_sent_code:
                requestSmsCode();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Removing the pending tick stops the countdown at whatever second it had reached.
        if (countdownHandler != null && countdownHandler.hasMessages(0)) {
            countdownHandler.removeMessages(0);
        }
        super.onDismiss(dialog);
    }

    /** 发送短信验证码 */
    private void requestSmsCode() {
        // While seconds are shown the label differs from the idle text, so repeated taps send no
        // request.
        if ("发送验证码".equals(sendCodeButton.getText())) {
            Editable phoneText = phoneEdit.getText();
            if (phoneText == null || TextUtils.isEmpty(phoneText) || !phoneText.toString().matches("^(1[3-5,7-8][0-9])\\d{8}$")) {
                tipsText.setText("手机号码错误");
                return;
            }
            SignedUrl baseUrl = new SignedUrl(ApiConfig.SMS_CODE_URL);
            // The phone number is added as a query parameter, and SignedUrl signs the URL before
            // the GET request is sent.
            String url = baseUrl.addParam("phone", phoneText.toString()).buildSignedUrl();
            HttpRequest<PhoneVerification> request = new HttpRequest<>();
            request.setUrl(url).setMethod("GET").setResponseType(new TypeToken<BaseBean<PhoneVerification>>(){}.getType()).setCallback(new HttpRequest.Callback<PhoneVerification>() {
                @Override
                public void onFailure(Exception e) {
                    ToastUtils.showToast(e.getMessage());
                }

                @Override
                public void onSuccess(PhoneVerification result) {
                    // Stores result.phone in verifyToken, then restarts the countdown from 60.
                    verifyToken = result.phone;
                    if (countdownHandler != null) {
                        countdown = 60;
                        countdownHandler.sendEmptyMessage(0);
                    }
                }
            }).execute();
        }
    }

    public void setListener(PhoneLoginListener listener) {
        this.listener = listener;
    }

    private InputRootRelativeLayout rootLayout;
    private View contentView;
    private PhoneLoginListener listener;
    private TextView tipsText;
    private TextView loginButton;
    private EditText phoneEdit;
    private EditText codeEdit;
    private TextView sendCodeButton;
    private String verifyToken;

    /**
     * Seconds left on the send-code button. It is reset to 60 on each successful request.
     */
    private int countdown = 60;
    Handler countdownHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Each tick shows the current value, then decrements it. Starting at 60, the
                    // label reads 60s, 59s and so on down to 1s, one second apart. The tick that
                    // finds 0 restores the idle label and schedules nothing further.
                    if (countdown == 0) {
                        sendCodeButton.setText("发送验证码");
                    } else if (countdown > 0) {
                        sendCodeButton.setText(countdown--+"s");
                        countdownHandler.sendEmptyMessageDelayed(0, 1000);
                    }
                    break;
            }

            super.handleMessage(msg);
        }
    };
}
