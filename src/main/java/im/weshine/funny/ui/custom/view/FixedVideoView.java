/*
 * Wraps VideoView so that loading and starting depend on DeviceUtil's network type and the shared
 * CachePaths.playOnMobileData flag, and so that measuring keeps the video's aspect ratio.
 * setVideoURI either loads at once or parks the URI and headers in pendingUri and pendingHeaders.
 * start() then either shows the reused mobilePrompt dialog or loads any pending URI and plays. The
 * dialog's confirm path sets the flag and repeats start()'s loading steps, while cancel finishes a
 * hosting BaseActivity. Until setVideoSize supplies the real size, onMeasure sets needRelayout so
 * that a later setVideoSize requests a new layout.
 */
package im.weshine.funny.ui.custom.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.VideoView;

import im.weshine.funny.ui.activity.BaseActivity;
import im.weshine.funny.ui.dialog.UpdateDialog;
import im.weshine.funny.util.CachePaths;
import im.weshine.funny.util.DeviceUtil;
import im.weshine.funny.util.ToastUtils;

import java.util.Map;

public class FixedVideoView extends VideoView {

    //视频真实的宽高
    private int videoWidth;
    private int videoHeight;

    /**
     * Set only when setVideoURI defers loading; start() and the dialog's confirm path load it and
     * then clear both fields.
     */
    private Uri pendingUri;
    private Map<String,String> pendingHeaders;
    //调节video大小
    private boolean needRelayout = false;
    private boolean paused = false;
    // The one mobile-data prompt of this view: reused, so a start() while it shows stacks no other
    private UpdateDialog mobilePrompt;

    public FixedVideoView(Context context) {
        super(context);
    }

    public FixedVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FixedVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Loads only when playOnMobileData is set or the network type is 1 or 0; any other type just stores
     * the URI and headers for start(). A null URI is ignored and leaves any pending one in place.
     */
    @Override
    public void setVideoURI(Uri uri, Map<String, String> headers) {
        if(uri!=null){
            if(CachePaths.playOnMobileData||DeviceUtil.getNetworkType()==1||DeviceUtil.getNetworkType()==0){
                // Stops the current playback before the new URI is handed to VideoView.
                stopPlayback();
                try{
                    super.setVideoURI(uri, headers);
                }catch (IllegalStateException e){
                    e.printStackTrace();
                }
            }else{
                pendingUri=uri;
                pendingHeaders=headers;
            }
        }
    }

    /**
     * Records the real video size that onMeasure scales to. It requests a layout only when the
     * last onMeasure found no size and set needRelayout; when a size was already known, the new
     * values wait for the next measure pass.
     */
    public void setVideoSize(int videoWidth, int videoHeight){
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        if(needRelayout){
            requestLayout();
        }
    }

    @Override
    public void start() {
        // Network type 0 blocks playback with a toast, and nothing is loaded or started.
        if(DeviceUtil.getNetworkType()==0){
            ToastUtils.showToast("网络异常，请检查网络设置");
            return;
        }
        // Any type other than 1 is treated as mobile data here: unless playOnMobileData is set,
        // the prompt is shown in place of playback and start() returns.
        if(DeviceUtil.getNetworkType()!=1){
            if(!CachePaths.playOnMobileData){
                // Content, title and callback are set again on every call, so the callback from
                // the latest start() is the one the dialog holds.
                final UpdateDialog dialog=mobilePrompt!=null?mobilePrompt:new UpdateDialog();
                mobilePrompt=dialog;
                dialog.setContent("目前正使用数据流量，是否继续播放视频？");
                dialog.setTitle("温馨提示");
                dialog.setCallback(new UpdateDialog.ClickCallback() {
                    @Override
                    public void onConfirm() {
                        // Confirming sets the shared playOnMobileData, so later calls skip the prompt and
                        // setVideoURI loads directly instead of deferring.
                        CachePaths.playOnMobileData=true;
                        if(pendingUri!=null){
                            // playOnMobileData was set just above, so this call loads the URI instead of
                            // storing it again.
                            setVideoURI(pendingUri,pendingHeaders);
                            pendingUri=null;
                            pendingHeaders=null;
                        }
                        setBackground(null);
                        FixedVideoView.super.start();
                    }
                    @Override
                    public void onCancel() {
                        // Declining closes the hosting activity when it is a BaseActivity; in any
                        // other context the view simply does not play.
                        super.onCancel();
                        Context context=getContext();
                        if(context!=null&&context instanceof BaseActivity){
                            ((BaseActivity) context).finish();
                        }
                    }
                });
                Context context=getContext();
                // The prompt can only be shown through a BaseActivity's fragment manager;
                // elsewhere nothing appears, yet start() still returns without playing.
                if(context instanceof BaseActivity){
                    dialog.show(((BaseActivity) context).getSupportFragmentManager(),"tips_dialog");
                }
                return;
            }
        }
        // Reached on network type 1 or with playOnMobileData set, so setVideoURI loads the pending
        // URI instead of storing it again.
        if(pendingUri!=null){
            setVideoURI(pendingUri,pendingHeaders);
            pendingUri=null;
            pendingHeaders=null;
        }
        // Both play paths remove the view's background before calling VideoView.start().
        setBackground(null);
        super.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize uses the video size only for an UNSPECIFIED spec; AT_MOST and EXACTLY
        // give the spec size.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
            // Cross-multiplying compares aspect ratios without division. A 1920x1080 video in a
            // 1080x1080 spec gives 1920*1080 > 1080*1080, so height becomes 1080*1080/1920 = 607
            // and width stays 1080.
            if (videoWidth * heightSpecSize < videoHeight * widthSpecSize) {
                width = videoWidth * heightSpecSize / videoHeight;
            } else if (videoWidth * heightSpecSize > videoHeight * widthSpecSize) {
                height = videoHeight * widthSpecSize / videoWidth;
            }
            // A known size clears needRelayout; an unknown size sets it, so the next setVideoSize
            // triggers a layout.
            needRelayout = false;
        } else {
            needRelayout = true;
        }
        setMeasuredDimension(width, height);
    }

}
