package im.weshine.funny.ui.custom.slidingtab;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Joins a {@link FixedIndicatorView} to a ViewPager: the indicator shows one tab view per page,
 * a tap on a tab shows its page (a tap on the tab already shown is reported as a click), and page
 * changes move the selection and are reported as tab changes.
 */
public class SlidingTabAdapter {
    private final FixedIndicatorView indicatorView;
    private final ViewPager viewPager;
    private OnTabClickListener onTabClickListener;
    private OnTabChangeListener onTabChangeListener;
    private int currentIndex;

    public SlidingTabAdapter(FixedIndicatorView indicatorView, ViewPager viewPager) {
        this.indicatorView = indicatorView;
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int from = currentIndex;
                currentIndex = position;
                SlidingTabAdapter.this.indicatorView.setCurrentTab(position);
                if (onTabChangeListener != null) {
                    onTabChangeListener.onTabChange(from, position);
                }
            }
        });
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        onTabClickListener = listener;
    }

    public void setOnTabChangeListener(OnTabChangeListener listener) {
        onTabChangeListener = listener;
    }

    public void setAdapter(FragmentTabAdapter adapter) {
        viewPager.setAdapter(adapter);
        indicatorView.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            indicatorView.addTab(adapter.getTabView(i, null, indicatorView), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager.getCurrentItem() == position) {
                        if (onTabClickListener != null) {
                            onTabClickListener.onTabClick(position);
                        }
                    } else {
                        viewPager.setCurrentItem(position, false);
                    }
                }
            });
        }
        currentIndex = viewPager.getCurrentItem();
        indicatorView.setCurrentTab(currentIndex);
    }

    /** A page adapter of fragments that also makes the tab view of each page. */
    public static abstract class FragmentTabAdapter extends FragmentPagerAdapter {
        public FragmentTabAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public abstract View getTabView(int position, View convertView, ViewGroup parent);
    }

    /** A tap on the tab that is already selected. */
    public interface OnTabClickListener {
        void onTabClick(int position);
    }

    public interface OnTabChangeListener {
        void onTabChange(int fromIndex, int toIndex);
    }
}
