/*
 * A Dialog that ties itself to the Activity behind its Context and shows, cancels or dismisses
 * only while that Activity exists and is not finishing. The constructor unwraps the Context to
 * find the owner. When no Activity is found, the owner stays null and show() does nothing.
 */
package im.weshine.funny.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

public class ActivityDialog extends Dialog {

    protected ActivityDialog(Context context, int themeId) {
        super(context, themeId);
        attachOwnerActivity(context);
    }

    @Override
    public void dismiss() {
        if(isActivityAlive(getOwnerActivity())){
            try{
                // Any exception thrown by Dialog.dismiss is caught and dropped; cancel() has no
                // such catch.
                super.dismiss();
            }catch (Exception e){

            }
        }
    }

    @Override
    public void cancel() {
        if(isActivityAlive(getOwnerActivity())){
            super.cancel();
        }
    }

    @Override
    public void show() {
        if(isActivityAlive(getOwnerActivity())){
            super.show();
        }
    }

    private void attachOwnerActivity(Context context) {
        Activity activity = findActivity(context);
        if(activity!=null){
            setOwnerActivity(activity);
        }
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    public static Activity findActivity(Context context){
        Context currentContext = context;
        Activity activity = null;
        // Walks the ContextWrapper chain through getBaseContext until an Activity appears; a
        // Context that is not a wrapper ends the walk with null.
        while ((activity == null) && currentContext != null) {
            if(currentContext instanceof Activity){
                activity = (Activity) currentContext;
            }else{
                currentContext = currentContext instanceof ContextWrapper ? ((ContextWrapper)currentContext).getBaseContext() : null;
            }
        }
        return activity;
    }
}
