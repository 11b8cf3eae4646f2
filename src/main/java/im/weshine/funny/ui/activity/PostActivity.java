/*
 * Lets the user write text, pick images or videos through a storage-permission-gated gallery,
 * upload them with an UploadDialog, and then post the text and uploaded result to the post API.
 * Picked media lives in a three-column MediaPickerAdapter, and gallery results replace its items.
 * Submitting first checks the media and network, then shows the upload dialog; its completion
 * calls submit, which sends a signed POST request. On success the server response is returned to
 * the caller with RESULT_OK and the activity finishes; otherwise the result stays RESULT_CANCELED.
 */
package im.weshine.funny.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import im.weshine.funny.GifApplication;
import im.weshine.funny.R;
import im.weshine.funny.bean.CustomGalleryBean;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.net.HttpRequest;
import im.weshine.funny.net.SignedUrl;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.util.CachePaths;
import im.weshine.funny.util.DeviceUtil;
import im.weshine.funny.util.StringUtils;
import im.weshine.funny.util.ToastUtils;
import im.weshine.funny.ui.adapter.MediaPickerAdapter;
import im.weshine.funny.ui.activity.multifileselector.CustomGalleryActivity;
import im.weshine.funny.ui.custom.listView.RecyclerViewInScroll;
import im.weshine.funny.ui.dialog.UploadDialog;

import java.util.ArrayList;
import java.util.Properties;

import permissions.dispatcher.PermissionRequest;

public class PostActivity extends BaseActivity implements View.OnClickListener {

    private EditText contentEdit;
    private RecyclerViewInScroll recyclerView;
    private TextView submitButton;
    private MediaPickerAdapter adapter;
    /**
     * Time of the last accepted click; it starts at zero, so the first click always passes.
     */
    private long lastClickTime;
    private View backButton;

    public static void start(Context context) {
        Intent intent = new Intent(context, PostActivity.class);
        // Only an Activity can receive a result, so other contexts start the screen without one.
        if (context instanceof Activity) {
            ((Activity)context).startActivityForResult(intent, 1120);
        } else {
            context.startActivity(intent);
        }
    }

