/*
 * Base screen for the app's activities. It adds status bar colouring, a left-edge swipe that
 * closes the screen, a counted loading dialog, network change callbacks, and analytics and push
 * calls tied to the lifecycle. On API 19 windows that are not fullscreen, setContentView wraps the
 * layout in a host whose status-bar-height strip setStatusBarColor paints; API 21+ colours the
 * window's status bar directly. dispatchTouchEvent and onTouchEvent feed a GestureDetector whose
 * fling handler finishes the screen. showDialog and hideDialog share dialogCount, which onPause
 * and onResume read to hide and reshow the dialog, and the connectivity receiver is registered in
 * onResume and unregistered in onPause.
 */
package im.weshine.funny.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import im.weshine.funny.R;
import im.weshine.funny.share.ShareUtil;
import im.weshine.funny.ui.dialog.LoadingDialog;
import im.weshine.funny.ui.receiver.ConnectivityReceiver;
import im.weshine.funny.util.CachePaths;
import im.weshine.funny.util.DeviceUtil;
import im.weshine.funny.util.ScreenUtils;
import im.weshine.funny.util.ToastUtils;

public class BaseActivity extends FragmentActivity {
    /**
     * loading 对话框
     */
    private LoadingDialog dialog;

    /**
     * 当前 Activity 正在显示的对话框的数量，可获取到非0说明有对话框存在
     */
    private int dialogCount = 0;

    /**
     * 为 true 时 showDialog 不显示对话框
     */
    private boolean dialogAllowed = true;

    /**
     * 用于实现右滑
     */
    private GestureDetector gestureDetector;

    /**
     * 状态栏背景颜色
     */
    private int statusBarColor = -1;

    /**
     * 是否成功设置了小米、魅族的深色状态栏
     */
    private boolean immersive = false;

    /**
     * Set only by setContentView on API 19 windows that are not fullscreen and stays null
     * otherwise, which is why setStatusBarColor checks it before painting.
     */
    private FrameLayout statusBarContainer;

    /**
     * 监听手机网络状态
     */
    private ConnectivityReceiver networkReceiver;

