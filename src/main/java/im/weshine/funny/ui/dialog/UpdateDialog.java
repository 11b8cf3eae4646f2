/*
 * Shows a two-button confirmation dialog whose title and body text can be set before or after its
 * view exists, and reports the user's choice through a ClickCallback. The setters store the text
 * and, once the views are inflated, update them on the main thread; onCreateView applies any text
 * stored earlier. Confirm, cancel and taps on the outer area all notify the callback and then
 * dismiss the dialog.
 */
package im.weshine.funny.ui.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.weshine.funny.R;
import im.weshine.funny.share.BackgroundTask;
import im.weshine.funny.util.ThreadUtils;

public class UpdateDialog extends BaseDialogFragment implements
        View.OnClickListener {

    private RelativeLayout rootContainer;
    private LinearLayout animContainer;
    private TextView cancelButton;
    private TextView titleView;
    private TextView contentView;
    private TextView okButton;
    private ClickCallback callback;

    private CharSequence content;
    private CharSequence title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mask test is true only when the host activity's window has FLAG_FULLSCREEN set, so
        // the dialog picks a fullscreen style to match a fullscreen host.
        if ((getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN){
            setStyle(STYLE_NORMAL, R.style.TranslucentNoTitleBarNoAnimFullscreen);
        }else {
            setStyle(STYLE_NORMAL, R.style.InputTranslucentNoTitleBar);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_update, container);

        rootContainer = rootView.findViewById(R.id.root_container);
        animContainer = rootView.findViewById(R.id.anim_container);
        cancelButton = rootView.findViewById(R.id.btn_dialog_cancel);
        titleView = rootView.findViewById(R.id.text_title);
        contentView = rootView.findViewById(R.id.text_content);
        okButton = rootView.findViewById(R.id.btn_dialog_ok);

        // Text set before the view existed is applied here; a null or empty value leaves the
        // layout's default text in place.
        if (!TextUtils.isEmpty(content)) {
            contentView.setText(content);
        }

        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        okButton.setOnClickListener(this);
        // anim_container has a listener but no case in onClick, so taps on the dialog body are
        // consumed there and only taps on the surrounding root_container count as cancel.
        animContainer.setOnClickListener(this);
        rootContainer.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dialog_ok:
                if (callback != null) {
                    callback.onConfirm();
                }
                dismiss();
                break;

            // A tap outside the dialog body is treated exactly like the cancel button.
            case R.id.root_container:
            case R.id.btn_dialog_cancel:
                if (callback != null) {
                    callback.onCancel();
                }
                dismiss();
                break;

            default:
                break;
        }
    }

    public void setContent(CharSequence content) {
        this.content = content;
        // contentView is null until onCreateView runs, so in that case only the field is stored
        // and onCreateView shows it later; off the main thread the update is posted and reads the
        // field when it runs, showing the latest value.
        if (contentView != null) {
            if (ThreadUtils.isMainThread()) {
                contentView.setText(this.content);

            } else {
                ThreadUtils.postToMain(new BackgroundTask() {
                    @Override
                    protected void doWork() {
                        contentView.setText(UpdateDialog.this.content);
                    }
                });
            }
        }
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        if (titleView != null) {
            if (ThreadUtils.isMainThread()) {
                titleView.setText(this.title);

            } else {
                ThreadUtils.postToMain(new BackgroundTask() {
                    @Override
                    protected void doWork() {
                        titleView.setText(UpdateDialog.this.title);
                    }
                });
            }
        }
    }

    public void setCallback(ClickCallback callback) {
        this.callback = callback;
    }

    /**
     * onCancel has an empty default, so a caller only has to implement onConfirm.
     */
    public static abstract class ClickCallback {
        public abstract void onConfirm();

        public void onCancel() {
        }
    }

}
