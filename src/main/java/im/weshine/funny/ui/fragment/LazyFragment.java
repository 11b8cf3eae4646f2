/*
 * Turns both the pager's user-visible hint and the resume/pause lifecycle into
 * onVisible/onInvisible calls for subclasses. The visible field holds the last hint.
 * setUserVisibleHint fires callbacks only while resumed. onResume and onPause fire them only when
 * the hint is visible.
 */
package im.weshine.funny.ui.fragment;

import android.support.v4.app.Fragment;

/**
 * Base fragment that reports when it becomes visible or invisible to the user
 * through {@link #onVisible()} and {@link #onInvisible()}.
 */
public class LazyFragment extends Fragment {
    private boolean visible = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // A hidden-to-hidden hint fails this test, so onInvisible is not called for a fragment
        // that was never shown.
        if ((isVisibleToUser || visible) && isResumed()) {
            if (isVisibleToUser) {
                onVisible();
            } else {
                onInvisible();
            }
        }
        visible = isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);
    }

    public void onNetworkChanged(int networkState) {
    }

    protected void onVisible() {
    }

    protected void onInvisible() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (visible) {
            onVisible();
        }
    }

    @Override
    public void onPause() {
        if (visible) {
            onInvisible();
        }
        super.onPause();
    }

    public void onPullDown() {
    }
}
