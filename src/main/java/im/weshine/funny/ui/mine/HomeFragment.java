/*
 * Hosts a tabbed ViewPager of child LazyFragments and a post button. onCreateView inflates the
 * layout, looks up the views, builds the pager and then binds the click handler. Network changes,
 * pull-down actions and visibility hints go only to the cached child at the current pager
 * position. Posting needs a stored access token. Without one, a login dialog opens, and a
 * successful login starts PostActivity with the same request code.
 */
package im.weshine.funny.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

import im.weshine.funny.R;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.ui.activity.BaseActivity;
import im.weshine.funny.ui.activity.PostActivity;
import im.weshine.funny.ui.pager.TabPagerAdapter;
import im.weshine.funny.ui.custom.slidingtab.PagerSlidingTabStrip;
import im.weshine.funny.ui.dialog.LoginDialog;
import im.weshine.funny.ui.fragment.LazyFragment;
import im.weshine.funny.util.ScreenUtils;
import im.weshine.funny.util.StringUtils;
import im.weshine.funny.util.ToastUtils;

public class HomeFragment extends LazyFragment implements View.OnClickListener {
    private View rootView;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private View postButton;
    private LoginDialog loginDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, null);
        // initViews must run first, because initPager and bindListeners dereference the fields it
        // assigns.
        initViews();
        initPager();
        bindListeners();
        return rootView;
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        // The status bar colour is only set when the host activity is a BaseActivity. Other hosts
        // are left unchanged.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setStatusBarColor(R.color.colorPrimary);
        }
        // Paired with onPageEnd in onInvisible. LazyFragment decides when each of them runs.
        MobclickAgent.onPageStart("home");
    }

    @Override
    public void onNetworkChanged(int networkState) {
        if (pagerAdapter != null && viewPager != null) {
            // getCachedFragment may return null, for example before the child at that position
            // exists, so nothing is forwarded then.
            LazyFragment fragment = pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
            if (fragment != null) {
                fragment.onNetworkChanged(networkState);
            }
        }
    }

    @Override
    protected void onInvisible() {
        super.onInvisible();
        MobclickAgent.onPageEnd("home");
    }

    private void initViews() {
        tabStrip = rootView.findViewById(R.id.pager_tab);
        viewPager = rootView.findViewById(R.id.view_pager);
        postButton = rootView.findViewById(R.id.btn_post);
    }

    private void initPager() {
        // The child fragment manager makes the tab fragments belong to this fragment rather than
        // to the activity.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setTextColorResource(R.color.gray_222222);
        tabStrip.setIndicatorColorResource(R.color.colorPrimary);
        tabStrip.setIndicatorHeight(ScreenUtils.dpToPx(4.0F));
        tabStrip.setIndicatorWidth(ScreenUtils.dpToPx(20.0F));
        tabStrip.setTabPaddingLeftRight(ScreenUtils.dpToPx(7.0F));
        tabStrip.setUnderlineHeight(ScreenUtils.dpToPx(1.0F));
        tabStrip.setUnderlineColorResource(R.color.gray_f4f4f4);
        tabStrip.setTextSize(18);
        tabStrip.setViewPager(viewPager);
        // Opens on the second tab (index 1) and jumps there without a scroll animation.
        viewPager.setCurrentItem(1, false);
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        break;
                    case 1:

                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void bindListeners() {
        postButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_post:
                // A non-empty access token counts as logged in. A null or empty token leads to the
                // login dialog.
                if (!StringUtils.isNullOrEmpty(UserPrefs.getAccessToken())) {
                    // Request code 114 is what onActivityResult receives when PostActivity
                    // returns.
                    PostActivity.startForResult(this, 114);
                } else {
                    // The dialog and its listener are created once and reused on later clicks.
                    if (loginDialog == null) {
                        loginDialog = new LoginDialog();
                        loginDialog.setListener(new LoginDialog.LoginListener() {
                            @Override
                            public void onLoginSuccess() {
                                PostActivity.startForResult(HomeFragment.this, 114);
                            }

                            @Override
                            public void onCancel() {
                                ToastUtils.showToast(HomeFragment.this.getString(R.string.btn_cancel));
                            }

                            @Override
                            public void onLoginFailure() {
                            }
                        });
                    }
                    loginDialog.show(getFragmentManager(), "home_longin");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result is dropped and never reaches the superclass. Every other result code
        // is passed on.
        if (resultCode != Activity.RESULT_CANCELED) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPullDown() {
        if (pagerAdapter != null && viewPager != null) {
            LazyFragment fragment = pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
            if (fragment != null) {
                fragment.onPullDown();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The current child gets the hint before super runs, so the child's own visibility
        // callbacks fire before this fragment's. Before onCreateView, the adapter is null and only
        // super runs.
        if (pagerAdapter != null && viewPager != null) {
            LazyFragment fragment = pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
            if (fragment != null) {
                fragment.setUserVisibleHint(isVisibleToUser);
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }
}