    @Override
    public void setContentView(int layoutResID) {
        // The wrapper is used only on API 19 without FLAG_FULLSCREEN: the strip in activity_base,
        // sized to ScreenUtils.getStatusBarHeight, stands in for the status bar, and the given
        // layout replaces the ViewStub below it.
        if ((getWindow().getAttributes().flags & LayoutParams.FLAG_FULLSCREEN) !=
                LayoutParams.FLAG_FULLSCREEN && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            View hostView = View.inflate(this, R.layout.activity_base, null);
            statusBarContainer = hostView.findViewById(R.id.status_bar_container);
            // A colour chosen before setContentView is applied here, because at that time
            // setStatusBarColor had no strip to paint.
            if (statusBarColor != -1) {
                statusBarContainer.setBackgroundColor(getResources().getColor(statusBarColor));
            }
            ViewStub contentStub = hostView.findViewById(R.id.view_stub);
            contentStub.setLayoutResource(layoutResID);
            contentStub.inflate();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    ScreenUtils.getStatusBarHeight(this));
            statusBarContainer.setLayoutParams(lp);
            super.setContentView(hostView);
        } else {
            super.setContentView(layoutResID);
        }
    }

    /**
     * 获取状态栏颜色
     * @return 如果为-1，返回主题色，否则返回相应的颜色
     */
    public int getStatusBarColor() {
        // statusBarColor holds a colour resource id, with -1 meaning none has been set; with
        // nothing set this returns R.color.colorPrimary rather than -1.
        return statusBarColor == -1 ? R.color.colorPrimary : statusBarColor;
    }

    /**
     * 设置状态栏颜色，注意区分
     * @param statusBarColor 颜色id
     */
    public void setStatusBarColor(int statusBarColor) {
        this.statusBarColor = statusBarColor;
        // Below API 23, white is swapped for background_dark unless onCreate managed to switch on
        // MIUI or Flyme dark icons (immersive), so a white bar is kept only where dark icons are
        // on or on API 23+.
        if (!immersive && Build.VERSION.SDK_INT < Build.VERSION_CODES.M && this.statusBarColor ==
                android.R.color.white) {
            this.statusBarColor = android.R.color.background_dark;
        }
        int windowFlags = getWindow().getAttributes().flags;
        // API 21+ colours the window directly; on API 19 only the strip from setContentView can be
        // painted, and before that call the id is just stored for setContentView to apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(this.statusBarColor));
        } else if ((windowFlags & LayoutParams.FLAG_FULLSCREEN) != LayoutParams.FLAG_FULLSCREEN
                && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && statusBarContainer != null) {
            statusBarContainer.setBackgroundColor(getResources().getColor(this.statusBarColor));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //  针对小米和魅族的标题栏的调整
        //  特殊的页面不设置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                statusBarColor != R.color.gray_222222 && statusBarColor != android.R.color.black) {
            // onCreate only sees a colour set before super.onCreate, so a subclass must set
            // gray_222222 or black before that call to skip dark icons; the result is kept in
            // immersive and changes how setStatusBarColor treats white.
            if (DeviceUtil.isMiui()) {
                immersive = DeviceUtil.setMiuiStatusBarDark(getWindow(), true);
            } else if (DeviceUtil.isFlyme()) {
                immersive = DeviceUtil.setMeizuStatusBarDark(this, true);
            }
        }

        // 主页面不启用右滑关闭
        if (!getClass().getName().equals(MainActivity.class.getName())) {
            // The exact runtime class name is compared, so only MainActivity itself gets no
            // detector; with gestureDetector null both touch methods fall back to the default
            // handling.
            gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float
                        distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float
                        velocityY) {
                    // A fling can be reported without its starting event; such a fling is ignored.
                    if (e1 ==null || e2 == null) {
                        return false;
                    }
                    // Closes only for a fling that starts within 10dp of the left edge and moves
                    // further right than it moves vertically. Example: at 3px per dp the strip is
                    // 30px, and a fling from x=20 to x=320 with 60px of vertical drift gives 300 >
                    // 60, so the screen finishes.
                    if (e1.getX() < ScreenUtils.dpToPx(10f) && e2.getX() - e1.getX() > Math.abs(e2.getY() - e1.getY())) {
                        BaseActivity.this.finish();
                        BaseActivity.this.overridePendingTransition(R.anim.activity_none, R.anim.activity_out);
                        return true;
                    }
                    return false;
                }
            });
        }

        PushAgent.getInstance(getApplicationContext()).onAppStart();
    }

    /** QQ's share answers (10103, 10104) go to ShareUtil's listener; activities with their own handling override this. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes take the normal path. For the share codes, a cancel or missing data
        // only shows the cancel toast, and when no listener is set the result is dropped.
        if (requestCode != 10103 && requestCode != 10104) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == RESULT_CANCELED || data == null) {
            ToastUtils.showToast(getString(R.string.cancel_share));
        } else if (ShareUtil.shareListener != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, ShareUtil.shareListener);
        }
    }

    /**
     * Empty hook for subclasses, called on each connectivity broadcast before CachePaths.netStatus
     * is updated, so inside it that field still holds the previous status.
     */
    protected void onNetworkStateChanged(int netStatus) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the detector exists, its result replaces the default handling.
        if (gestureDetector != null) {
            return gestureDetector.onTouchEvent(event);
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * 拦截左边缘的点击事件，禁止其向下分发
     * @param ev 拦截的点击事件
     * @return 当点击的位置在左边缘时，返回true，拦截向下分发，否则返回super.dispatchTouchEvent(ev)
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Events inside the 10dp left strip never reach child views. Once the finger leaves the
        // strip, events take the normal path and reach the detector through onTouchEvent only when
        // no view consumes them.
        if (gestureDetector != null && ev.getX() < ScreenUtils.dpToPx(10f)) {
            gestureDetector.onTouchEvent(ev);
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
    /**
     * 设置 showDialog 是否显示对话框
     * @param dialogAllowed true 屏蔽，不显示；false 显示
     */
    public void setDialogAllowed(boolean dialogAllowed) {
        this.dialogAllowed = dialogAllowed;
    }

    /**
     * 外部 Activity 调用，显示 loading 对话框
     * 每显示一次，计数+1，注意show和hide的配对
     */
    public void showDialog() {
        // dialogAllowed starts true, so nothing is shown and the count stays unchanged until
        // setDialogAllowed(false) is called.
        if (dialogAllowed) {
            return;
        }
        if (dialog == null) {
            // The dialog is built once and reused; a fullscreen window gets the translucent
            // fullscreen style.
            int windowFlags = getWindow().getAttributes().flags;
            if ((windowFlags & LayoutParams.FLAG_FULLSCREEN) == LayoutParams.FLAG_FULLSCREEN) {
                dialog = new LoadingDialog(BaseActivity.this, R.style
                        .TranslucentNoTitleBarNoAnimFullscreen);
            } else {
                dialog = new LoadingDialog(BaseActivity.this);
            }
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Any dismissal, including one not made by hideDialog, drops the count to
                    // zero.
                    dialogCount = 0;
                }
            });
        }
        // Only the first of nested calls shows the dialog. Example: two shows give 2; one hide
        // leaves 1 with the dialog still up; the second hide reaches 0 and dismisses it.
        if (dialogCount++ == 0) {
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 外部 Activity 调用，隐藏 loading 对话框
     * 每隐藏一次，计数-1，注意show和hide的配对
     */
    public void hideDialog() {
        // A hide with no visible dialog resets the count instead of decrementing it, which keeps
        // the count from going below zero.
        if (dialog == null || !dialog.isShowing()) {
            dialogCount = 0;
            return;
        }
        if (--dialogCount < 1) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        // dialogCount is not touched directly here, though the dismiss listener set in showDialog
        // resets it; onResume reshows the dialog only if the count is still above zero.
        if (dialogCount > 0) {
            try {
                dialog.dismiss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        MobclickAgent.onPause(this);

        // Unregistering a receiver that is not registered throws; the exception is caught so
        // onPause still reaches super.
        if (networkReceiver != null) {
            try {
                unregisterReceiver(networkReceiver);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume and pairs with the unregister in onPause, reusing one receiver
        // instance.
        registerNetworkReceiver();
        MobclickAgent.onResume(this);
        if (dialogCount > 0) {
            try {
                dialog.show();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The field is cleared after cancelling, so a later showDialog would build a new dialog.
        if (dialog != null) {
            try {
                dialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog = null;
        }
        super.onDestroy();
    }

    private void registerNetworkReceiver() {
        // Created once; its listener forwards the status to the subclass hook, then stores it in
        // CachePaths.netStatus.
        if (networkReceiver == null) {
            networkReceiver = new ConnectivityReceiver();
            networkReceiver.setListener(new ConnectivityReceiver.NetworkChangeListener() {
                @Override
                public void onNetworkChanged(int netStatus) {
                    onNetworkStateChanged(netStatus);
                    CachePaths.netStatus = netStatus;
                }
            });
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
    }
}
