/*
 * A bottom input dialog for writing a comment with optional images, posting it to the comment API
 * and reporting the result to a WebView page. setComment must be called before submitting: it
 * supplies the post and reply ids and the JavaScript callback name, and submitComment does nothing
 * without it. The add-media button opens CustomGalleryActivity for the remaining slots, and its
 * result fills mediaAdapter. On OK, images are first uploaded through UploadDialog, whose
 * onComplete passes their ids to submitComment; a text-only comment is posted at once.
 */
package im.weshine.funny.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import im.weshine.funny.R;
import im.weshine.funny.bean.CustomGalleryBean;
import im.weshine.funny.bean.JSMediaComment;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.net.HttpRequest;
import im.weshine.funny.net.SignedUrl;
import im.weshine.funny.ui.activity.multifileselector.CustomGalleryActivity;
import im.weshine.funny.ui.adapter.CustomGalleryAdapter;
import im.weshine.funny.ui.custom.InputRootRelativeLayout;
import im.weshine.funny.share.BackgroundTask;
import im.weshine.funny.util.StringUtils;
import im.weshine.funny.util.ThreadUtils;
import im.weshine.funny.util.ToastUtils;

import java.util.ArrayList;

/**
 * 文字和媒体评论
 */
public class CommentDialog extends BaseDialogFragment implements View.OnClickListener{

