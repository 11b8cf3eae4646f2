/*
 * A plain text input dialog that hands non-empty text to an InputDialogListener and then closes.
 * Tapping the root container or a cancel button reports onCancel and closes; OK with empty text
 * does nothing. A draft set through setSavedText, or kept by onPause, is written back into the
 * field on every onResume, with the cursor at its end.
 */
package im.weshine.funny.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import im.weshine.funny.R;
import im.weshine.funny.ui.custom.InputRootRelativeLayout;

public class InputDialog extends BaseDialogFragment implements View.OnClickListener{

    private InputRootRelativeLayout rootLayout;
    private EditText editText;
    private TextView okButton;
    private View animContainer;
    private InputDialogListener listener;
    private String savedText;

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
        View layout=inflater.inflate(R.layout.dialog_input,container);
        rootLayout= layout.findViewById(R.id.dialog_root_container);
        editText= layout.findViewById(R.id.edit_content);
        okButton=layout.findViewById(R.id.btn_dialog_ok);
        animContainer = layout.findViewById(R.id.anim_container);
        editText.requestFocus();
        okButton.setOnClickListener(this);
        // A tap on the root container is handled as cancel.
        rootLayout.setOnClickListener(this);
        // Clicks on animContainer match no case in onClick, so they are consumed and do nothing.
        animContainer.setOnClickListener(this);
        rootLayout.setMoveView(animContainer);
        return layout;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_dialog_cancel:
            case R.id.dialog_root_container:
                if(listener!=null){
                    listener.onCancel();
                }
                dismiss();
                break;
            case R.id.btn_dialog_ok:
                Editable text=editText.getText();
                // Empty text keeps the dialog open without telling the listener; whitespace-only
                // text is accepted and passed on as is.
                if(text!=null&&!TextUtils.isEmpty(text)){
                    if(listener!=null){
                        listener.onConfirm(text.toString());
                    }
                    // The listener hears about the text before the dialog is dismissed.
                    dismiss();
                }
                break;
        }
    }

    public void setListener(InputDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Pre-fills the field the next time onResume() runs.
     */
    public void setSavedText(String savedText) {
        this.savedText = savedText;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(editText!=null){
            // Restores the draft from setSavedText or from the last onPause(), with the cursor at the
            // end.
            editText.setText(savedText);
            if(!TextUtils.isEmpty(savedText)){
                int length=savedText.length();
                editText.setSelection(length);
            }
        }
    }

    @Override
    public void onPause() {
        // Saving here means onResume refills the field with the latest typed text rather than the
        // value from setSavedText.
        Editable text = editText.getText();
        if(text!=null){
            // A later setSavedText overwrites this value before the next onResume.
            savedText=text.toString();
        }
        super.onPause();
    }

    public interface InputDialogListener{
        /**
         * Receives the full untrimmed text; the dialog dismisses itself right after.
         */
        void onConfirm(String text);

        void onCancel();
    }
}
