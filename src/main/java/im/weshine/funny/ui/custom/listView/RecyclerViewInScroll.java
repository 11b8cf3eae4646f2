/*
 * Lays out every item at full height by measuring with a very large AT_MOST height, and turns off
 * nested scrolling so the enclosing scroll container does all the scrolling.
 */
package im.weshine.funny.ui.custom.listView;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * 放在可滚动的父布局里的RecyclerView：高度撑开到显示全部条目，自身不滚动。
 */
public class RecyclerViewInScroll extends RecyclerView {

    public RecyclerViewInScroll(Context context) {
        this(context, null);
    }

    public RecyclerViewInScroll(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerViewInScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setNestedScrollingEnabled(false);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // A measure spec keeps its size in the low 30 bits, so Integer.MAX_VALUE >> 2 is large
        // without spilling into the mode bits.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
