/*
 * Shows a panel that asks why a post is being reported and sends the chosen reason to the report
 * endpoint. initViews wires the views and, after the first layout, records the type list's bounds.
 * showContent and showTypes use those bounds to slide the type list and the free-text panel side
 * by side. show and dismiss play slide animations on animContainer and share the animating flag,
 * so a dismiss requested while either animation runs is ignored. submitReport maps the checked
 * radio button to a numeric type, requires text for the "others" choice, and closes the dialog
 * after a successful request.
 */
package im.weshine.funny.ui.dialog;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.weshine.funny.R;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.net.HttpRequest;
import im.weshine.funny.net.SignedUrl;
import im.weshine.funny.share.BackgroundTask;
import im.weshine.funny.util.DeviceUtil;
import im.weshine.funny.util.ThreadUtils;
import im.weshine.funny.util.ToastUtils;

public class ReportDialog extends ActivityDialog {

    /**
     * Notified with onCancel before the dialog closes on an outside tap; it may stay null, which
     * the click listener checks.
     */
    private Callback callback;
    /**
     * Sent as modular_id with the report; submitReport reads it at send time, so setModularId must
     * come before the user submits.
     */
    private String modularId;

    private EditText contentEdit;

    private Animation dismissAnimation;
    private Animation showAnimation;

    private RelativeLayout rootLayout;
    private View animContainer;
    private View typeContainer, contentContainer, backButton;
    private TextView titleText, okButton;
    private RadioGroup radioGroup;
    private RadioButton othersRadio;

