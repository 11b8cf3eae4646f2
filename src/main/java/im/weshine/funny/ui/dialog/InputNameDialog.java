/*
 * Shows a card dialog for entering a name and reports the outcome to an InputListener set by the
 * caller. onCreateView wires the two buttons and, after the first layout, records where the card
 * and the cancel button sit. The keyboard listener moves both views up while the keyboard covers
 * the card and puts them back when it hides. onResume refills the field from presetName, so
 * setPresetName should be called before the dialog shows.
 */
package im.weshine.funny.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import im.weshine.funny.R;
import im.weshine.funny.ui.custom.InputRootRelativeLayout;
import im.weshine.funny.util.ToastUtils;

public class InputNameDialog extends BaseDialogFragment implements View.OnClickListener{

    /**
     * onConfirm is called only after the OK button accepts non-blank input. onCancel is called
     * only from the cancel button.
     */
    public interface InputListener {
        void onConfirm(String text);
        void onCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle takes effect only before the dialog is created, which is why it is called here.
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
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The field is null until onCreateView has run. Refilling on every resume restores the
        // preset and overwrites anything typed before.
        if (nameEditText != null) {
            fillNameEditText();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_magic, container);
        rootLayout = view.findViewById(R.id.dialog_root_container);
        nameEditText = view.findViewById(R.id.edit_name);
        okButton = view.findViewById(R.id.btn_dialog_ok);
        cancelButton = view.findViewById(R.id.btn_dialog_cancel);
        contentView = view.findViewById(R.id.content_container);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Slots hold left, top, right and bottom. The arrays are final so the posted runnable and
        // the keyboard listener can share them, and they stay zero until the post runs.
        final int[] contentBounds = new int[4];
        final int[] cancelBounds = new int[4];
        // Posting defers the reads until after the first layout pass, when getLeft and getTop
        // return real positions.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                contentBounds[0] = contentView.getLeft();
                contentBounds[1] = contentView.getTop();
                contentBounds[2] = contentView.getRight();
                contentBounds[3] = contentView.getBottom();

                cancelBounds[0] = cancelButton.getLeft();
                cancelBounds[1] = cancelButton.getTop();
                cancelBounds[2] = cancelButton.getRight();
                cancelBounds[3] = cancelButton.getBottom();
            }
        });
        rootLayout.setOnKeyBoardChangeListener(new InputRootRelativeLayout.KeyBoardChangeListener() {
            @Override
            public void onKeyBoardChanged(boolean isShow, int visibleHeight, int originalHeight) {
                if (isShow) {
                    // The views move only when the card's bottom edge lies below the visible area.
                    if (contentView.getBottom() > visibleHeight) {
                        // The card moves up by half of the height the keyboard takes. For example,
                        // a visible height going from 1800 to 1000 gives (1800 - 1000) / 2 = 400,
                        // and subtracting that moves the card up by 400 px.
                        int changeBottom = (originalHeight - visibleHeight) / 2;
                        // layout() is called directly, so the shift lasts until the next layout
                        // pass. The cancel button gets the same offset, so both keep their
                        // relative position.
                        contentView.layout(contentBounds[0], contentBounds[1] - changeBottom, contentBounds[2], contentBounds[3] - changeBottom);
                        cancelButton.layout(cancelBounds[0], cancelBounds[1] - changeBottom, cancelBounds[2], cancelBounds[3] - changeBottom);
                    }
                } else {
                    contentView.layout(contentBounds[0], contentBounds[1], contentBounds[2], contentBounds[3]);
                    cancelButton.layout(cancelBounds[0], cancelBounds[1], cancelBounds[2], cancelBounds[3]);
                }
            }
        });
        return view;
    }

    private void fillNameEditText() {
        // An empty or null preset leaves the field alone. Otherwise the cursor goes to the end,
        // unless the preset contains XX. Every XX is removed and the cursor lands where the first
        // one was: "Hi XX!" becomes "Hi !" with the cursor at 3.
        if (!TextUtils.isEmpty(presetName)){
            String name = presetName;
            int selectionIndex = presetName.length();
            if (name.contains("XX")) {
                selectionIndex = name.indexOf("XX");
                name = name.replace("XX", "");
            }

            nameEditText.setText(name);
            try {
                nameEditText.setSelection(selectionIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dialog_ok:
                Editable text = nameEditText.getText();
                // Blank or whitespace-only input shows a toast and keeps the dialog open for
                // another try.
                if (text == null || TextUtils.isEmpty(text.toString().trim())) {
                    ToastUtils.showLongToast("输入内容不能为空");
                    break;
                }

                // The field is cleared before the callback and the dismiss.
                nameEditText.setText(null);
                if (listener != null) {
                    listener.onConfirm(text.toString());
                }
                dismiss();
                break;
            case R.id.btn_dialog_cancel:
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
                break;
        }
    }

    public void setListener(InputListener listener) {
        this.listener = listener;
    }

    private InputListener listener;
    private EditText nameEditText;
    private TextView okButton;
    private ImageView cancelButton;

    private InputRootRelativeLayout rootLayout;
    private boolean inited = false;
    private View contentView;

    /**
     * Read on every onResume, so a later change shows the next time the dialog resumes.
     */
    private String presetName;
    public void setPresetName(String presetName) {
        this.presetName = presetName;
    }
}
