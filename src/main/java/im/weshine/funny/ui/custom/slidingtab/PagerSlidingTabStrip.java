/*
 * Builds one text tab per page of a ViewPager and keeps the tabs in step with it. setViewPager
 * registers a page listener that forwards every callback to an optional delegate, fills the
 * container with tabs and marks the current one. Page selection updates currentPosition, restyles
 * the tabs and scrolls the selected tab toward the middle. onDraw paints a full-width underline
 * and a fixed-width indicator centred under the tab at currentPosition, and the style setters
 * restyle or redraw the tabs already built.
 */
package im.weshine.funny.ui.custom.slidingtab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.weshine.funny.R;

/**
 * A scrolling row of text tabs, one per page title of a ViewPager: a tap shows that page, a short
 * indicator sits under the current tab and a thin underline runs along the bottom.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    /**
     * The scroll view's only child; its children are the tabs, one per page index, which
     * updateTabs and onDraw look up by position.
     */
    private final LinearLayout tabsContainer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;
    /**
     * Receives every pager callback forwarded from the strip's own listener.
     */
    private ViewPager.OnPageChangeListener delegate;
    private int currentPosition;
    private int textColor = 0xFF666666;
    private int indicatorColor = 0xFFFF9800;
    private int underlineColor = 0x1A000000;
    /**
     * Sizes are in px, except textSize, which is in sp.
     */
    private int indicatorHeight = 8;
    private int indicatorWidth = 40;
    private int underlineHeight = 2;
    private int tabPadding = 24;
    private int textSize = 16;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill viewport stretches the container to the strip's width when the tabs are narrower;
        // setWillNotDraw(false) lets onDraw run for this container.
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (delegate != null) {
                    delegate.onPageScrolled(position, offset, offsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                updateTabs();
                View tab = tabsContainer.getChildAt(position);
                if (tab != null) {
                    // Scrolls so the tab's centre meets the strip's centre, e.g. a tab at left 500
                    // with width 100 in a 400-wide strip scrolls to 350.
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
                if (delegate != null) {
                    delegate.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (delegate != null) {
                    delegate.onPageScrollStateChanged(state);
                }
            }
        });
        // Tabs are rebuilt from the adapter's count at this moment, so pages added later need
        // another setViewPager call.
        tabsContainer.removeAllViews();
        // The pager must already have its adapter set.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setId(R.id.channel_tab);
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // Starts on the pager's current page.
        currentPosition = pager.getCurrentItem();
        updateTabs();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegate = listener;
    }

    public void setTextColorResource(int resId) {
        // Applied at once to the existing tabs through updateTabs.
        textColor = getResources().getColor(resId);
        updateTabs();
    }

    public void setIndicatorColorResource(int resId) {
        indicatorColor = getResources().getColor(resId);
        invalidate();
    }

    public void setUnderlineColorResource(int resId) {
        underlineColor = getResources().getColor(resId);
        invalidate();
    }

    public void setIndicatorHeight(int px) {
        indicatorHeight = px;
        invalidate();
    }

    /** Width of the indicator under the current tab, in px. */
    public void setIndicatorWidth(int px) {
        indicatorWidth = px;
        invalidate();
    }

    public void setUnderlineHeight(int px) {
        underlineHeight = px;
        invalidate();
    }

    public void setTabPaddingLeftRight(int px) {
        // Also stored, so the tabs built by a later setViewPager get the same padding.
        tabPadding = px;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setPadding(px, 0, px, 0);
        }
    }

    /** Text size in sp. */
    public void setTextSize(int sp) {
        textSize = sp;
        updateTabs();
    }

    private void updateTabs() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            tab.setTextColor(textColor);
            tab.setSelected(i == currentPosition);
            // Unselected tabs are drawn at 60% opacity.
            tab.setAlpha(i == currentPosition ? 1f : 0.6f);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        paint.setColor(underlineColor);
        // The underline spans the container's width, which fill viewport keeps at least as wide as
        // the strip.
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab != null) {
            // The indicator keeps a fixed width centred on the tab, e.g. a tab from 100 to 220
            // with width 40 draws from 140 to 180, indicatorHeight tall at the bottom.
            int center = (tab.getLeft() + tab.getRight()) / 2;
            paint.setColor(indicatorColor);
            canvas.drawRect(center - indicatorWidth / 2, height - indicatorHeight,
                    center + indicatorWidth / 2, height, paint);
        }
    }
}
