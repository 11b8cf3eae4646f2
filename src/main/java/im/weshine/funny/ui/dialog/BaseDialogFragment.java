/*
 * A DialogFragment base that styles the dialog's status bar for the device and guards showing and
 * dismissing. onCreateDialog applies MIUI or Flyme dark status bar handling and hooks the Back
 * key. On API levels above 20 inside a BaseActivity, it also copies that activity's status bar
 * colour. The shown flag pairs show() with dismiss(): show adds the fragment once until dismiss
 * clears the flag, and dismiss uses dismissAllowingStateLoss.
 */
package im.weshine.funny.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import im.weshine.funny.ui.activity.BaseActivity;
import im.weshine.funny.util.DeviceUtil;

public class BaseDialogFragment extends DialogFragment {

    private boolean shown=false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (DeviceUtil.isMiui()&&Build.VERSION.SDK_INT>20) {
            DeviceUtil.setMiuiStatusBarDark(dialog.getWindow(), true);
        }else if(DeviceUtil.isFlyme()){
            DeviceUtil.setMeizuStatusBarDark(getActivity(), true);
        }
        FragmentActivity activity=getActivity();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back dismisses via dismiss() only when isCancelable() is true; returning false
                // still lets default handling run.
                if(isCancelable()&&keyCode==KeyEvent.KEYCODE_BACK){
                    dismiss();
                }
                return false;
            }
        });
        if(activity!=null){
            dialog.setOwnerActivity(activity);
            if(activity instanceof BaseActivity&&dialog.getWindow()!=null&&Build.VERSION.SDK_INT>20){
                dialog.getWindow().setStatusBarColor(getResources().getColor(((BaseActivity) activity).getStatusBarColor()));
            }
        }
        return dialog;
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // On the first show no dialog exists yet. Later shows also need the old dialog hidden and
        // its owner activity alive. The fragment is added with its own committed transaction.
        if(!shown&&(getDialog()==null||(!getDialog().isShowing()&&isActivityAlive(getDialog().getOwnerActivity())))){
            shown=true;
            manager.beginTransaction().add(this, tag).commit();
        }
    }

    @Override
    public void dismiss() {
        // Dismissing needs a created dialog, a live owner and an attached fragment. Otherwise
        // shown stays true, and every later show() is refused.
        if(shown&&getDialog()!=null&&isActivityAlive(getDialog().getOwnerActivity())&&isAdded()){
            shown=false;
            super.dismissAllowingStateLoss();
        }
    }
}
