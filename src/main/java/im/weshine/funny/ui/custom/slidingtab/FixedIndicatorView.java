package im.weshine.funny.ui.custom.slidingtab;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import im.weshine.funny.R;

/**
 * A row of equally wide tabs that never scrolls; the selected tab is marked with setSelected, and
 * each tab can carry a small red badge (an unread mark) at its top right.
 */
public class FixedIndicatorView extends LinearLayout {
    private int badgeSize;
    private int badgeTop;
    private int badgeRight;

    public FixedIndicatorView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public FixedIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * @param size   badge diameter in px
     * @param top    distance of the badge from the tab's top in px
     * @param right  distance of the badge from the tab's horizontal centre, to the right, in px
     */
    public void configureBadge(int size, int top, int right) {
        badgeSize = size;
        badgeTop = top;
        badgeRight = right;
        for (int i = 0; i < getChildCount(); i++) {
            layoutBadge(getChildAt(i).findViewById(R.id.tab_badge));
        }
    }

    public void showBadge(boolean show, int index) {
        if (index < 0 || index >= getChildCount()) {
            return;
        }
        getChildAt(index).findViewById(R.id.tab_badge).setVisibility(show ? VISIBLE : GONE);
    }

    /** Adds a tab at the end; the click listener is set on the tab view itself. */
    void addTab(View tabView, OnClickListener listener) {
        FrameLayout slot = new FrameLayout(getContext());
        slot.addView(tabView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        View badge = new View(getContext());
        badge.setId(R.id.tab_badge);
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.getPaint().setColor(0xFFFF3B30);
        badge.setBackgroundDrawable(dot);
        badge.setVisibility(GONE);
        slot.addView(badge);
        layoutBadge(badge);
        tabView.setOnClickListener(listener);
        addView(slot, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    void setCurrentTab(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            ((FrameLayout) getChildAt(i)).getChildAt(0).setSelected(i == index);
        }
    }

    private void layoutBadge(View badge) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(badgeSize, badgeSize,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = badgeTop;
        lp.leftMargin = badgeRight;
        badge.setLayoutParams(lp);
    }
}
