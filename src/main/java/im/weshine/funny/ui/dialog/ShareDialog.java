/*
 * Shows a two-row share sheet driven by JSShare data that comes with a WebView. updateShare splits
 * the list of names into share targets and local actions, merges custom platforms into the first
 * row, and stores the data, content type and JavaScript callback name. Clicks in either row build
 * a ShareContent from the stored data, log an analytics event, call ShareUtil and report the
 * chosen name back to the WebView before closing. show and dismiss animate animContainer and share
 * the animating flag.
 */
package im.weshine.funny.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import im.weshine.funny.R;
import im.weshine.funny.bean.JSShare;
import im.weshine.funny.bean.ShareContent;
import im.weshine.funny.share.ShareUtil;
import im.weshine.funny.ui.share.ActionAdapter;
import im.weshine.funny.ui.share.ShareAdapter;
import im.weshine.funny.util.DeviceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareDialog extends ActivityDialog {

    private Callback callback;
    /**
     * Names that go to the second row as local actions; only the presence of a key matters, since
     * updateShare tests get(name) != null.
     */
    private Map<String, Boolean> localActions = new HashMap<String, Boolean>() {{
        put("DownloadImage", true);
        put("DownloadVideo", true);
        put("StoreVideo", true);
        put("report", true);
        put("store", true);
    }};

    /**
     * Row contents; shareNames may hold custom entries stored as their index in platforms. Both
     * lists are null until the first updateShare.
     */
    private ArrayList<String> shareNames, otherNames;
    private List<JSShare.Platform> platforms;
    private JSShare.Data shareData;
    private String shareContentType;
    /**
     * Name of the JavaScript function called with the chosen platform or action name after a
     * built-in share.
     */
    private String jsCallback;

    private Animation dismissAnimation;
    private Animation showAnimation;

    private RelativeLayout rootLayout;
    private LinearLayout animContainer;
    private TextView cancelButton;

    private ShareAdapter shareAdapter;
    private ActionAdapter otherAdapter;
    private RecyclerView shareRecycler, otherRecycler;
    private boolean animating = false;

    private Context context;
    private WebView webView;

    public ShareDialog(Context context) {
        // The context must be an Activity: its window flags are read through a cast here, and the
        // click handlers cast it again for ShareUtil.
        super(context, (((Activity) context).getWindow().getAttributes().flags & WindowManager.LayoutParams
                .FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN ?
                R.style.PlayerTransFullTheme : R.style.PlayerTransTheme);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        setContentView(R.layout.dialog_share2);
        rootLayout = findViewById(R.id.root_container);
        animContainer = findViewById(R.id.anim_container);
        cancelButton = findViewById(R.id.btn_dialog_cancel);
        shareRecycler = findViewById(R.id.recycle_view_share);
        otherRecycler = findViewById(R.id.recycle_view_other);
        LinearLayoutManager shareLayoutManager = new LinearLayoutManager(context);
        shareLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        shareRecycler.setLayoutManager(shareLayoutManager);
        shareAdapter = new ShareAdapter(context);
        // initViews runs from the constructor, before any updateShare, so these lists are null
        // here and the data reaches the adapters later through updateShare.
        if (shareNames != null) {
            shareAdapter.setData(shareNames, platforms);
        }
        shareRecycler.setAdapter(shareAdapter);
        LinearLayoutManager otherLayoutManager = new LinearLayoutManager(context);
        otherLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        otherRecycler.setLayoutManager(otherLayoutManager);
        otherAdapter = new ActionAdapter(context);
        if (otherNames != null) {
            otherAdapter.setActions(otherNames);
        }
        otherRecycler.setAdapter(otherAdapter);
        rootLayout.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        animContainer.setOnClickListener(clickListener);
        shareAdapter.setListener(new ShareAdapter.OnShareClickListener() {
            @Override
            public void onShareClick(int position, boolean isCustom, String cbName) {
                // Custom entries only log the event and call the page's own function cbName with
                // no arguments; ShareUtil is not involved.
                if (isCustom) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("shareMethodType", platforms.get(position).title);
                    map.put("shareContentType", shareContentType);
                    map.put("shareContent", shareData != null ? shareData.url : null);
                    MobclickAgent.onEvent(context, "share", map);
                    if (webView != null) {
                        webView.loadUrl("javascript:" + cbName + "()");
                    }
                } else {
                    // Without share data the click is ignored and the sheet stays open.
                    if (shareData == null) {
                        return;
                    }
                    ShareContent content = new ShareContent();
                    content.type = shareContentType;
                    // For "image" content the data url itself is the shared image; for other types
                    // the icon is used as the image and the url as the link target.
                    content.url = "image".equals(shareContentType) ? shareData.url :
                            shareData.icon;
                    content.title = shareData.title;
                    content.targetUrl = shareData.url;
                    content.summary = shareData.content;
                    content.mediaType = shareData.type;
                    content.platform = shareNames.get(position);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("shareMethodType", content.platform);
                    map.put("shareContentType", content.type);
                    map.put("shareContent", content.targetUrl);
                    MobclickAgent.onEvent(context, "share", map);
                    ShareUtil.shareContent(((Activity) context), content);
                    if (webView != null) {
                        // The callback gets the name as a quoted string, e.g. jsCallback "onShare"
                        // and name "X" give "javascript:onShare('X')".
                        webView.loadUrl("javascript:" + jsCallback + "('" + shareNames.get(position) + "')");
                    }
                }
                dismiss();
            }
        });
        otherAdapter.setListener(new ActionAdapter.OnActionClickListener() {
            @Override
            public void onActionClick(int position) {
                // With no share data the click does nothing; unlike share targets, actions also
                // carry reportId and the video url as downloadUrl.
                if (shareData != null) {
                    ShareContent content = new ShareContent();
                    content.type = shareContentType;
                    content.url = "image".equals(shareContentType) ? shareData.url :
                            shareData.icon;
                    content.title = shareData.title;
                    content.targetUrl = shareData.url;
                    content.summary = shareData.content;
                    content.platform = otherNames.get(position);
                    content.reportId = shareData.reportId;
                    content.downloadUrl = shareData.videoUrl;
                    content.mediaType = shareData.type;
                    HashMap<String, String> map = new HashMap<>();
                    map.put("shareMethodType", content.platform);
                    map.put("shareContentType", content.type);
                    map.put("shareContent", content.targetUrl);
                    MobclickAgent.onEvent(context, "share", map);
                    ShareUtil.shareContent(((Activity) context), content);
                    if (webView != null) {
                        webView.loadUrl("javascript:" + jsCallback + "('" + otherNames.get(position) + "')");
                    }
                    dismiss();
                }
            }
        });
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Outside taps and the cancel button notify the callback before the animated
                // dismiss.
                case R.id.root_container:
                case R.id.btn_dialog_cancel:
                    if (callback != null) {
                        callback.onCancel();
                    }
                    dismiss();
                    break;
            }
        }
    };

    @Override
    public void dismiss() {
        // While an animation runs the request is dropped, so the exit animation can't be restarted
        // mid-way.
        if (!animating) {
            if (dismissAnimation == null) {
                dismissAnimation = AnimationUtils.loadAnimation(context, R.anim
                        .dialog_out_up);
                dismissAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animating = false;
                        // The hide and the base dismiss are posted to animContainer's queue, so
                        // they run after the animation-end callback has returned.
                        animContainer.post(new Runnable() {
                            @Override
                            public void run() {
                                animContainer.setVisibility(View.GONE);
                                ShareDialog.super.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            animContainer.startAnimation(dismissAnimation);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    /**
     * Can be called again on the same dialog: the existing lists are cleared and refilled in
     * place, then handed to both adapters again. A null shareInfo leaves everything as it was.
     */
    public void updateShare(JSShare shareInfo, WebView webView) {
        if (shareInfo != null) {
            if (shareNames == null) {
                shareNames = new ArrayList<>();
            } else {
                shareNames.clear();
            }
            if (otherNames == null) {
                otherNames = new ArrayList<>();
            } else {
                otherNames.clear();
            }
            if (shareInfo.list != null && shareInfo.list.size() > 0) {
                // These removals change the caller's list as well.
                shareInfo.list.remove("Sticker");
                shareInfo.list.remove("DingTalk");
                shareInfo.list.remove("WeiBo");
                // On devices where DeviceUtil.isFlyme() returns true, video download is not
                // offered.
                if (DeviceUtil.isFlyme()) {
                    shareInfo.list.remove("DownloadVideo");
                }
                // Local actions go to the second row, everything else is a share target
                for (String name : shareInfo.list) {
                    if (localActions.get(name) != null) {
                        otherNames.add(name);
                    } else {
                        shareNames.add(name);
                    }
                }
            }
            if (shareInfo.custom != null && shareInfo.custom.size() > 0) {
                int size = shareInfo.custom.size();
                // Custom platforms are inserted by their list index at their requested position
                for (int i = 0; i < size; i++) {
                    JSShare.Platform platform = shareInfo.custom.get(i);
                    // Example: with shareNames [A, B], a custom platform at index 1 gives [A, "0",
                    // B]; one asking for index 5 is skipped. Each insert grows the list, so later
                    // indexes count earlier inserts.
                    if (platform.index <= shareNames.size()) {
                        shareNames.add(platform.index, String.valueOf(i));
                    }
                }
            }
            jsCallback = shareInfo.callback;
            // Kept so custom clicks can look up the platform title by position.
            platforms = shareInfo.custom;
            shareContentType = shareInfo.type;
            shareData = shareInfo.data;
            this.webView = webView;
            // Both adapters exist once the constructor has run, so the rows refresh right away.
            if (otherAdapter != null) {
                otherAdapter.setActions(otherNames);
            }
            if (shareAdapter != null) {
                shareAdapter.setData(shareNames, shareInfo.custom);
            }
        }
    }

    @Override
    public void show() {
        // Nothing is shown when the owner-activity check fails; super.show runs first so the
        // window is attached before the entry animation starts.
        if (isActivityAlive(getOwnerActivity())) {
            super.show();
            if (showAnimation == null) {
                showAnimation = AnimationUtils.loadAnimation(context, R.anim
                        .dialog_in_up);
                showAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
            animContainer.setVisibility(View.VISIBLE);
            animContainer.startAnimation(showAnimation);
        }
    }

    /**
     * Optional hook: onCancel does nothing unless overridden and runs only on the outside-tap or
     * cancel path.
     */
    public static abstract class Callback {
        public void onCancel() {
        }
    }

}
