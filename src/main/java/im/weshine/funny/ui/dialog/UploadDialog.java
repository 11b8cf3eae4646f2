/*
 * Uploads a list of gallery items one at a time while showing an n/total progress dialog, and
 * builds a JSON array string describing each uploaded file. setGalleryList starts the first
 * upload, or defers it until onCreateView when the views do not exist yet. Each uploadItem call
 * starts one file upload wired to the dialog's handler and appends that file's JSON object; the
 * handler moves to the next item when a completion message arrives, closes the array after the
 * last one and passes it to UploadListener.onComplete. An error message, a cancel click, dismissal
 * or view destruction cancels outstanding uploads and drops queued handler messages.
 */
package im.weshine.funny.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.weshine.funny.R;
import im.weshine.funny.bean.CustomGalleryBean;
import im.weshine.funny.net.Uploader;
import im.weshine.funny.share.gif.GifDecoder;
import im.weshine.funny.util.DeviceUtil;
import im.weshine.funny.util.FileUtils;
import im.weshine.funny.util.StringUtils;
import im.weshine.funny.util.ThreadUtils;
import im.weshine.funny.util.ToastUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class UploadDialog extends BaseDialogFragment implements View.OnClickListener {
    private TextView progressText;
    private ProgressBar progressBar;
    private ImageView cancelButton;
    private ArrayList<CustomGalleryBean> galleryList;
    private UploadListener listener;
    /**
     * Accumulates the JSON array text across all items of one list; only setGalleryList creates a
     * fresh one.
     */
    private StringBuilder resultBuilder;
    private Uploader uploader;
    private int totalCount;
    /**
     * Counts files not yet reported done; totalCount - remainingCount is the index of the item
     * currently uploading.
     */
    private int remainingCount;
    /**
     * Set when setGalleryList ran before the views existed, so that onCreateView starts the first
     * upload.
     */
    private boolean pendingStart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mask test is true only when the host window has FLAG_FULLSCREEN set, so the dialog
        // uses a fullscreen style to match it.
        if ((getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN){
            setStyle(STYLE_NORMAL, R.style.TranslucentNoTitleBarNoAnimFullscreen);
        }else {
            setStyle(STYLE_NORMAL, R.style.InputTranslucentNoTitleBar);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Gives this dialog's window the enter and exit animations of the dialogAnim style.
        attributes.windowAnimations = R.style.dialogAnim;
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_upload, container);
        progressText = root.findViewById(R.id.text_progress);
        progressBar = root.findViewById(R.id.progress_bar);
        cancelButton = root.findViewById(R.id.btn_cancel);

        // onClick has no case for these two containers, so taps on them are consumed and do
        // nothing; only the cancel button closes the dialog.
        root.findViewById(R.id.anim_container).setOnClickListener(this);
        root.findViewById(R.id.dialog_root_container).setOnClickListener(this);

        // galleryList is checked as well because it is set to null once a batch finishes or fails.
        if (pendingStart && galleryList != null) {
            pendingStart = false;
            CustomGalleryBean bean = galleryList.get(0);
            uploadItem(uploader, handler, bean);
        }
        cancelButton.setOnClickListener(this);
        return root;
    }

    public void setGalleryList(ArrayList<CustomGalleryBean> galleryList) {
        this.galleryList = galleryList;
        // A null or empty list starts nothing. For a list of 3, totalCount and remainingCount both
        // become 3 and the builder starts as "[".
        if (this.galleryList != null && this.galleryList.size() > 0) {
            uploader = new Uploader();
            remainingCount = totalCount = this.galleryList.size();
            resultBuilder = new StringBuilder();
            resultBuilder.append("[");
            // progressText is assigned in onCreateView, so it serves as the test for whether the
            // views exist yet.
            if (progressText != null) {
                CustomGalleryBean bean = this.galleryList.get(0);
                uploadItem(uploader, handler, bean);
            } else {
                pendingStart = true;
            }
        }
    }

    private void uploadItem(Uploader uploader, Handler handler, CustomGalleryBean bean) {
        if (bean.name != null) {
            String key;
            String type;
            // mediaId 2 goes under the video/ prefix and every other value under image/.
            if (bean.mediaId == 2) {
                type = "video/";
            } else {
                type = "image/";
            }
            String ext = getFileExtension(bean.name);
            // The object key joins the prefix, an md5 of the current time, device uuid and file
            // path, and the file's extension, e.g. image/<md5>.gif; a null extension adds nothing.
            // The same md5 also names the thumbnail key.
            String md5 = DeviceUtil.md5(System.currentTimeMillis() + DeviceUtil.getUuid() + bean.name);
            key = type + md5 + (ext != null ? ext : "");
            // Only this upload receives the handler, so only the main file's progress, completion
            // and error messages drive the dialog; the thumbnail uploads below pass null.
            uploader.uploadFile(bean.name, key, handler);

            // Shows the 1-based position: with totalCount 3 and remainingCount 3 it reads 1/3.
            progressText.setText("稍等, 正在拼命上传中" + (totalCount - remainingCount + 1) + "/" + totalCount);
            resultBuilder.append("{");
            if (!StringUtils.isNullOrEmpty(bean.name)) {
                resultBuilder.append("\"path\":\"").append(key).append("\",");
            }
            // For media types 0 and 1, decodes the bitmap to fill missing dimensions.
            if ((bean.mediaId == 0 || bean.mediaId == 1)
                    && (bean.width == 0 || bean.height == 0)) {
                // The bitmap is decoded only to read its size and is recycled right after.
                Bitmap bitmap = BitmapFactory.decodeFile(bean.name);
                if (bitmap != null) {
                    bean.height = bitmap.getHeight();
                    bean.width = bitmap.getWidth();
                    bitmap.recycle();
                }
            }
            resultBuilder.append("\"file_size\":\"").append(bean.fileSize).append("\",");
            resultBuilder.append("\"width\":\"").append(bean.width).append("\",");
            resultBuilder.append("\"height\":\"").append(bean.height).append("\",");
            // Without an extension the type field falls back to png; otherwise the dot is
            // stripped, so .gif becomes gif.
            String ext_no_dot = ext != null ? ext.replace(".", "") : "png";
            resultBuilder.append("\"type\":\"").append(ext_no_dot).append("\",");


            // file_md5 is left out when the file hash comes back null or empty.
            String md5Str = FileUtils.fileMd5(bean.name);
            if (!StringUtils.isNullOrEmpty(md5Str)) {
                resultBuilder.append("\"file_md5\":\"").append(md5Str).append("\",");
            }
            switch (bean.mediaId) {
                case 0:
                    // 不处理
                    break;
                case 1:
                    // 上传第一帧及封面
                    GifDecoder gifDecoder = new GifDecoder();
                    InputStream is = null;
                    try {
                        is = new FileInputStream(bean.name);
                        gifDecoder.read(is);


                        Bitmap bitmap = gifDecoder.getFrame();
                        if (bitmap != null) {
                            uploader.uploadBitmap(bitmap, "thumbnail/" + md5 + ".png", null);
                            resultBuilder.append("\"thumbnail\":\"").append("thumbnail/" + md5 + ".png").append("\",");

                            resultBuilder.append("\"frames\":\"").append(gifDecoder.getFrameCount()).append("\",");
                        } else if (!StringUtils.isNullOrEmpty(bean.thumbPath)) {
                            uploader.uploadFile(bean.thumbPath, "thumbnail/" + md5 + getFileExtension(bean.thumbPath), null);
                            resultBuilder.append("\"thumbnail\":\"").append("thumbnail/" + md5 + getFileExtension(bean.thumbPath)).append("\",");
                            resultBuilder.append("\"frames\":\"").append(gifDecoder.getFrameCount()).append("\",");
                        }

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case 2:
                    // 上传第一帧及封面
                    resultBuilder.append("\"duration\":\"").append(bean.duration/1000).append("\",");
                    // Frame extraction runs on a daemon thread, so the JSON entry names the
                    // thumbnail key right away without waiting for that upload or knowing whether
                    // it worked.
                    ThreadUtils.startDaemon(new Thread() {
                        @Override
                        public void run() {
                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                            try {
                                mmr.setDataSource(bean.name);
                                Bitmap bitmap = mmr.getFrameAtTime();
                                uploader.uploadBitmap(bitmap, "thumbnail/" + md5 + ".png", null);
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            } finally {
                                try { mmr.release(); } catch (IOException e) { e.printStackTrace(); }
                            }
                        }
                    });
                    resultBuilder.append("\"thumbnail\":\"").append("thumbnail/" + md5 + ".png").append("\",");

                            break;
                default:
                    break;
            }
            // Removes the comma after the object's last field before closing it with "},";
            // file_size, width, height and type are always written, so a comma is always there.
            // The comma after the last object is removed by the handler once every file is done.
            resultBuilder.deleteCharAt(resultBuilder.lastIndexOf(","));
            resultBuilder.append("},");
        }
    }

    /**
     * Built with the no-argument constructor, it delivers messages on the looper of the thread
     * that creates the dialog, where the view updates below run.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
                // With 3 files, the first 110 leaves remainingCount 2, shows 2/3 and uploads index
                // 1; the third leaves 0, turns "[{...},{...},{...}," into "[{...},{...},{...}]"
                // and reports it.
                case 110:
                    // 上传完一个文件
                    remainingCount--;

                    if (remainingCount <= 0) {
                        // 剩余文件个数是 0, 全部都上传完毕, 回调, 关闭
                        if (resultBuilder != null && resultBuilder.length() > 0) {
                            resultBuilder.deleteCharAt(resultBuilder.lastIndexOf(","));
                            resultBuilder.append("]");
                        }
                        if (listener != null) {
                            listener.onComplete(resultBuilder == null ? null : resultBuilder.toString());
                        }
                        // Clearing galleryList keeps onCreateView from restarting a batch if the
                        // view is rebuilt.
                        galleryList = null;
                        dismiss();
                    } else {
                        // 剩余文件需要继续上传
                        progressText.setText("稍等, 正在拼命上传中" + (totalCount - remainingCount + 1) + "/" + totalCount);
                        CustomGalleryBean bean = galleryList.get((totalCount - remainingCount));
                        uploadItem(uploader, handler, bean);
                    }
                    break;
                case 120: // 上传进度
                    if (bundle != null) {
                        int progress = bundle.getInt("progress");
                        progressBar.setProgress(progress);
                    }
                    break;
                case -1:
                    // 其中一个文件上传出错
                    remainingCount--;
                    if (bundle != null) {
                        ToastUtils.showToast("文件上传出错:" + bundle.getString("error_msg"));
                    } else {
                        ToastUtils.showToast("文件上传出错");
                    }

                    cancelUploads();
                    galleryList = null;
                    if (listener != null) {
                        listener.onError();
                    }
                    dismiss();
                    break;
            }
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
            case R.id.btn_dialog_cancel:
                ToastUtils.showToast("取消");
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
                break;
        }
    }

    public interface UploadListener {
        /**
         * 上传出错回调
         */
        public void onError();

        /**
         * 上传结束回调
         *
         * @param result 上传结果
         */
        public void onComplete(String result);

        /**
         * 上传取消回调
         */
        public void onCancel();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, including the dismiss calls from the handler and from onClick.
        cancelUploads();
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        cancelUploads();
        super.onDestroyView();
    }

    /**
     * 取消上传
     */
    private void cancelUploads() {
        if (uploader != null) {
            uploader.cancelAll();
        }
        if (handler != null) {
            // Dropping queued messages stops an already posted completion or error from starting
            // the next item or calling the listener after cancellation.
            handler.removeMessages(120);
            handler.removeMessages(110);
            handler.removeMessages(-1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }


    /**
     * Returns the text from the last dot onward, or null when there is no dot. A suffix that is
     * not one character followed by word characters is cut at the first !, ? or |: "a.jpg?w=100"
     * gives ".jpg?w=100", which fails the pattern and becomes ".jpg", while "a.png" stays ".png".
     */
    private String getFileExtension(String name) {
        String ext = null;
        if (name != null && name.contains(".")) {
            ext = name.substring(name.lastIndexOf('.'));
            if (!ext.matches("^.{1}\\w+$")) {
                if (ext.contains("!")) {
                    ext = ext.substring(0, ext.indexOf('!'));
                }
                if (ext.contains("?")) {
                    ext = ext.substring(0, ext.indexOf('?'));
                }
                if (ext.contains("|")) {
                    ext = ext.substring(0, ext.indexOf('|'));
                }
            }
        }
        return ext;
    }
}