    /**
     * True while the show or dismiss animation is running; dismiss returns without doing anything
     * while it is set.
     */
    private boolean animating = false;
    /**
     * Bounds of typeContainer captured by the runnable posted in initViews; until it runs they are
     * 0. typeRight is the right edge, not the width, and the slide math relies on that.
     */
    private int typeLeft, typeRight;
    private int typeTop, typeBottom;
    private Context context;
    /**
     * The argument must be an Activity, because its window flags are read through a cast; a
     * full-screen host window selects the full-screen theme so the dialog matches it.
     */
    public ReportDialog(Context context) {
        super(context,  (((Activity) context).getWindow().getAttributes().flags & WindowManager.LayoutParams
                .FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN ?
                R.style.PlayerTransFullTheme : R.style.PlayerTransTheme);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        setContentView(R.layout.dialog_report);
        rootLayout = findViewById(R.id.root_container);
        animContainer = findViewById(R.id.anim_container);
        titleText = findViewById(R.id.text_title);
        radioGroup = findViewById(R.id.radio_group);
        othersRadio = findViewById(R.id.radio_others);
        okButton = findViewById(R.id.btn_dialog_ok);
        typeContainer = findViewById(R.id.type_container);
        contentContainer = findViewById(R.id.content_container);
        backButton = findViewById(R.id.btn_back);
        contentEdit = findViewById(R.id.edit_content);
        // Posted so the bounds are read after the container has been laid out; giving
        // contentContainer the same height keeps the panel from changing size when the two are
        // swapped.
        typeContainer.post(new Runnable() {
            @Override
            public void run() {
                typeRight = typeContainer.getRight();
                typeLeft = typeContainer.getLeft();
                typeTop = typeContainer.getTop();
                typeBottom = typeContainer.getBottom();
                ViewGroup.LayoutParams params = contentContainer.getLayoutParams();
                params.height = typeContainer.getHeight();
                contentContainer.setLayoutParams(params);
            }
        });
        othersRadio.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);
        rootLayout.setOnClickListener(clickListener);
        // animContainer gets a listener with no matching case, so taps inside the panel are
        // consumed there and do not reach rootLayout, whose click cancels the dialog.
        animContainer.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    // Slides the type list back and clears the typed reason, so the field is empty
                    // if the user opens it again.
                    showTypes();
                    contentEdit.setText(null);
                    break;
                // A tap on rootLayout, outside the panel, notifies the callback and then starts
                // the animated dismiss.
                case R.id.root_container:
                case R.id.btn_dialog_cancel:
                    if (callback != null) {
                        callback.onCancel();
                    }
                    dismiss();
                    break;
                case R.id.btn_dialog_ok:
                    submitReport();
                    break;
                case R.id.radio_others:
                    showContent();
                    break;
            }
        }
    };

    @Override
    public void dismiss() {
        // Ignoring the call while animating keeps a second tap from restarting the exit animation
        // or dismissing twice.
        if (!animating) {
            if (dismissAnimation == null) {
                // Loaded once and reused; its end callback hides the panel and only then calls the
                // base dismiss, so the window stays until the slide-out finishes.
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
                        animContainer.setVisibility(View.GONE);
                        ReportDialog.super.dismiss();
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

    @Override
    public void show() {
        // Nothing is shown when ActivityDialog's isActivityAlive check fails for the owner
        // activity; super.show runs first so the window is attached before the entry animation
        // starts.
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

    private void submitReport() {
        // getCheckedRadioButtonId returns a view id; the switch replaces it with the server code 1
        // to 6, e.g. radio_gambling becomes 5, and an id not listed is sent unchanged.
        int type = radioGroup.getCheckedRadioButtonId();
        switch (type) {
            case R.id.radio_ad:
                type = 1;
                break;
            case R.id.radio_sexy:
                type = 2;
                break;
            case R.id.radio_polity:
                type = 3;
                break;
            case R.id.radio_violence:
                type = 4;
                break;
            case R.id.radio_gambling:
                type = 5;
                break;
            case R.id.radio_others:
                type = 6;
                break;
        }
        Editable editable = contentEdit.getText();
        // Text is required only for "others" (6); whitespace-only input counts as empty because of
        // trim, and in that case a toast is shown and no request is sent.
        if (type == 6 && (editable == null || TextUtils.isEmpty(editable.toString()
                .trim()))) {
            ToastUtils.showToast("选择其他选项，必须填写原因");
        } else {
            // The report URL gets auth params and is signed before use; the post id and the fixed
            // modular_type "post" travel as POST params.
            SignedUrl signedUrl = new SignedUrl(ApiConfig.REPORT_URL).addAuthParams();
            HttpRequest<Object> request = new HttpRequest<>().setUrl(signedUrl.buildSignedUrl())
                    .addParam("modular_id", modularId)
                    .addParam("modular_type", "post").addParam("type", String.valueOf(type))
                    .setMethod("POST").setCallback(new HttpRequest.Callback<Object>() {
                        @Override
                        public void onFailure(Exception e) {
                            // On failure the dialog stays open and the exception message is shown
                            // as a toast.
                            ToastUtils.showToast(e.getMessage());
                        }

                        @Override
                        public void onSuccess(Object result) {
                            ToastUtils.showToast("感谢您的举报，我们将尽快处理");
                            // Dismiss is routed through ThreadUtils.postToMain so the view
                            // animation starts on the main thread whichever thread delivers
                            // onSuccess.
                            ThreadUtils.postToMain(new BackgroundTask() {
                                @Override
                                protected void doWork() {
                                    dismiss();
                                }
                            });
                        }
                    });
            // Added after the callback is set but before execute, so the reason goes in the same
            // request; for other types no content param is sent.
            if (type == 6) {
                request.addParam("content", editable.toString());
            }
            request.execute();
        }
    }

    // Slides the type list out to the left and the content input in after it
    private void showContent() {
        // Worked example: with typeLeft 40 and typeRight 1040, left runs from 40 to -1000;
        // contentContainer is laid out from left+1040, so it ends at 40..1040, exactly the type
        // list's original bounds.
        ValueAnimator animator = ValueAnimator.ofInt(typeLeft, typeLeft - typeRight);
        animator.setTarget(typeContainer);
        animator.setDuration(400).start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int left = (int) animation.getAnimatedValue();
                // Both views are moved together each frame with layout(), each keeping the
                // typeRight span, so the content panel stays flush against the type list's right
                // edge.
                typeContainer.layout(left, typeTop, left + typeRight, typeBottom);
                contentContainer.layout(left + typeRight, typeTop, left + 2 * typeRight - typeLeft, typeBottom);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The type list is hidden once it has slid fully out of view.
                typeContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // Made visible up front so it is drawn while it slides in.
        contentContainer.setVisibility(View.VISIBLE);
    }

    private void showTypes() {
        // Same positions as showContent in reverse, from typeLeft - typeRight back to typeLeft.
        ValueAnimator animator = ValueAnimator.ofInt(typeLeft - typeRight, typeLeft);
        animator.setTarget(typeContainer);
        animator.setDuration(400).start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int left = (int) animation.getAnimatedValue();
                typeContainer.layout(left, typeTop, left + typeRight, typeBottom);
                contentContainer.layout(left + typeRight, typeTop, left + 2 * typeRight - typeLeft, typeBottom);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                contentContainer.setVisibility(View.GONE);
                // The keyboard opened for the reason field is hidden only when an owner activity
                // is set, because hideKeyboard is given that activity.
                if (getOwnerActivity() != null) {
                    DeviceUtil.hideKeyboard(getOwnerActivity(), contentEdit);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        typeContainer.setVisibility(View.VISIBLE);
    }

    public void setModularId(String modularId) {
        this.modularId = modularId;
    }

    /**
     * Optional hook: onCancel does nothing unless overridden and is called only on the outside-tap
     * path, before the dismiss.
     */
    public static abstract class Callback {
        public void onCancel() {
        }
    }
}
