/*
 * Shows the current avatar and lets the user replace it with a camera photo or an album pick, each
 * passed through the system crop screen and then uploaded. The steps chain through
 * onActivityResult by request code: 5555 is the camera capture and 6666 the album pick, both lead
 * to cropImage, and its 4444 result is decoded, shown and uploaded. A bottom panel, inflated from
 * a ViewStub on first use, offers the choices, and isAnimating blocks show and hide animations
 * from overlapping. The result stays RESULT_CANCELED unless an upload succeeds, which sets
 * RESULT_OK with the new avatar value.
 */
package im.weshine.funny.ui.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import im.weshine.funny.R;
import im.weshine.funny.bean.AvatarUp;
import im.weshine.funny.bean.BaseBean;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.cache.CacheManager;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.net.HttpRequest;
import im.weshine.funny.net.SignedUrl;
import im.weshine.funny.ui.activity.BaseActivity;
import im.weshine.funny.ui.custom.frescozoom.zoomable.ZoomableDraweeView;
import im.weshine.funny.util.CachePaths;
import im.weshine.funny.util.DeviceUtil;
import im.weshine.funny.util.FileUtils;
import im.weshine.funny.util.ImageUtils;
import im.weshine.funny.util.ScreenUtils;
import im.weshine.funny.util.ThreadUtils;
import im.weshine.funny.util.ToastUtils;

import java.io.File;
import java.lang.reflect.Type;