    private InputRootRelativeLayout rootLayout;
    private EditText editText;
    private TextView okButton;
    private View animContainer;
    private String savedText;
    private CommentDialogListener listener;
    private View addMediaButton;
    private RecyclerView mediaRecycler;
    private CustomGalleryAdapter mediaAdapter;
    private JSMediaComment comment;
    private WebView page;
    /**
     * Upper limit on attached images. The gallery is asked only for the slots left, so with 3
     * attached it may return 6.
     */
    private int maxImages = 9;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.InputTranslucentNoTitleBar);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout=inflater.inflate(R.layout.dialog_input2,container);
        rootLayout= layout.findViewById(R.id.dialog_root_container);
        editText= layout.findViewById(R.id.edit_content);
        okButton=layout.findViewById(R.id.btn_dialog_ok);
        animContainer = layout.findViewById(R.id.anim_container);
        addMediaButton = layout.findViewById(R.id.btn_add_media);
        mediaRecycler = layout.findViewById(R.id.recycle_view);
        mediaAdapter = new CustomGalleryAdapter(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mediaRecycler.setLayoutManager(layoutManager);
        mediaRecycler.setAdapter(mediaAdapter);
        mediaAdapter.setListener(new CustomGalleryAdapter.ImageActionListener() {
            @Override
            public void onImageClick(int position) {

            }

            @Override
            public void onImageRemove(int position) {
                // Hides the horizontal strip once the adapter is empty, so it takes no space.
                if(mediaAdapter.getItemCount() < 1){
                    mediaRecycler.setVisibility(View.GONE);
                }
            }
        });
        editText.requestFocus();
        addMediaButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        animContainer.setOnClickListener(this);
        rootLayout.setMoveView(animContainer);
        return layout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result only shows a toast.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                // 333 is the request code passed to CustomGalleryActivity in onClick. The result
                // carries the picked items under the "all" extra, and they are appended to the
                // items already shown.
                case 333:
                    if (data != null) {
                        ArrayList<CustomGalleryBean> list
                                = data.getParcelableArrayListExtra("all");
                        if (list != null && list.size() > 0) {
                            mediaRecycler.setVisibility(View.VISIBLE);
                            mediaAdapter.addItems(list);
                        }
                    }
                    break;
            }
            // super.onActivityResult runs only for results that were not cancelled.
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            ToastUtils.showToast("取消");
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_dialog_cancel:
                if(listener!=null){
                    listener.onCancel();
                }
                dismiss();
                break;
            case R.id.btn_dialog_ok:
                Editable content = editText.getText();
                // Empty text blocks any submit, even with images attached. Whitespace-only text
                // with images still takes the upload path; without images it posts nothing.
                if(content != null && !TextUtils.isEmpty(content)) {
                    ArrayList<CustomGalleryBean> galleryList = mediaAdapter.getItems();
                    //先上传所有图片
                    if(galleryList != null && galleryList.size() > 0){
                        UploadDialog uploadDialog = new UploadDialog();
                        uploadDialog.setListener(new UploadDialog.UploadListener() {
                            @Override
                            public void onCancel() {

                            }

                            //上传成功并获取了图片id
                            @Override
                            public void onComplete(String imgIds) {
                                //提交评论
                                submitComment(imgIds);
                            }

                            @Override
                            public void onError() {

                            }
                        });
                        uploadDialog.show(getFragmentManager(),"show_upload_progress");
                        uploadDialog.setGalleryList(galleryList);
                    }else if(content != null && !TextUtils.isEmpty(content.toString().trim())){
                        //没有媒体 直接提交内容
                        submitComment(null);
                    }
                    // onSubmit fires whenever the text is non-empty, before any upload or request
                    // has finished.
                    if(listener!=null){
                        listener.onSubmit();
                    }
                }
                break;
            case R.id.btn_add_media:
                // Requests only the remaining slots: maxImages minus the items already attached.
                CustomGalleryActivity.startForResult(this,maxImages - (mediaAdapter == null ? 0 : mediaAdapter.getItemCount()),333);
                break;
        }
    }

    private void submitComment(String imgIds) {
        //构造提交的URL
        if(comment != null){
            // SignedUrl adds the auth parameters to COMMENT_URL and signs it; post_id, comment_id,
            // content and imgs travel as POST parameters.
            SignedUrl url=new SignedUrl(ApiConfig.COMMENT_URL);
            url.addAuthParams();
            HttpRequest request=new HttpRequest<>()
                    .setUrl(url.buildSignedUrl())
                    .setMethod("POST")
                    .setResponseType(null)
                    .addParam("post_id", comment.postId)
                    .setCallback(new HttpRequest.Callback<Object>() {
                        @Override
                        public void onFailure(Exception e) {
                            ToastUtils.showToast(e.getMessage());
                            // Failure reports code 500 with the exception message. The single
                            // quotes make the page callback receive a JSON string, whereas success
                            // passes the result text unquoted.
                            callPage("'{\"request\":null,\"code\":500,\"message\":\"" + e.getMessage() + "\"}'");
                        }

                        @Override
                        public void onSuccess(Object result) {
                            ToastUtils.showToast("成功");
                            callPage(String.valueOf(result));
                            // Only a successful post closes the dialog; on failure the text stays
                            // in place.
                            CommentDialog.this.dismiss();
                        }
                    });
            // comment_id is added only when the comment is a reply.
            if(!TextUtils.isEmpty(comment.replyToCommentId)){
                request.addParam("comment_id", comment.replyToCommentId);
            }
            if(editText.getText() != null) {
                String content = editText.getText().toString();
                // Whitespace-only text is left out; any other text is sent untrimmed.
                if(!StringUtils.isNullOrEmpty(content.trim())) {
                    request.addParam("content", content);
                }
            }
            // imgIds is null on the text-only path, so imgs is omitted.
            if(imgIds != null && !StringUtils.isNullOrEmpty(imgIds)){
                request.addParam("imgs",imgIds);
            }
            request.execute();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // editText is null before onCreateView has run, and then nothing is restored.
        if(editText!=null){
            // Restores the text kept in onPause(), placing the cursor at its end.
            editText.setText(savedText);
            if(!TextUtils.isEmpty(savedText)){
                int length=savedText.length();
                editText.setSelection(length);
            }
        }
    }

    @Override
    public void onPause() {
        // onResume always calls setText(savedText), so saving the draft here keeps the text when
        // the dialog resumes after the gallery returns.
        Editable text = editText.getText();
        if(text!=null){
            savedText=text.toString();
        }
        super.onPause();
    }



    /**
     * The page's comment (post and reply ids, callback name) and the web view to call back.
     */
    public void setComment(JSMediaComment comment, WebView page) {
        this.comment = comment;
        this.page = page;
    }

    private void callPage(final String args) {
        // Runs on the main thread, as WebView calls require, whatever thread the HTTP callback
        // used.
        ThreadUtils.postToMain(new BackgroundTask() {
            @Override
            protected void doWork() {
                if (page != null) {
                    // Builds javascript:callback(args), so args must already be a valid JavaScript
                    // expression.
                    page.loadUrl("javascript:" + comment.callback + "(" + args + ")");
                }
            }
        });
    }

    public interface CommentDialogListener {
        void onCancel();

        /**
         * Called when submitting begins, not when the server answers.
         */
        void onSubmit();
    }
}
