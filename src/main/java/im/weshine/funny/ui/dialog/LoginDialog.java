/*
 * Offers WeChat, QQ and phone login in one dialog and reports the outcome through a LoginListener.
 * A click creates a LoginManager on first use, bound to the host BaseActivity, and its callback
 * forwards success or failure to the listener. WeChat and phone login dismiss at once. QQ login
 * keeps the dialog open and stores the returned IUiListener in qqToken, so onActivityResult can
 * hand the result to Tencent.onActivityResultData before dismissing.
 */
package im.weshine.funny.ui.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import im.weshine.funny.R;
import im.weshine.funny.share.login.LoginManager;
import im.weshine.funny.ui.activity.BaseActivity;
import im.weshine.funny.util.ToastUtils;

/**
 * 登录弹窗
 */
public class LoginDialog extends BaseDialogFragment implements View.OnClickListener{
    /**
     * Set by a QQ login click and cleared by either LoginManager callback. The host can read it
     * through getQqToken.
     */
    private IUiListener qqToken;

    private Fragment parentFragment;

    public void setParentFragment(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    public IUiListener getQqToken() {
        return qqToken;
    }

    public interface LoginListener {
        void onLoginSuccess();
        void onLoginFailure();
        void onCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Follows the host window: a full-screen activity gets the full-screen translucent style,
        // and any other activity gets the ordinary translucent one.
        int flag = getActivity().getWindow().getAttributes().flags;
        if ((flag & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            setStyle(STYLE_NORMAL, R.style.TranslucentNoTitleBarNoAnimFullscreen);
        } else {
            setStyle(STYLE_NORMAL, R.style.InputTranslucentNoTitleBar);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.windowAnimations = R.style.dialogAnim;
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_login, container);
        wechatButton = view.findViewById(R.id.btn_login_wechat);
        qqButton = view.findViewById(R.id.btn_login_qq);
        phoneButton = view.findViewById(R.id.btn_login_phone);
        cancelButton = view.findViewById(R.id.btn_dialog_cancel);

        // The card gets the click listener but has no case in onClick, so taps on it are consumed
        // instead of reaching the root container, where a tap cancels.
        view.findViewById(R.id.content_container).setOnClickListener(this);
        view.findViewById(R.id.root_container).setOnClickListener(this);
        wechatButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        phoneButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap outside the card and the cancel button share one path: a toast, then onCancel,
            // then dismiss.
            case R.id.root_container:
            case R.id.btn_dialog_cancel:
                ToastUtils.showToast("取消");
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
                break;
            case R.id.btn_login_wechat:
                // The LoginManager is created on first use and reused for later clicks.
                if (loginHelper == null) {
                    initLoginHelper();
                }
                loginHelper.loginByWechat();
                dismiss();
                break;
            case R.id.btn_login_qq:
                if (loginHelper == null) {
                    initLoginHelper();
                }
                // There is no dismiss here, because the dialog must stay alive to receive
                // onActivityResult for the QQ flow.
                qqToken = loginHelper.loginByQq(this);
                break;
            case R.id.btn_login_phone:
                if (loginHelper == null) {
                    initLoginHelper();
                }
                loginHelper.loginByPhone();
                dismiss();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Null data shows a cancel toast. Otherwise the result is forwarded only while a QQ
            // listener is held. The dialog closes either way.
            case 11101:
                if (data == null) {
                    ToastUtils.showToast(getString(R.string.btn_cancel));
                } else {
                    if (qqToken != null) {
                        Tencent.onActivityResultData(requestCode, resultCode, data, qqToken);
                    }
                }
                dismiss();
                break;
        }
    }

    private void initLoginHelper() {
        // Only a BaseActivity host gets a LoginManager; for any other host loginHelper stays null.
        if (getActivity() instanceof BaseActivity) {
            loginHelper = new LoginManager((BaseActivity) getActivity(), new LoginManager.LoginCallback() {
                @Override
                public void onLoginSuccess() {
                    if (listener != null) {
                        listener.onLoginSuccess();
                    }
                    // After either outcome qqToken is cleared, so a later onActivityResult no
                    // longer forwards to the finished QQ listener.
                    qqToken = null;
                }

                @Override
                public void onLoginFailed() {
                    if (listener != null) {
                        listener.onLoginFailure();
                    }
                    qqToken = null;
                }
            });
        }
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    private TextView wechatButton;
    private TextView qqButton;
    private TextView phoneButton;
    private ImageView cancelButton;
    private LoginListener listener;
    private LoginManager loginHelper;
}
