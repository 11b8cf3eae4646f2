/*
 * Checks the home shell and supplies the main-screen helpers that the other shell tests import.
 * The checks cover the bottom tabs, the channel strip, the JavaScript calls the home page
 * receives, the message badge, double-back exit, and which tab a start or new intent selects. Each
 * test begins logged out on Wi-Fi. launch builds MainActivity with an optional tab extra and
 * advances the looper. pager, tabs and tapTab find and press the bottom tabs, webViews and
 * onlyWebView find pages in the view tree, and lastJs reads the last URL or script a page was
 * given.
 */
package im.weshine.funny.shell;

import static im.weshine.funny.shell.SplashTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import im.weshine.funny.R;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.MainActivity;
import im.weshine.funny.ui.custom.slidingtab.FixedIndicatorView;

/** The home shell, its channels and which tab a start intent selects. */
@RunWith(DeviceRunner.class)
public class HomeTest {

    @Before
    public void loggedOutOnWifi() {
        UserPrefs.logout();
        network(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * A negative type clears the active network; any other type installs a connected network of
     * that type. The CONNECTIVITY_ACTION broadcast then reaches the registered receivers, and 50
     * ms of looper time lets them run. For example, network(-1) makes the home page receive
     * netStatusChange(0).
     */
    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(50);
    }

    /**
     * A null tab leaves the extra out entirely, so the activity sees no tab. setup runs the
     * activity from create through resume, and 200 ms of looper time then lets posted startup work
     * run.
     */
    static ActivityController<MainActivity> launch(Integer tab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (tab != null) {
            intent.putExtra("tab", tab);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(200);
        return controller;
    }

    static ViewPager pager(MainActivity activity) {
        return activity.findViewById(R.id.view_pager);
    }

    static FixedIndicatorView tabs(MainActivity activity) {
        // The tab indicator is taken as the second child of the pager's parent, so this helper
        // depends on that layout order.
        return (FixedIndicatorView) ((ViewGroup) pager(activity).getParent()).getChildAt(1);
    }

    static void tapTab(MainActivity activity, int index) {
        tabs(activity).getChildAt(index).findViewById(R.id.home_tab).performClick();
        idle(100);
    }

    /**
     * Walks the tree depth-first and appends each WebView in child order. It does not descend into
     * a WebView, so only outermost ones are collected. found is both filled and returned.
     */
    static List<WebView> webViews(View view, List<WebView> found) {
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    static WebView onlyWebView(MainActivity activity) {
        List<WebView> all = webViews(activity.getWindow().getDecorView(), new ArrayList<WebView>());
        // Fails unless the window holds exactly one page.
        assertEquals(1, all.size());
        return all.get(0);
    }

    static String lastJs(WebView web) {
        // Page loads and javascript: calls go into the same loaded-URL record, so this returns
        // whichever came last.
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void tabsSwitchRefreshCarryBadgeAndNetworkAndBackTwiceLeaves() {
        MainActivity activity = launch(null).get();
        FixedIndicatorView tabs = tabs(activity);
        assertEquals("段子", ((TextView) tabs.getChildAt(0).findViewById(R.id.tab_text)).getText().toString());
        assertEquals("我的", ((TextView) tabs.getChildAt(1).findViewById(R.id.tab_text)).getText().toString());
        assertTrue(tabs.getChildAt(0).findViewById(R.id.home_tab).isSelected());
        WebView web = onlyWebView(activity);

        tapTab(activity, 0); // the tab already shown: refresh
        assertEquals("javascript:if(window.pullDownAction){pullDownAction();}", lastJs(web));

        network(-1);
        assertEquals("javascript:netStatusChange(0)", lastJs(web));

        // Switching to the other tab tells the page it disappeared, and switching back tells it it
        // appeared again.
        tapTab(activity, 1);
        assertEquals(1, pager(activity).getCurrentItem());
        assertTrue(tabs.getChildAt(1).findViewById(R.id.home_tab).isSelected());
        assertEquals("javascript:if(window.viewDidDisappear){viewDidDisappear()}", lastJs(web));
        tapTab(activity, 0);
        assertEquals(0, pager(activity).getCurrentItem());
        assertEquals("javascript:if(window.viewDidAppear){viewDidAppear()}", lastJs(web));

        View badge = tabs.getChildAt(1).findViewById(R.id.tab_badge);
        // The badge follows the has_msg extra of this broadcast: visible for true, gone for false.
        activity.sendBroadcast(new Intent("im.weshine.gif.user.msg").putExtra("has_msg", true));
        idle(50);
        assertEquals(View.VISIBLE, badge.getVisibility());
        activity.sendBroadcast(new Intent("im.weshine.gif.user.msg").putExtra("has_msg", false));
        idle(50);
        assertEquals(View.GONE, badge.getVisibility());

        // The first back press only shows a warning toast; the second press finishes the activity.
        activity.onBackPressed();
        assertEquals("再次点击返回退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void channelsLoadTheVisibleOneOnceAndPostAsksForLogin() {
        MainActivity activity = launch(null).get();
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.pager_tab)).getChildAt(0);
        // Six channels in this order. The second one, index 1, starts selected. Its page loads the
        // recommend URL starting with s=android and carrying an h parameter, and it gets a
        // JSInterface bridge.
        String[] titles = {"关注", "推荐", "段子", "搞笑图", "套图", "表情"};
        assertEquals(titles.length, strip.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) strip.getChildAt(i)).getText().toString());
        }
        assertTrue(strip.getChildAt(1).isSelected());
        WebView web = onlyWebView(activity);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(ApiConfig.HOME_RECOMMEND_URL + "?s=android") && url.contains("&h="));
        assertNotNull(shadowOf(web).getJavascriptInterface("JSInterface"));

        // leaving and coming back neither reloads nor stacks a second page
        tapTab(activity, 1);
        tapTab(activity, 0);
        assertTrue(webViews(activity.getWindow().getDecorView(), new ArrayList<WebView>()).size() == 1);

        // another channel: the new visible one loads, the old one hears it is hidden
        strip.getChildAt(2).performClick();
        idle(200);
        assertEquals("javascript:if(window.viewDidDisappear){viewDidDisappear()}", lastJs(web));
        List<WebView> all = webViews(activity.getWindow().getDecorView(), new ArrayList<WebView>());
        assertEquals(2, all.size());
        // The newly shown channel's page is the second one found in depth-first order.
        String joke = shadowOf(all.get(1)).getLastLoadedUrl();
        assertTrue(joke, joke.startsWith(ApiConfig.HOME_JOKE_URL));

        // Tapping post while logged out adds the login fragment tagged "home_longin".
        activity.findViewById(R.id.btn_post).performClick();
        idle(100);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("home_longin"));
    }

    @Test
    public void startIntentAndSelectTabChooseTheTab() {
        ActivityController<MainActivity> controller = launch(1);
        MainActivity activity = controller.get();
        assertEquals(1, pager(activity).getCurrentItem());
        // newIntent delivers a tab to the running activity, while selectTab switches the tab
        // directly.
        controller.newIntent(new Intent().putExtra("tab", 0));
        assertEquals(0, pager(activity).getCurrentItem());
        activity.selectTab(1);
        idle(50);
        assertEquals(1, pager(activity).getCurrentItem());
        controller.newIntent(new Intent()); // no tab, or one out of range: stays
        controller.newIntent(new Intent().putExtra("tab", 2));
        assertEquals(1, pager(activity).getCurrentItem());
        activity.selectTab(0);
        idle(50);
        assertEquals(0, pager(activity).getCurrentItem());
    }
}
