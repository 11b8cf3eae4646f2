/*
 * A ViewPager whose swiping can be switched off. While scrollLocked is true, which is the default,
 * touches are neither intercepted nor handled, and setCurrentItem(int, boolean) always jumps
 * without smooth scrolling. setScrollLocked(false) restores normal ViewPager behaviour.
 */
package im.weshine.funny.ui.custom.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoScrollViewPager extends ViewPager {

    private boolean scrollLocked = true;

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setScrollLocked(boolean locked) {
        scrollLocked = locked;
    }

    @Override
    public void scrollTo(int x, int y){
        super.scrollTo(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed, so it goes back up the view hierarchy
        // instead of dragging pages.
        return !scrollLocked ? super.onTouchEvent(event) : false;

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !scrollLocked ? super.onInterceptTouchEvent(event) : false;

    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, !scrollLocked ?smoothScroll: false);
    }


    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }

}
