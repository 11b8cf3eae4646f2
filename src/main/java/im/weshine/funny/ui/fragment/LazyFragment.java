package im.weshine.funny.ui.fragment;

import android.support.v4.app.Fragment;

/**
 * Base fragment that reports when it becomes visible or invisible to the user
 * through {@link #onVisible()} and {@link #onInvisible()}.
 */
public class LazyFragment extends Fragment {
    private boolean visible = false;

    @Override
    public void d(boolean isVisibleToUser) {
        if (isVisibleToUser || visible) {
            if (isVisibleToUser) {
                onVisible();
            } else {
                onInvisible();
            }
        }
        visible = isVisibleToUser;
        super.d(isVisibleToUser);
    }

    public void onNetworkChanged(int networkState) {
    }

    protected void onVisible() {
    }

    protected void onInvisible() {
    }

    @Override
    public void u() {
        super.u();
        if (visible) {
            onVisible();
        }
    }

    @Override
    public void v() {
        if (visible) {
            onInvisible();
        }
        super.v();
    }

    public void onPullDown() {
    }
}
