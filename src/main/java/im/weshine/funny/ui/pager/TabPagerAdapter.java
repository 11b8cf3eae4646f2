/*
 * Feeds a ViewPager with six tabs whose titles come from a fixed array. Each page is a WebFragment
 * given a "load_url" argument taken from ApiConfig. getItem records each fragment it builds in a
 * position-keyed cache of weak references. A fragment that is still alive is returned again, and
 * getCachedFragment can reach it without keeping it in memory. getCount follows the title array
 * length, so the titles and the switch in getItem must stay in step.
 */
package im.weshine.funny.ui.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.ui.fragment.LazyFragment;
import im.weshine.funny.ui.mine.WebFragment;

import java.lang.ref.WeakReference;

public class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * Tab order here must match the switch in getItem; getCount returns this array's length, 6.
     */
    private String[] titles = new String[]{"关注",
            "推荐",
            "段子",
            "搞笑图",
            "套图",
            "表情"};

    /**
     * Weak references let fragments be collected once nothing else holds them, and a cleared entry
     * makes getItem build a new fragment; the cache is created lazily.
     */
    private SparseArray<WeakReference<LazyFragment>> fragmentCache;

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        if (fragmentCache == null) {
            fragmentCache = new SparseArray<>();
        }

        // A live cached fragment is returned as it is; FragmentPagerAdapter normally calls getItem
        // only when it holds no fragment for that position.
        WeakReference<LazyFragment> reference = fragmentCache.get(position);
        if (reference != null) {
            Fragment fragment = reference.get();
            if (fragment != null) {
                return fragment;
            }
        }

        Fragment fragment;
        Bundle bundle = new Bundle();
        switch (position) {
            case 0: {
                fragment = new WebFragment();
                bundle.putString("load_url", ApiConfig.HOME_FOLLOW_URL);
            }
            break;
            case 1: {
                fragment = new WebFragment();
                bundle.putString("load_url", ApiConfig.HOME_RECOMMEND_URL);
            }
            break;
            case 2: {
                fragment = new WebFragment();
                bundle.putString("load_url", ApiConfig.HOME_JOKE_URL);
            }
            break;
            case 3: {
                fragment = new WebFragment();
                bundle.putString("load_url", ApiConfig.HOME_JIONG_URL);
            }
            break;
            case 4: {
                fragment = new WebFragment();
                bundle.putString("load_url", ApiConfig.HOME_ALBUM_URL);
            }
            break;
            case 5: {
                fragment = new WebFragment();
                bundle.putString("load_url", ApiConfig.HOME_EMOJI_URL);
            }
            break;
            // Reached only for positions above 5, which the pager does not request while getCount
            // returns 6; the URL is built from ApiConfig.getBaseUrl().
            default: {
                fragment = new WebFragment();
                bundle.putString("load_url", ApiConfig.getBaseUrl() + "/video/list");
            }
            break;
        }

        // Arguments are attached before the fragment is returned and added, since setArguments
        // must come before the fragment is added.
        fragment.setArguments(bundle);

        // The cast requires WebFragment to be a LazyFragment, and it throws ClassCastException
        // otherwise.
        fragmentCache.put(position, new WeakReference<>((LazyFragment) fragment));

        return fragment;
    }

    public LazyFragment getCachedFragment(int position){
        LazyFragment fragment = null;

        // Returns null when the position was never built or its fragment has already been
        // collected.
        if (fragmentCache != null && fragmentCache.get(position) != null) {
            fragment = fragmentCache.get(position).get();
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return titles.length;
    }
}
