/*
 * Shows the signed-in user's profile and opens a separate editor screen for each field. initData
 * requests the profile with the stored token and uid. On success it saves the profile to
 * UserPrefs, and on failure it builds one from UserPrefs. Either way the field userInfo is set and
 * the views are filled on the main thread. Each row starts its editor with a fixed request code
 * and the current value. onActivityResult patches both userInfo and the matching view from the
 * returned extra, so no new fetch is needed.
 */
package im.weshine.funny.ui.activity.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import im.weshine.funny.R;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.bean.BaseBean;
import im.weshine.funny.bean.UserInfo;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.net.HttpRequest;
import im.weshine.funny.net.SignedUrl;
import im.weshine.funny.share.BackgroundTask;
import im.weshine.funny.ui.activity.BaseActivity;
import im.weshine.funny.util.ImageUtils;
import im.weshine.funny.util.ThreadUtils;

/**
 * 个人信息
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout avatarButton;
    private SimpleDraweeView avatarView;
    private RelativeLayout nicknameButton;
    private TextView nicknameText;
    private RelativeLayout genderButton;
    private TextView genderText;
    private View synopsisButton;
    private TextView introduceText;
    private ImageView backButton;

    /**
     * Last known profile. It is null until the fetch or its fallback sets it, and editors opened
     * before then get no current value (0 for gender).
     */
    private UserInfo userInfo;

    /**
     * Starts the screen without waiting for a result.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        backButton = findViewById(R.id.btn_back);
        avatarButton = findViewById(R.id.btn_change_avatar);
        avatarView = findViewById(R.id.image_head);
        nicknameButton = findViewById(R.id.btn_change_nickname);
        nicknameText = findViewById(R.id.text_nickname);
        genderButton = findViewById(R.id.btn_change_gender);
        genderText = findViewById(R.id.text_gender);
        synopsisButton = findViewById(R.id.btn_change_synopsis);
        introduceText = findViewById(R.id.text_introduce);
    }

    private void initData() {
        setStatusBarColor(android.R.color.white);
        // The request is keyed by the stored access token and user id.
        SignedUrl signedUrl = new SignedUrl(ApiConfig.USER_INFO_URL);
        signedUrl.addParam("token", UserPrefs.getAccessToken());
        signedUrl.addParam("uid", UserPrefs.getUserId());
        // The type token keeps the generic BaseBean<UserInfo> type, which a plain class literal
        // cannot express, so the response can be parsed into UserInfo.
        Type type = new TypeToken<BaseBean<UserInfo>>() {}.getType();
        new HttpRequest<UserInfo>()
                .setUrl(signedUrl.buildSignedUrl())
                .setResponseType(type)
                .setCallback(new HttpRequest.Callback<UserInfo>() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        // A null result stores nothing and leaves the views as inflated.
                        if (userInfo != null) {
                            UserPrefs.saveUserInfo(userInfo);
                            UserInfoActivity.this.userInfo = userInfo;
                            // The view updates are posted to the main thread because they touch
                            // views.
                            ThreadUtils.postToMain(new BackgroundTask() {
                                @Override
                                protected void doWork() {
                                    if (!TextUtils.isEmpty(UserInfoActivity.this.userInfo.avatar)) {
                                        ImageUtils.setImageUriString(avatarView, UserInfoActivity.this.userInfo.avatar);
                                    } else {
                                        avatarView.setImageResource(R.drawable.default_avatar);
                                    }
                                    nicknameText.setText(UserInfoActivity.this.userInfo.nickname);
                                    updateGenderText(UserInfoActivity.this.userInfo.gender);
                                    introduceText.setText(UserInfoActivity.this.userInfo.introduction);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // fall back to the locally stored profile
                        if (UserInfoActivity.this.userInfo == null) {
                            UserInfoActivity.this.userInfo = new UserInfo();
                            userInfo.avatar = UserPrefs.getHeaderAvatar();
                            userInfo.nickname = UserPrefs.getNickname();
                            userInfo.gender = UserPrefs.getGender();
                            userInfo.introduction = UserPrefs.getIntroduce();
                        }
                        ThreadUtils.postToMain(new BackgroundTask() {
                            @Override
                            protected void doWork() {
                                if (!TextUtils.isEmpty(UserInfoActivity.this.userInfo.avatar)) {
                                    ImageUtils.setImageUriString(avatarView, UserInfoActivity.this.userInfo.avatar);
                                } else {
                                    avatarView.setImageResource(R.drawable.default_avatar);
                                }
                                nicknameText.setText(UserInfoActivity.this.userInfo.nickname);
                                updateGenderText(UserInfoActivity.this.userInfo.gender);
                                introduceText.setText(UserInfoActivity.this.userInfo.introduction);
                            }
                        });
                    }
                }).execute();

    }

    // 1 = boy, 2 = girl
    private void updateGenderText(int gender) {
        // Any value other than 1 or 2 leaves genderStr null, which clears the label.
        String genderStr = null;
        switch (gender) {
            case 1:
                genderStr = getResources().getString(R.string.boy);
                break;
            case 2:
                genderStr = getResources().getString(R.string.girl);
                break;
        }
        genderText.setText(genderStr);
    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        avatarButton.setOnClickListener(this);
        genderButton.setOnClickListener(this);
        nicknameButton.setOnClickListener(this);
        synopsisButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_change_avatar:
                // Each editor uses its own request code (111 nickname, 222 introduction, 333
                // gender, 444 avatar), and onActivityResult switches on these codes.
                AvatarActivity.start(this, 444, userInfo != null ? userInfo.avatar : null);
                break;
            case R.id.btn_change_nickname:
                NickNameActivity.start(this, 111, userInfo != null ? userInfo.nickname : null);
                break;
            case R.id.btn_change_gender:
                GenderActivity.start(this, 333, userInfo != null ? userInfo.gender : 0);
                break;
            case R.id.btn_change_synopsis:
                IntroductionActivity.start(this, 222, userInfo != null ? userInfo.introduction : null);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel, which includes an editor closed with no change, returns before the switch, so
        // super is not called for it.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case 111:
                if (data != null) {
                    String nickname = data.getStringExtra("name");
                    // A null or blank nickname is ignored and the current one stays.
                    if (nickname != null && !TextUtils.isEmpty(nickname.trim())) {
                        if (this.userInfo != null) {
                            userInfo.nickname = nickname;
                        }
                        nicknameText.setText(nickname);
                    }
                }
                break;
            case 222:
                if (data != null) {
                    // Unlike the nickname, the introduction is applied even when null or empty,
                    // which clears the label.
                    String introduce = data.getStringExtra("introduction");
                    if (this.userInfo != null) {
                        userInfo.introduction = introduce;
                    }
                    introduceText.setText(introduce);
                }
                break;
            case 333:
                if (data != null) {
                    // A missing extra gives 0, and updateGenderText then clears the label.
                    int gender = data.getIntExtra("gender", 0);
                    if (this.userInfo != null) {
                        userInfo.gender = gender;
                    }
                    updateGenderText(gender);
                }
                break;
            case 444:
                if (data != null) {
                    String url = data.getStringExtra("avatar");
                    // A null or blank URL is ignored and the current avatar stays.
                    if (url != null && !TextUtils.isEmpty(url.trim())) {
                        if (this.userInfo != null) {
                            userInfo.avatar = url;
                        }
                        ImageUtils.setImageUriString(avatarView, url);
                    }
                }
                break;
            default:
                // Codes this screen did not start are passed to the base class.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
