/*
 * Detects the soft keyboard on every global layout pass by comparing the window's visible frame
 * height with the height this layout had when first measured, and reports each shown/hidden change
 * to one registered listener. An optional child view can be registered together with its bounds.
 * While the keyboard is up and that view reaches below the visible frame, it is laid out again,
 * raised by the keyboard height (or half of it in centering mode). When the keyboard goes away it
 * is put back at its recorded bottom. The bounds are read in a posted task, so they reflect the
 * view's position when that task runs, not when registration is called.
 */
package im.weshine.funny.ui.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import im.weshine.funny.share.BackgroundTask;
import im.weshine.funny.util.ThreadUtils;

public class InputRootRelativeLayout extends RelativeLayout {
    /**
     * Last computed keyboard state; each new result is compared with it so the listener fires only
     * on a change.
     */
    private boolean keyboardVisible;
    private KeyBoardChangeListener keyboardListener;
    private View moveView;
    /**
     * Reference height taken from the first layout pass that finds it unset (0 or less); nothing
     * here refreshes it afterwards.
     */
    private int originalHeight;
    /**
     * Left, top, right and bottom of the move view as captured by recordMoveView; index 3 is the
     * rest position the view returns to.
     */
    private final int[] moveViewBounds = new int[4];
    /**
     * When true, the move view is raised by only half the keyboard height.
     */
    private boolean centerMoveView = false;

    public InputRootRelativeLayout(Context context) {
        super(context);
        addKeyboardListener(context);
    }

    public InputRootRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addKeyboardListener(context);
    }

    public InputRootRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addKeyboardListener(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public InputRootRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int
            defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        addKeyboardListener(context);
    }

    private void addKeyboardListener(Context context) {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                getWindowVisibleDisplayFrame(frame);
                int visibleHeight = (frame.bottom - frame.top);
                if (originalHeight <= 0) {
                    originalHeight = getHeight();
                }

                // the keyboard counts as shown once the visible frame drops below 80% of the original height
                boolean show;
                // Example: with originalHeight 2000, a visible height of 1200 gives 0.6 and counts
                // as shown, while 1700 gives 0.85 and counts as hidden.
                if ((double) visibleHeight / originalHeight < 0.8) {
                    show = true;
                } else {
                    show = false;
                }

                // The view is only moved while its bottom lies below the visible frame, so a view
                // already above the keyboard is left where it is, or while it is still raised above
                // its recorded bottom, so it comes back down when the keyboard hides.
                if (moveView != null && (moveView.getBottom() > visibleHeight || moveView.getBottom() < moveViewBounds[3])) {
                    if (show) {
                        int keyboardHeight;

                        if (centerMoveView) {
                            // For a reference height of 2000 and 1200 visible, this is 400 instead
                            // of the full 800.
                            keyboardHeight = (originalHeight - visibleHeight) / 2;
                        } else {
                            keyboardHeight = originalHeight - visibleHeight;
                        }
                        // Keeps the view's current height: with a recorded bottom of 1900, a
                        // keyboard height of 800 and a view 100 high, it is laid out from 1000 to
                        // 1100, using the recorded left and right.
                        int top = moveViewBounds[3] - keyboardHeight - moveView.getBottom() + moveView.getTop();
                        moveView.layout(moveViewBounds[0], top, moveViewBounds[2], moveViewBounds[3] - keyboardHeight);
                    } else {
                        // Returns the view to its recorded bottom while keeping its current
                        // height.
                        int top = moveViewBounds[3] - moveView.getBottom() + moveView.getTop();
                        moveView.layout(moveViewBounds[0], top, moveViewBounds[2], moveViewBounds[3]);
                    }
                }

                // Fires only on a transition, so repeated layouts with the keyboard up do not call
                // the listener again.
                if (show != keyboardVisible && keyboardListener != null) {
                    keyboardListener.onKeyBoardChanged(show, visibleHeight, originalHeight);
                }

                keyboardVisible = show;
            }
        });
    }

    public void setMoveView(View moveView) {
        recordMoveView(moveView, false);
    }

    /**
     * Stores the view and mode at once, but reads the bounds later in a task given to
     * ThreadUtils.postToMain; until that task runs, the array holds its previous values (zeros on
     * first use).
     */
    public void recordMoveView(View moveView, final boolean centerMoveView) {
        this.moveView = moveView;
        this.centerMoveView = centerMoveView;
        ThreadUtils.postToMain(new BackgroundTask() {
            @Override
            protected void doWork() {
                // The task reads the field, not the argument, so if another view is registered
                // before it runs, the later view's bounds are recorded.
                moveViewBounds[0] = InputRootRelativeLayout.this.moveView.getLeft();
                moveViewBounds[1] = InputRootRelativeLayout.this.moveView.getTop();
                moveViewBounds[2] = InputRootRelativeLayout.this.moveView.getRight();
                moveViewBounds[3] = InputRootRelativeLayout.this.moveView.getBottom();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public interface KeyBoardChangeListener {
        public void onKeyBoardChanged(boolean show, int visibleHeight, int originalHeight);
    }

    /**
     * Only one listener is held; a new call replaces the old one, and null turns the callbacks
     * off.
     */
    public void setOnKeyBoardChangeListener(KeyBoardChangeListener keyBoardChangeListener) {
        keyboardListener = keyBoardChangeListener;
    }
}