    public static void startForResult(Fragment fragment, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), PostActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        // The default result, so leaving without a successful post reports cancellation; onSuccess
        // overwrites it.
        setResult(RESULT_CANCELED);
        initViews();
        initRecycler();
        initListeners();
    }

    private void initViews() {
        contentEdit = findViewById(R.id.edit_content);
        recyclerView = findViewById(R.id.recycle_view);
        submitButton = findViewById(R.id.btn_submit);
        backButton = findViewById(R.id.btn_back);
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd("post");
        StatService.trackEndPage(GifApplication.getContext(), "发帖页面");
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onPageStart("post");
        StatService.trackBeginPage(GifApplication.getContext(), "发帖页面");
        super.onResume();
    }

    private void initRecycler() {
        adapter = new MediaPickerAdapter(this);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void initListeners() {
        submitButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        adapter.setListener(new MediaPickerAdapter.ImageActionListener() {
            @Override
            public void onImageClick(int position) {

            }

            // Removing an item goes through the storage permission request rather than changing
            // the list directly.
            @Override
            public void onImageRemove(int position) {
                ReadStoragePermissions.requestPermission(PostActivity.this);
            }
        });

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void submit(String result) {
        SignedUrl signedUrl = new SignedUrl(ApiConfig.postUrl);
        signedUrl.addAuthParams();

        HttpRequest<String> request = new HttpRequest<String>()
                .setResponseType(null)
                .setUrl(signedUrl.buildSignedUrl())
                .setMethod("POST")
                .setCallback(new HttpRequest.Callback<String>() {
                    @Override
                    public void onFailure(Exception e) {
                        ToastUtils.showToast(e.getMessage());
                    }

                    @Override
                    public void onSuccess(String data) {
                        // A non-negative value gives whole days elapsed since it, plus one. For
                        // example, a gap of 90000 seconds is 1 day, so dayNum is 2. A negative
                        // value is passed through unchanged.
                        long expires = UserPrefs.getExpiresInOrMinusOne();
                        int dayNum = 0;
                        if (expires >= 0) {
                            long now = System.currentTimeMillis() / 1000L;
                            dayNum = (int) ((now - expires) / 60L / 60 / 24) + 1;
                        } else {
                            dayNum = (int) expires;
                        }

                        Properties properties = new Properties();
                        properties.setProperty("uid", UserPrefs.getUserId());
                        properties.setProperty("SignUpDay", "" + dayNum);
                        StatService.trackCustomKVEvent(GifApplication.getContext(), "发帖成功", properties);

                        ToastUtils.showToast("发送成功啦～");
                        Intent intent = new Intent();
                        // The raw server response goes back to the caller under "server_result".
                        intent.putExtra("server_result", data);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });

        // Text is sent only when it has something besides whitespace; it is sent untrimmed.
        if (contentEdit.getText() != null) {
            String content = contentEdit.getText().toString();
            if (!StringUtils.isNullOrEmpty(content.trim())) {
                request.addParam("content", content);
            }
        }
        // The upload result goes in as "imgs" only when it is non-empty.
        if (result != null && !StringUtils.isNullOrEmpty(result)) {
            request.addParam("imgs", result);
        }
        request.execute();
    }

    @Override
    public void onClick(View v) {
        // Clicks within 1000 ms of the last accepted one are ignored. For example, after an
        // accepted click at 5000, a click at 5800 is dropped and one at 6100 passes.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime <= 1000) {
            return;
        }
        lastClickTime = currentTime;
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_submit:
                ArrayList<CustomGalleryBean> list = adapter.getItems();
                // Posting needs at least one media item; the toast differs depending on whether
                // text was entered.
                if (list == null || list.size() <= 0) {
                    Editable content = contentEdit.getText();
                    if (content == null || StringUtils.isNullOrEmpty(content.toString().trim())) {
                        ToastUtils.showToast("请导入图片或视频呦~");
                    } else {
                        ToastUtils.showToast("至少选择一个视频或一张图片哟~");
                    }
                    break;
                }

                // Network type 0 is treated as offline and stops the submit before any upload.
                if (DeviceUtil.getNetworkType() == 0) {
                    ToastUtils.showToast(getString(R.string.no_network));
                    break;
                }

                UploadDialog dialog = new UploadDialog();
                dialog.setListener(new UploadDialog.UploadListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onComplete(String result) {
                        submit(result);
                    }

                    @Override
                    public void onError() {

                    }
                });

                // The list is given to the dialog after show is called; its onComplete result
                // becomes the "imgs" parameter in submit.
                dialog.show(getSupportFragmentManager(), "show_upload_progress");
                dialog.setGalleryList(list);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result shows a toast and skips the super call; other results are handled and
        // then passed to super.
        if (resultCode == Activity.RESULT_CANCELED) {
            ToastUtils.showToast("取消");
        } else {
            switch (requestCode) {
                // The gallery result for the code used in openGallery; its "all" list replaces the
                // adapter's items.
                case 12232: {
                    if (data != null) {
                        ArrayList<CustomGalleryBean> items = data.getParcelableArrayListExtra("all");
                        if (adapter != null) {
                            adapter.setItems(items);
                        }
                    }
                    break;

                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Grant results are passed on to ReadStoragePermissions along with this activity.
        ReadStoragePermissions.handleRequestResult(this, requestCode, grantResults);
    }

    void showStoragePermissionDenied() {
        ToastUtils.showToast("缺少外部存储空间读写权限，无法读取媒体信息");
    }

    void showStoragePermissionTipOnRetry() {
        ToastUtils.showToast("缺少外部存储空间读写权限，无法读取媒体信息");
    }

    void openGallery() {
        // Directories are refreshed and the device UUID is fetched before the gallery opens; the
        // UUID's return value is not used.
        CachePaths.refreshDirs();

        DeviceUtil.getUuid();

        // Passes the current items so the gallery starts from the existing selection; its result
        // returns under code 12232.
        CustomGalleryActivity.startForResult(PostActivity.this, 9, 12232, adapter != null ? adapter.getItems() : null);
    }

    void invokeCallback(PermissionRequest callback) {
        // Continues the pending permission request.
        callback.proceed();
    }
}
