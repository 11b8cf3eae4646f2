/*
 * Presents a sheet that shares a fixed description of the app to one of four platforms.
 * onCreateView builds the shared content once per view; each platform button fills in its platform
 * key and calls shareApp, which logs an analytics event, hands the content to ShareUtil and closes
 * the sheet. show and dismiss run slide animations on animContainer and share the animating flag,
 * which makes dismiss a no-op while either animation plays.
 */
package im.weshine.funny.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import im.weshine.funny.R;
import im.weshine.funny.bean.ShareContent;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.share.BackgroundTask;
import im.weshine.funny.share.ShareUtil;
import im.weshine.funny.ui.activity.MainActivity;
import im.weshine.funny.util.ThreadUtils;
import im.weshine.funny.util.ToastUtils;

import java.util.HashMap;

public class ShareAppDialog extends BaseDialogFragment implements View.OnClickListener {

    private Callback callback;
    private ShareContent shareContent;

    private Animation dismissAnimation;
    private Animation showAnimation;

    private RelativeLayout rootLayout;
    private LinearLayout animContainer;
    private TextView qqButton, wechatButton, qzoneButton, friendButton, cancelButton;
    private boolean animating = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity's full-screen window flag picks a matching full-screen translucent
        // style; otherwise the non-full-screen style is used.
        if ((getActivity().getWindow().getAttributes().flags & WindowManager
                .LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams
                .FLAG_FULLSCREEN) {
            setStyle(STYLE_NORMAL, R.style
                    .TranslucentNoTitleBarNoAnimFullscreen);
        } else {
            setStyle(STYLE_NORMAL, R.style.InputTranslucentNoTitleBar);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        // DialogFragment.show only commits a fragment transaction, so the views from onCreateView
        // may not exist during this call; the animation is deferred through ThreadUtils.postToMain
        // and touches animContainer there.
        ThreadUtils.postToMain(new BackgroundTask() {
            @Override
            protected void doWork() {
                // The entry animation is loaded on the first show and reused afterwards.
                if (showAnimation == null) {
                    showAnimation = AnimationUtils.loadAnimation(ShareAppDialog.this.getActivity(), R.anim
                            .dialog_in_up);
                    showAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            animating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            animating = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
                animContainer.setVisibility(View.VISIBLE);
                animContainer.startAnimation(showAnimation);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_share_app, container);
        rootLayout = root.findViewById(R.id.root_container);
        animContainer = root.findViewById(R.id.anim_container);
        qqButton = root.findViewById(R.id.btn_share_to_qq);
        wechatButton = root.findViewById(R.id.btn_share_to_wechat);
        qzoneButton = root.findViewById(R.id.btn_share_to_qzone);
        friendButton = root.findViewById(R.id.btn_share_to_friend);
        cancelButton = root.findViewById(R.id.btn_dialog_cancel);
        // A new ShareContent is built whenever the view is created; between clicks only its
        // platform field changes.
        shareContent = new ShareContent();
        shareContent.title = "趣看段子";
        shareContent.type = "app";
        shareContent.summary = "搞笑段子,有趣动图,超有意思的App,大家都开始用了。";
        shareContent.targetUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.example.app";
        shareContent.url = ApiConfig.getBaseUrl() + "/files/logo/app_logo.png";
        // Listening on animContainer with no matching case in onClick consumes taps inside the
        // sheet, so they never reach rootLayout, which cancels.
        animContainer.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        wechatButton.setOnClickListener(this);
        qzoneButton.setOnClickListener(this);
        friendButton.setOnClickListener(this);
        rootLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return root;
    }

    @Override
    public void dismiss() {
        // While an animation runs the request is dropped; otherwise the exit animation plays and
        // the base dismiss runs from its end callback.
        if (!animating) {
            if (dismissAnimation == null) {
                dismissAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim
                        .dialog_out_up);
                dismissAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Here the base dismiss happens first, then the flag is reset and the
                        // container hidden.
                        ShareAppDialog.super.dismiss();
                        animating = false;
                        animContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
            animContainer.startAnimation(dismissAnimation);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Outside taps and the cancel button both notify the callback before the animated
            // dismiss.
            case R.id.root_container:
            case R.id.btn_dialog_cancel:
                if (callback != null) {
                    callback.onCancel();
                }
                dismiss();
                break;
            case R.id.btn_share_to_qq:
                // Each button stores its platform key in the shared content before shareApp reads
                // it.
                shareContent.platform = "QQ";
                shareApp();
                break;
            case R.id.btn_share_to_wechat:
                shareContent.platform = "WeChatSession";
                shareApp();
                break;
            case R.id.btn_share_to_qzone:
                shareContent.platform = "QZone";
                shareApp();
                break;
            case R.id.btn_share_to_friend:
                shareContent.platform = "WeChatTimeline";
                shareApp();
                break;
        }
    }

    private void shareApp() {
        // With an empty image url a failure toast is shown and the sheet stays open.
        if (TextUtils.isEmpty(shareContent.url)) {
            ToastUtils.showToast("分享失败");
        } else {
            // The analytics event records where the sheet was opened from, judged only by whether
            // the host is MainActivity, together with the chosen platform key.
            String from = getActivity() instanceof MainActivity ? "tab_mine" : "web_view";
            HashMap<String, String> map = new HashMap<>();
            map.put("from", from);
            map.put("type", shareContent.platform);
            MobclickAgent.onEvent(getContext(), "recommend_app", map);
            ShareUtil.shareContent(getActivity(), shareContent);
            dismiss();
        }
    }

    /**
     * Optional hook: onCancel does nothing unless overridden and runs only on the outside-tap or
     * cancel path.
     */
    public static abstract class Callback {
        public void onCancel() {
        }
    }

}