public class AvatarActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private ImageView moreButton;
    private ZoomableDraweeView avatarView;
    private ViewStub panelStub;
    private RelativeLayout panelRoot;
    private LinearLayout panelContainer;
    private TextView cameraButton;
    private TextView albumButton;
    private TextView cancelButton;
    /**
     * Both panel animations are loaded on first use and reused afterwards.
     */
    private Animation slideOutAnimation;
    private Animation slideInAnimation;
    private String avatarUrl;
    /**
     * Camera output file "headSRC" in the head cache directory; it is recreated at that path if
     * null, so onActivityResult can find the capture.
     */
    private File tempImageFile;
    /**
     * True while a panel animation runs, and showPanel and hidePanel return at once while it is
     * set.
     */
    private boolean isAnimating;

    /**
     * The caller gets this activity's result under requestCode; an empty or missing url shows the
     * default avatar.
     */
    public static void start(Activity activity, int requestCode, String avatarUrl) {
        Intent intent = new Intent(activity, AvatarActivity.class);
        intent.putExtra("url", avatarUrl);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar);
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        backButton = findViewById(R.id.btn_back);
        moreButton = findViewById(R.id.btn_more);
        avatarView = findViewById(R.id.image_avatar);
        panelStub = findViewById(R.id.view_stub);
    }

    private void initData() {
        setStatusBarColor(android.R.color.white);
        // Default result, replaced only by a successful upload, so leaving at any earlier point
        // reports a cancel.
        setResult(RESULT_CANCELED);
        avatarUrl = getIntent().getStringExtra("url");
        if (!TextUtils.isEmpty(avatarUrl)) {
            ImageUtils.setImageUriString(avatarView, avatarUrl);
        } else {
            avatarView.setImageResource(R.drawable.default_avatar);
        }

    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_more:
                showPanel();
                break;
            // root_container is the inflated panel's background, so tapping outside the buttons
            // slides the panel out just like cancel.
            case R.id.root_container:
            case R.id.btn_cancel:
                hidePanel();
                break;
            case R.id.btn_camera:
                // Network type 0 stops here with a toast, before any file or picker is touched.
                if (DeviceUtil.getNetworkType() == 0) {
                    ToastUtils.showToastRes(R.string.no_network);
                    return;
                }
                if (tempImageFile == null)
                    tempImageFile = new File(CachePaths.headCacheDir, "headSRC");
                // The old capture is deleted so the existence check for 5555 can only find a new
                // photo.
                if (tempImageFile.exists())
                    tempImageFile.delete();
                // clear the cache folder once it grows past 9 MB
                ThreadUtils.startDaemon(new Thread() {
                    @Override
                    public void run() {
                        // The limit is 9 * 1024 * 1024 = 9,437,184 bytes, and past it the whole
                        // parent directory is deleted. This runs on its own daemon thread so the
                        // click is not blocked, and failures are only printed.
                        long dirSize = 0;
                        try {
                            dirSize = CacheManager.getDirSize(tempImageFile.getParentFile());
                            if (dirSize > 9 * 1024 * 1024) {
                                CacheManager.deleteDir(tempImageFile.getParentFile());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Recreates the parent directory, since the cleanup thread may remove it.
                FileUtils.ensureParentDir(tempImageFile.getPath());
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (Build.VERSION.SDK_INT >= 24) {
                    Uri outputFileUri = FileProvider.getUriForFile(AvatarActivity.this,
                            "im.weshine.funny.fileprovider",
                            tempImageFile);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                } else {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempImageFile));
                }
                startActivityForResult(takePictureIntent, 5555);
                hidePanel();

                break;
            case R.id.btn_album:
                if (DeviceUtil.getNetworkType() == 0) {
                    ToastUtils.showToastRes(R.string.no_network);
                    return;
                }
                // The picked image returns under 6666 with its content URI as the result data.
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, 6666);
                hidePanel();
                break;
        }
    }

    private void hidePanel() {
        if (isAnimating)
            return;
        // The slide-out animation sets the flag when it starts, and when it ends it hides the
        // panel root and clears the flag.
        if (slideOutAnimation == null) {
            slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.dialog_out_up);
            slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    panelRoot.setVisibility(View.GONE);
                    isAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        panelContainer.startAnimation(slideOutAnimation);
    }

    private void showPanel() {
        if (isAnimating)
            return;
        // The flag is set here, not in onAnimationStart, so a second tap before the animation
        // begins is ignored.
        isAnimating = true;
        // The first call inflates the stub and binds the panel views and their click handlers;
        // later calls reuse them.
        if (panelRoot == null) {
            panelStub.setLayoutResource(R.layout.part_change_avatar);
            panelStub.inflate();
            panelRoot = findViewById(R.id.root_container);
            panelContainer = findViewById(R.id.anim_container);
            cameraButton = findViewById(R.id.btn_camera);
            albumButton = findViewById(R.id.btn_album);
            cancelButton = findViewById(R.id.btn_cancel);
            cameraButton.setOnClickListener(this);
            albumButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
            panelRoot.setOnClickListener(this);
        }
        panelRoot.setVisibility(View.VISIBLE);
        if (slideInAnimation == null) {
            slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.dialog_in_up);
            slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

        }
        panelContainer.startAnimation(slideInAnimation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("avatar_activity", "===activity result==========request:" + requestCode + ",result:" + resultCode + "CODE:5555");
        // A cancel at any step, whether camera, album or crop, shows a toast and ends the chain.
        if (resultCode == RESULT_CANCELED) {
            ToastUtils.showToastRes(R.string.btn_cancel);
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 5555:
                if (tempImageFile == null)
                    tempImageFile = new File(CachePaths.headCacheDir, "headSRC");
                // Cropping starts only if the camera actually wrote the file.
                if (tempImageFile.exists() && tempImageFile.isFile()) {
                    Log.e("avatar_activity", "===CROP==========request:" + requestCode + ",result:" + resultCode);

                    cropFile(tempImageFile);
                }
                break;
            case 6666: {
                Uri uri = data.getData();
                cropImage(uri);
                break;
            }
            case 4444: {
                // The crop screen writes here because cropImage passes this file as EXTRA_OUTPUT.
                File avatarFile = new File(CachePaths.headCacheDir, "head.png");
                if (avatarFile.isFile() && avatarFile.exists() && avatarView != null) {
                    // The new image is shown from the local file before the upload starts, whether
                    // or not the upload then succeeds.
                    avatarView.setImageBitmap(BitmapFactory.decodeFile(avatarFile.getAbsolutePath()));
                    uploadAvatar(avatarFile);
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Signs the upload URL with auth params and POSTs the file path as the multipart field "file".
     * A progress dialog stays up for the request and is hidden on failure or success. On success
     * the avatar is stored in UserPrefs and returned with RESULT_OK as the "avatar" extra, which
     * the caller receives once this activity finishes.
     */
    private void uploadAvatar(File file) {
        SignedUrl signedUrl = new SignedUrl(ApiConfig.UPLOAD_AVATAR_URL);
        signedUrl.addAuthParams();
        Type type = new TypeToken<BaseBean<AvatarUp>>() {
        }.getType();
        final HttpRequest request = new HttpRequest();
        setDialogAllowed(false);
        showDialog();
        request.setUrl(signedUrl.buildSignedUrl()).setResponseType(type).setMethod("POST").addParam("file", file.getAbsolutePath()).setFormType("multipart/form-data").setCallback(new HttpRequest.Callback<AvatarUp>() {
            @Override
            public void onFailure(Exception e) {
                ToastUtils.showToast(e.getMessage());
                hideDialog();
            }

            @Override
            public void onSuccess(AvatarUp newAvatar) {
                hideDialog();
                UserPrefs.setHeaderAvatar(newAvatar.avatar);
                Intent data = new Intent();
                data.putExtra("avatar", newAvatar.avatar);
                setResult(RESULT_OK, data);
                ToastUtils.showToast("头像上传成功");
            }
        }).execute();
    }

    /**
     * Asks the system crop action for a square image with a 1:1 aspect and an output width and
     * height of 100 dp each, converted to pixels by ScreenUtils, written as JPEG to head.png. The
     * old head.png is deleted first, so the 4444 branch only finds fresh output.
     */
    public void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*")
                .putExtra("crop", "true")
                .putExtra("scale", "true")
                .putExtra("scaleUpIfNeeded", true)
                .putExtra("aspectX", 1)
                .putExtra("aspectY", 1)
                .putExtra("outputX", ScreenUtils.dpToPx(100.0F))
                .putExtra("outputY", ScreenUtils.dpToPx(100.0F));
        File file = new File(CachePaths.headCacheDir, "head.png");
        // Creates the head cache directory when it is missing, since the crop screen cannot write
        // into a directory that does not exist.
        if (file.getParentFile() == null || !file.getParentFile().exists()) {
            FileUtils.ensureParentDir(file.getAbsolutePath());
        }
        if (file.exists())
            file.delete();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file))
                .putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, 4444);
    }

    /**
     * Builds the URI for the camera capture the same way the capture intent did: a FileProvider
     * URI from API 24, otherwise a file URI.
     */
    public void cropFile(File file) {
        Uri uri = Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(AvatarActivity.this, "im.weshine.funny.fileprovider", tempImageFile) : Uri.fromFile(tempImageFile);
        cropImage(uri);
    }


}
