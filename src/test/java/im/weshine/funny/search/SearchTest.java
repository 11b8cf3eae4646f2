/*
 * Walks one SearchActivity visit end to end against TestServer, each step building on the screen
 * the previous one left: hot grid and hint, the gif-collection button, paging with 换一换, typed
 * suggestions, the two fallback rows when nothing matches, then the result page. After teardown it
 * checks that history holds only the keyword actually searched.
 */
package im.weshine.funny.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import im.weshine.funny.R;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.SearchActivity;
import im.weshine.funny.ui.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;

/** Hot words, 换一换, suggestions, a search to the result page and the history it leaves. */
@RunWith(DeviceRunner.class)
public class SearchTest extends SearchTestBase {

    @Test
    public void searchShowsHotWordsSuggestionsAndOpensTheResultPage() throws Exception {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity activity = controller.get();
        EditText edit = activity.findViewById(R.id.edit_search);
        View hot = activity.findViewById(R.id.recycle_view_hot);
        View tips = activity.findViewById(R.id.recycle_view_tips);

        // Page 0 is the first nine of the server's twelve words, and the hint joins the first
        // three with 、.
        await(() -> rows(hot).size() == 9);
        assertEquals(Arrays.asList("表情包", "斗图", "神配图", "熊猫头", "沙雕", "哈哈哈", "猫咪", "狗子", "加班"), rows(hot));
        assertEquals("表情包、斗图、神配图", edit.getHint().toString());
        activity.findViewById(R.id.btn_go_gif).performClick();
        // The gif button starts an activity whose "url" extra is ApiConfig.GIF_COLLECTION_URL.
        assertEquals(ApiConfig.GIF_COLLECTION_URL, shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        // 换一换: the next nine, the server's list of twelve wrapping around
        activity.findViewById(R.id.btn_refresh).performClick();
        await(() -> rows(hot).get(0).equals("周末"));
        // Page 1 starts at index 9, takes 9 to 11, then wraps to 0 to 5. The hint follows the new
        // first three words.
        assertEquals(Arrays.asList("周末", "吃货", "尴尬", "表情包", "斗图", "神配图", "熊猫头", "沙雕", "哈哈哈"), rows(hot));
        assertEquals("周末、吃货、尴尬", edit.getHint().toString());

        // typing: the server's words for it, lightest weight first
        edit.setText("表情");
        await(() -> rows(tips).size() == 4);
        // The hot and history container is hidden while suggestions show.
        assertEquals(Arrays.asList("熊猫头表情包", "表情包大全", "猫咪表情", "表情包"), rows(tips));
        assertEquals(View.GONE, activity.findViewById(R.id.hot_his_container).getVisibility());

        // nothing found: the "about" row and the 神配图 row
        String kw = "1+1 无";
        edit.setText(kw);
        await(() -> rows(tips).size() == 2 && rows(tips).get(0).contains(kw));
        assertEquals(Arrays.asList("“1+1 无”相关的表情", "用“1+1 无”做一张神配图"), rows(tips));
        ((ViewGroup) tips).getChildAt(1).performClick();
        Intent magic = shadowOf(activity).getNextStartedActivity();
        // The magic URL uses URLEncoder with UTF-8, which turns the space into '+' and '+' into
        // %2B.
        assertEquals(ApiConfig.MAGIC_RESULT_URL + URLEncoder.encode(kw, "UTF-8"), magic.getStringExtra("url"));

        // 直接搜索 opens the result page with the keyword and ends the search
        ((ViewGroup) tips).getChildAt(0).performClick();
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), result.getComponent().getClassName());
        // The search URL encodes the same keyword with %20 for the space rather than '+'.
        assertEquals(ApiConfig.SEARCH_URL + "1%2B1%20%E6%97%A0", result.getStringExtra("url"));
        assertEquals(kw, result.getStringExtra("title"));
        assertTrue(activity.isFinishing());

        controller.pause().stop().destroy();
        // Only the searched keyword is kept. "表情" was typed but never searched.
        assertEquals(Collections.singletonList(kw), UserPrefs.getSearchHistory(10));
    }
}
