/*
 * Shows the profile tab, swapping the panel inside rootContainer between a logged-in profile view
 * and a login-options view depending on whether UserPrefs holds an access token. Two requests hit
 * the same signed user-info endpoint: loginInfoRequest refreshes the profile widgets, while
 * userInfoRequest runs on each resume and only updates stored prefs and the unread-message
 * broadcast. Logins started here or in LoginDialog report back through callbacks that post to the
 * main thread, refresh the data and show the profile panel. Changing the avatar runs as a chain of
 * activity results: pick (110), crop (120), save to the cache directory, then a multipart upload.
 * onCreateView must set rootView before the first onVisible binds views, and onDestroyView cancels
 * both requests.
 */
package im.weshine.funny.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;
import com.tencent.stat.StatService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import im.weshine.funny.R;
import im.weshine.funny.bean.AvatarUp;
import im.weshine.funny.bean.BaseBean;
import im.weshine.funny.bean.UserInfo;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.net.HttpRequest;
import im.weshine.funny.net.SignedUrl;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.share.BackgroundTask;
import im.weshine.funny.share.login.LoginManager;
import im.weshine.funny.ui.fragment.LazyFragment;
import im.weshine.funny.ui.activity.BaseActivity;
import im.weshine.funny.ui.activity.WebViewActivity;
import im.weshine.funny.ui.activity.setting.SettingActivity;
import im.weshine.funny.ui.activity.setting.UserInfoActivity;
import im.weshine.funny.ui.dialog.LoginDialog;
import im.weshine.funny.ui.dialog.ShareAppDialog;
import im.weshine.funny.util.CachePaths;
import im.weshine.funny.util.FileUtils;
import im.weshine.funny.util.ImageUtils;
import im.weshine.funny.util.ScreenUtils;
import im.weshine.funny.util.ThreadUtils;
import im.weshine.funny.util.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MineFragment extends LazyFragment implements View.OnClickListener {

    /**
     * Holds at most one panel, managed by switchPart. It stays null until the first onVisible, and
     * that null check doubles as the flag for whether the views have been bound.
     */
    private LinearLayout rootContainer;
    private View noLoginPart;
    private View loginPart;
    /**
     * The panel currently attached to rootContainer. onVisible compares it with loginPart to
     * detect a logout that happened while the tab was hidden.
     */
    private View currentPart;

    private View collectButton;
    private View commentButton;
    private View recommendButton;
    private View settingButton;
    private View markButton;
    /**
     * Lives inside loginPart, so it stays null until initLoginPart runs; the menu buttons above
     * come from rootView.
     */
    private View changeButton;

    /**
     * The profile widgets below belong to loginPart and stay null until it is inflated. msgNumText
     * is the exception: initViews takes it from rootView, so the badge exists even without a
     * login.
     */
    private SimpleDraweeView headImage;
    private TextView nameText;
    private TextView msgNumText;
    private TextView fansNumText;
    private TextView postNumText;
    private TextView followNumText;
    /**
     * These three belong to noLoginPart and stay null until initNoLoginPart runs. That is why
     * onResume checks two of them before re-enabling.
     */
    private View wechatLoginButton;
    private View qqLoginButton;
    private View phoneLoginButton;

    /**
     * Created on the first login tap. It remains null if the host activity is not a BaseActivity.
     */
    private LoginManager loginManager;
    /**
     * Returned by loginByQq and consumed in onActivityResult for request code 11101. It is cleared
     * again once a login succeeds.
     */
    private IUiListener qqLoginListener;
    /**
     * Recomputed from token presence every time the tab becomes invisible.
     */
    private boolean loggedIn = false;
    private boolean fromLoginFlow = false;

    private View rootView;
    /**
     * Built once in initLoginPart, and its callback writes to the profile widgets. Later refreshes
     * only replace the URL and execute it again.
     */
    private HttpRequest<UserInfo> loginInfoRequest;
    /**
     * Built once in onResume. Its callback never touches views; it only persists the user info or
     * logs out, and broadcasts the badge state.
     */
    private HttpRequest<UserInfo> userInfoRequest;
    /**
     * Both dialogs are created lazily and reused for every later show.
     */
    private ShareAppDialog shareDialog;
    private LoginDialog loginDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout root's layout_ attributes are not resolved
        // against container.
        rootView = inflater.inflate(R.layout.fragment_home_me, null);
        return rootView;
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        // The host activity recolours the status bar only when it is a BaseActivity; getActivity() may be
        // null while detached.
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setStatusBarColor(android.R.color.white);
        }

        // Any background refresh started by onResume is cancelled so it cannot race the refresh below.
        if (userInfoRequest != null) {
            userInfoRequest.cancel();
        }

        // One-time binding on first visibility, guarded by rootContainer still being null.
        if (rootContainer == null) {
            initViews();
            initEmptyPart();
            bindMenuClicks();
        }

        //友盟统计
        MobclickAgent.onPageStart("tab_mine");
        //如果有token，展示用户信息
        if (!TextUtils.isEmpty(UserPrefs.getAccessToken())) {
            // The first time a token is seen, initLoginPart both builds the panel and executes
            // loginInfoRequest, so no separate refresh is needed here.
            if (loginPart == null) {
                initLoginPart();
            } else {
                if (loginInfoRequest != null) {
                    // The URL is rebuilt on every visit so that the current token and uid are
                    // used, since a login or account change may have replaced them.
                    SignedUrl signedUrl = new SignedUrl(ApiConfig.USER_INFO_URL);
                    signedUrl.addParam("token", UserPrefs.getAccessToken());
                    signedUrl.addParam("uid", UserPrefs.getUserId());
                    loginInfoRequest.setUrl(signedUrl.buildSignedUrl())
                            .execute();

                } else {
                    // This fallback shows only cached prefs: the avatar if one is stored, the
                    // nickname, zeroed counters and a hidden badge.
                    if (headImage != null) {
                        String headerAvatar = UserPrefs.getHeaderAvatar();
                        if (!TextUtils.isEmpty(headerAvatar)) {
                            ImageUtils.setImageUriString(headImage, headerAvatar);
                        }
                    }
                    if (nameText != null) {
                        nameText.setText(UserPrefs.getNickname());
                    }
                    if (msgNumText != null) {
                        msgNumText.setText(null);
                        msgNumText.setVisibility(View.GONE);
                    }
                    if (postNumText != null) {
                        postNumText.setText("0");
                    }
                    if (followNumText != null) {
                        followNumText.setText("0");
                    }
                    if (fansNumText != null) {
                        fansNumText.setText("0");
                    }
                }
            }
            // This runs even when loginPart is already current; switchPart then detaches it and
            // re-adds it at index 0.
            switchPart(loginPart);
        } else {
            // On the very first visit without a token, both fields are still null, so null == null
            // holds and the login-options panel is built and shown. On later visits this branch
            // acts only if the profile panel was showing, which means a logout happened elsewhere.
            if (currentPart == loginPart) {
                if (noLoginPart == null) {
                    initNoLoginPart();
                }
                switchPart(noLoginPart);
                if (msgNumText != null) {
                    msgNumText.setText(null);
                    msgNumText.setVisibility(View.GONE);
                    // Broadcasts has_msg=false so that other listeners also clear their unread
                    // indicator.
                    updateMsgBadge(0);
                }

            }
        }

        // Paired with trackEndPage in onInvisible, just as the Umeng onPageStart call above is
        // paired with onPageEnd.
        StatService.trackBeginPage(getContext(), "首页tab-我");
    }

    @Override
    protected void onInvisible() {
        super.onInvisible();
        //友盟统计
        MobclickAgent.onPageEnd("tab_mine");
        loggedIn = !TextUtils.isEmpty(UserPrefs.getAccessToken());
        StatService.trackEndPage(getContext(), "首页tab-我");
    }

    private void initViews() {
        // All of these IDs come from the fragment's own layout. The panel-specific views are
        // looked up later in their inflated parts.
        rootContainer = rootView.findViewById(R.id.root_container);
        collectButton = rootView.findViewById(R.id.btn_my_collect);
        commentButton = rootView.findViewById(R.id.btn_my_comment);
        recommendButton = rootView.findViewById(R.id.btn_recommend);
        settingButton = rootView.findViewById(R.id.btn_setting);
        markButton = rootView.findViewById(R.id.btn_mark);
        msgNumText = rootView.findViewById(R.id.text_msg_num);
    }


    @Override
    public void onResume() {
        // The background refresh runs only while a token exists, and it signs the current token
        // and uid each time.
        if (!TextUtils.isEmpty(UserPrefs.getAccessToken())) {
            SignedUrl signedUrl = new SignedUrl(ApiConfig.USER_INFO_URL);
            signedUrl.addParam("token", UserPrefs.getAccessToken());
            signedUrl.addParam("uid", UserPrefs.getUserId());
            // Created once and reused; each resume only gives it a new URL before executing.
            if (userInfoRequest == null) {
                userInfoRequest = new HttpRequest<UserInfo>()
                        .setResponseType(new TypeToken<BaseBean<UserInfo>>() {
                        }.getType())
                        .setCallback(new HttpRequest.Callback<UserInfo>() {
                            @Override
                            public void onFailure(Exception e) {
                            }

                            @Override
                            public void onSuccess(UserInfo result) {
                                // A null payload is taken to mean the session is invalid, so the
                                // user is logged out locally. onFailure ignores errors, so a
                                // network failure keeps the session.
                                if (result == null) {
                                    UserPrefs.logout();
                                } else {
                                    UserPrefs.saveUserInfo(result);
                                    updateMsgBadge(result.messageNum);
                                }
                            }
                        });
            }

            userInfoRequest.setUrl(signedUrl.buildSignedUrl())
                    .execute();
        }

        // The request is started before the superclass's resume handling runs.
        super.onResume();

        // Re-enables the login buttons in case a login attempt left them disabled and the user
        // came back without a success or failure callback.
        if (qqLoginButton != null && wechatLoginButton != null) {
            wechatLoginButton.setEnabled(true);
            qqLoginButton.setEnabled(true);
        }
    }

    private void initLoginPart() {
        // Inflated without a parent; it is attached to rootContainer only later, by switchPart.
        loginPart = View.inflate(getActivity(), R.layout.me_part_login, null);
        changeButton = loginPart.findViewById(R.id.btn_change_me);
        headImage = loginPart.findViewById(R.id.image_head);
        nameText = loginPart.findViewById(R.id.text_name);
        postNumText = loginPart.findViewById(R.id.text_post_num);
        followNumText = loginPart.findViewById(R.id.text_follow_num);
        fansNumText = loginPart.findViewById(R.id.text_fans_num);

        // Posts, follow and fans each open a web page whose URL ends with the stored user id.
        loginPart.findViewById(R.id.btn_post).setOnClickListener(this);
        loginPart.findViewById(R.id.btn_follow).setOnClickListener(this);
        loginPart.findViewById(R.id.btn_fans).setOnClickListener(this);

        // The panel is pre-filled from cached prefs so it is not blank while the request is in
        // flight.
        String name = UserPrefs.getNickname();
        if (!TextUtils.isEmpty(name)) {
            nameText.setText(name);
        }
        String headAvatar = UserPrefs.getHeaderAvatar();
        if (!TextUtils.isEmpty(headAvatar)) {
            ImageUtils.setImageUriString(headImage, headAvatar);
        }
        headImage.setOnClickListener(this);

        SignedUrl signedUrl = new SignedUrl(ApiConfig.USER_INFO_URL);
        signedUrl.addParam("token", UserPrefs.getAccessToken());
        signedUrl.addParam("uid", UserPrefs.getUserId());

        // The signed URL built above is applied only when the request is first created. An
        // existing request is executed again with the URL it already holds.
        if (loginInfoRequest == null) {
            loginInfoRequest = new HttpRequest<UserInfo>()
                    .setUrl(signedUrl.buildSignedUrl())
                    .setResponseType(new TypeToken<BaseBean<UserInfo>>() {
                    }.getType())
                    .setCallback(new HttpRequest.Callback<UserInfo>() {
                        @Override
                        public void onFailure(Exception e) {
                            // Shows the error message, then resets the widgets on the main thread
                            // to the cached avatar (or the default), the cached nickname and zero
                            // counters.
                            ToastUtils.showToast(e.getMessage());

                            //刷新视图
                            ThreadUtils.postToMain(new BackgroundTask() {
                                @Override
                                protected void doWork() {
                                    if (!TextUtils.isEmpty(UserPrefs.getHeaderAvatar())) {
                                        ImageUtils.setImageUriString(headImage, UserPrefs.getHeaderAvatar());
                                    } else {
                                        headImage.setImageResource(R.drawable.default_avatar);
                                    }
                                    nameText.setText(UserPrefs.getNickname());
                                    fansNumText.setText(String.valueOf(0));
                                    followNumText.setText(String.valueOf(0));
                                    postNumText.setText(String.valueOf(0));
                                    msgNumText.setVisibility(View.GONE);
                                }
                            });
                        }

                        @Override
                        public void onSuccess(final UserInfo info) {
                            // A null payload is treated as an invalid session: the login-options
                            // panel is prepared, shown on the main thread, and the stored login is
                            // cleared.
                            if (info == null) {
                                ToastUtils.showToast("获得用户信息失败");
                                if (noLoginPart == null) {
                                    initNoLoginPart();
                                }
                                //刷新视图
                                ThreadUtils.postToMain(new BackgroundTask() {
                                    @Override
                                    protected void doWork() {
                                        switchPart(noLoginPart);
                                    }
                                });
                                UserPrefs.logout();
                            } else {
                                UserPrefs.saveUserInfo(info);
                                // The badge broadcast goes out before the widgets are updated on
                                // the main thread.
                                updateMsgBadge(info.messageNum);

                                //刷新视图
                                ThreadUtils.postToMain(new BackgroundTask() {
                                    @Override
                                    protected void doWork() {
                                        if (!TextUtils.isEmpty(info.avatar)) {
                                            ImageUtils.setImageUriString(headImage, info.avatar);
                                        } else {
                                            headImage.setImageResource(R.drawable.default_avatar);
                                        }
                                        nameText.setText(info.nickname);
                                        fansNumText.setText(String.valueOf(info.fansNum));
                                        followNumText.setText(String.valueOf(info.followNum));
                                        postNumText.setText(String.valueOf(info.postNum));
                                        // For example, messageNum 150 shows "99+", 7 shows "7",
                                        // and 0 hides the badge.
                                        if (info.messageNum > 0) {
                                            msgNumText.setVisibility(View.VISIBLE);
                                            msgNumText.setText(info.messageNum > 99 ? "99+" : String.valueOf(info.messageNum));
                                        } else {
                                            msgNumText.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        }
                    });
        }

        // Executes immediately, whether the request was just created or reused.
        loginInfoRequest.execute();
        changeButton.setOnClickListener(this);

    }

    /**
     * 广播是否有未读消息
     */
    private void updateMsgBadge(int messageNum) {
        Intent intent = new Intent();
        // Receivers listening for this action read only the boolean extra. For example, 3 sends
        // has_msg=true and 0 sends false.
        intent.setAction("im.weshine.gif.user.msg");
        boolean hasMsg = messageNum > 0;
        intent.putExtra("has_msg", hasMsg);
        // getActivity() must be attached; a late network callback after detach would fail here.
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onDestroyView() {
        // Both requests are cancelled so their callbacks do not write into views that are being
        // destroyed.
        if (loginInfoRequest != null) {
            loginInfoRequest.cancel();
        }
        if (userInfoRequest != null) {
            userInfoRequest.cancel();
        }
        super.onDestroyView();
    }

    private void initNoLoginPart() {
        // Inflated without a parent, like loginPart, and attached later by switchPart.
        noLoginPart = View.inflate(getActivity(), R.layout.me_part_no_login, null);

        wechatLoginButton = noLoginPart.findViewById(R.id.btn_login_wechat);
        qqLoginButton = noLoginPart.findViewById(R.id.btn_login_qq);
        phoneLoginButton = noLoginPart.findViewById(R.id.btn_login_phone);

        wechatLoginButton.setOnClickListener(this);
        qqLoginButton.setOnClickListener(this);
        phoneLoginButton.setOnClickListener(this);
    }

    private void initEmptyPart() {
    }

    private void bindMenuClicks() {
        collectButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        recommendButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        markButton.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any cancelled result ends here with a toast, before the request code is checked, so the
        // QQ, pick and crop flows all stop at this point.
        if (resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(getActivity(), "取消", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (requestCode) {
            case 11101://QQ登录
                // The listener from this fragment's own QQ login is preferred. Otherwise the one
                // held by LoginDialog is used, when the dialog started the login.
                IUiListener listener = qqLoginListener;
                if (loginDialog != null && listener == null) {
                    listener = loginDialog.getQqToken();
                }
                // A missing intent is treated as a cancelled login.
                if (data == null) {
                    ToastUtils.showToast(getString(R.string.btn_cancel));
                    return;
                }
                if (listener != null) {
                    // Hands the result to the Tencent SDK, which reports the outcome through the
                    // listener.
                    Tencent.onActivityResultData(requestCode, resultCode, data, listener);
                }
                break;

            case 110:
                if (data != null) {
                    // The picked image's URI goes to the crop screen, whose result comes back as
                    // request code 120.
                    cropImage(data.getData());
                }
                break;

            case 120://返回裁切之后的图片
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // Because cropImage sets return-data, the cropped bitmap comes back inside
                        // the extras under "data" instead of as a file.
                        Bitmap head = extras.getParcelable("data");

                        if (head != null) {
                            //保存图片到本地
                            File headFile = new File(CachePaths.imageCacheDir, "head.png");
                            // Any previous avatar file is removed before the new bitmap is
                            // written.
                            if (headFile.isFile() && headFile.exists()) {
                                headFile.delete();
                            }
                            saveBitmap(head, headFile);
                            if (headImage != null) {
                                // The new image is shown at once, before the upload completes.
                                headImage.setImageBitmap(head);
                            }
                            //上传图片到服务器
                            if (headFile.isFile()) {
                                this.uploadAvatar(headFile);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * 上传头像到服务器
     */
    private void uploadAvatar(File file) {
        SignedUrl signedUrl = new SignedUrl(ApiConfig.UPLOAD_AVATAR_URL);
        // Unlike the user-info calls, this URL is signed through addAuthParams instead of explicit
        // token and uid parameters.
        signedUrl.addAuthParams();
        new HttpRequest<AvatarUp>().setUrl(signedUrl.buildSignedUrl())
                .setResponseType(new TypeToken<BaseBean<AvatarUp>>() {
                }.getType())
                .setMethod("POST")
                .addParam("file", file.getAbsolutePath())
                .setFormType("multipart/form-data")
                .setCallback(new HttpRequest.Callback<AvatarUp>() {
                    // A failed upload is ignored: the locally set bitmap stays visible but the
                    // stored avatar URL is not changed.
                    @Override
                    public void onFailure(Exception e) {
                    }

                    @Override
                    public void onSuccess(AvatarUp result) {
                        if (result != null) {
                            // The server's URL for the new avatar replaces the cached one, so
                            // later fallbacks that read UserPrefs show it.
                            UserPrefs.setHeaderAvatar(result.avatar);
                        }
                    }
                })
                .execute();
    }

    /**
     * 保存位图到本地
     */
    private void saveBitmap(Bitmap bm, File file) {
        // Returns without writing when there is no target or the path is a directory.
        if (file == null
                || file.isDirectory()) {
            return;
        }
        if (!file.exists()) {
            // The parent directory is created only when the file does not already exist.
            FileUtils.ensureDir(file.getParent());
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The stream stays null if opening failed, and in that case nothing is written.
        if (out == null) {
            return;
        }
        try {
            // Writes JPEG data at quality 100 to the given file.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // The local path is recorded only if compress did not throw.
            UserPrefs.setLocalHeadAvatar(file.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is flushed and closed in every case once it was opened.
            try {
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 裁剪图片
     */
    public void cropImage(Uri uri) {
        // Uses the crop action, and its result returns to onActivityResult as request code 120.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // Asks for a 1:1 crop with a square output of 50dp each side, converted to pixels by
        // ScreenUtils.dpToPx.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", ScreenUtils.dpToPx(50.0F));
        intent.putExtra("outputY", ScreenUtils.dpToPx(50.0F));
        // Makes the crop screen return the bitmap in the result extras, which case 120 reads.
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 120);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_login_wechat:
                // The button stays disabled until a login callback or onResume re-enables it, blocking
                // double taps.
                wechatLoginButton.setEnabled(false);
                if (loginManager == null) {
                    initLoginManager();
                }
                loginManager.loginByWechat();
                break;
            case R.id.btn_login_qq:
                // Disabled just as the WeChat button is. The returned listener is kept so that
                // onActivityResult can pass the QQ result to it.
                qqLoginButton.setEnabled(false);
                if (loginManager == null) {
                    initLoginManager();
                }
                qqLoginListener = loginManager.loginByQq(this);
                break;
            // The phone button is not disabled, so repeated taps each call loginByPhone.
            case R.id.btn_login_phone:
                if (loginManager == null) {
                    initLoginManager();
                }
                loginManager.loginByPhone();
                break;
            case R.id.btn_post:
                WebViewActivity.startWithUrl(getActivity(), ApiConfig.USER_POSTS_URL + UserPrefs.getUserId());
                break;
            case R.id.btn_my_collect: //我的收藏
                // Favorites require a token; without one the login dialog is shown and the click
                // stops there.
                if (TextUtils.isEmpty(UserPrefs.getAccessToken())) {
                    if (loginDialog == null) {
                        // showLoginDialog assigns loginDialog, so show() below runs on the new
                        // instance.
                        showLoginDialog();
                    }
                    loginDialog.show(getFragmentManager(), "login");
                    return;
                }
                WebViewActivity.startWithUrl(getActivity(), ApiConfig.FAVORITES_URL);
                break;
            case R.id.btn_my_comment: //我的评论
                if (TextUtils.isEmpty(UserPrefs.getAccessToken())) {
                    if (loginDialog == null) {
                        showLoginDialog();
                    }
                    loginDialog.show(getFragmentManager(), "login");
                    return;
                }
                WebViewActivity.startWithUrl(getActivity(), ApiConfig.MY_COMMENT_URL);
                break;
            case R.id.btn_recommend:
                if (shareDialog == null) {
                    shareDialog = new ShareAppDialog();
                }
                shareDialog.show(getFragmentManager(), "share_app");
                break;
            case R.id.btn_mark:
                try {
                    // Opens the app's store page. If no activity can handle it, the catch opens a
                    // web download page and shows a toast instead.
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
                    startActivity(intent);
                } catch (Exception e) {
                    WebViewActivity.startWithUrl(getActivity(), "http://a.app.qq.com/o/simple.jsp?pkgname=im.weshine.funny");
                    ToastUtils.showToast("未安装应用市场");
                }
                break;
            case R.id.btn_setting: //设置
                SettingActivity.start(getActivity());
                break;
            case R.id.btn_change_me: //编辑个人信息
                UserInfoActivity.start(getActivity());
                break;
            case R.id.image_head: //头像: pick an image (110), then crop (120) and upload
                intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 110);
                break;
            case R.id.btn_follow: //关注
                WebViewActivity.startWithUrl(getActivity(), ApiConfig.FOLLOW_LIST_URL + UserPrefs.getUserId());
                break;
            case R.id.btn_fans: //粉丝
                WebViewActivity.startWithUrl(getActivity(), ApiConfig.FANS_LIST_URL + UserPrefs.getUserId());
                break;
            default:
                break;
        }
    }

    private void initLoginManager() {
        // A LoginManager needs a BaseActivity host; any other host leaves loginManager null.
        if (getActivity() instanceof BaseActivity) {
            loginManager = new LoginManager(((BaseActivity) getActivity()), new LoginManager.LoginCallback() {
                @Override
                public void onLoginSuccess() {
                    // Login callbacks are posted to the main thread before they touch views.
                    ThreadUtils.postToMain(new BackgroundTask() {
                        @Override
                        protected void doWork() {
                            qqLoginButton.setEnabled(true);
                            wechatLoginButton.setEnabled(true);
                            qqLoginListener = null;
                            // When the profile panel already exists, the request is reused with a
                            // freshly signed URL. Otherwise initLoginPart builds the panel and
                            // runs the first fetch.
                            if (loginPart != null && loginInfoRequest != null) {
                                SignedUrl signedUrl = new SignedUrl(ApiConfig.USER_INFO_URL);
                                signedUrl.addParam("token", UserPrefs.getAccessToken());
                                signedUrl.addParam("uid", UserPrefs.getUserId());
                                loginInfoRequest.setUrl(signedUrl.buildSignedUrl())
                                        .execute();
                            } else {
                                initLoginPart();
                            }
                            switchPart(loginPart);
                        }
                    });
                }

                @Override
                public void onLoginFailed() {
                    // On failure only the two login buttons are re-enabled; the login-options
                    // panel stays in place.
                    ThreadUtils.postToMain(new BackgroundTask() {
                        @Override
                        protected void doWork() {
                            qqLoginButton.setEnabled(true);
                            wechatLoginButton.setEnabled(true);
                        }
                    });
                }
            });
        }
    }

    private void switchPart(final View v) {
        // Detaches the previous panel first, so the container never holds both panels at once.
        if (currentPart != null) {
            rootContainer.removeView(currentPart);
        }
        currentPart = v;
        // Inserted at index 0 so the panel comes before any children already in rootContainer.
        rootContainer.addView(currentPart, 0);
    }

    private void showLoginDialog() {
        loginDialog = new LoginDialog();
        // The dialog is given this fragment through setParentFragment; onActivityResult later asks
        // it for its QQ listener.
        loginDialog.setParentFragment(this);
        loginDialog.setListener(new LoginDialog.LoginListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onLoginSuccess() {
                // Follows the same refresh-then-switch steps as the LoginManager success callback,
                // after first hiding the host activity's dialog.
                ThreadUtils.postToMain(new BackgroundTask() {
                    @Override
                    protected void doWork() {
                        ((BaseActivity) getActivity()).hideDialog();
                        if (loginPart != null && loginInfoRequest != null) {
                            SignedUrl signedUrl = new SignedUrl(ApiConfig.USER_INFO_URL);
                            signedUrl.addParam("token", UserPrefs.getAccessToken());
                            signedUrl.addParam("uid", UserPrefs.getUserId());
                            loginInfoRequest.setUrl(signedUrl.buildSignedUrl())
                                    .execute();
                        } else {
                            initLoginPart();
                        }
                        switchPart(loginPart);
                    }
                });
            }

            // A failed login only hides the host's dialog; the current panel is left unchanged.
            @Override
            public void onLoginFailure() {
                ((BaseActivity) getActivity()).hideDialog();
            }
        });
    }
}
