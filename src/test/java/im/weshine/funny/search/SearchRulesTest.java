/*
 * Robolectric checks of the search screen's rules, each starting from the state set by
 * SearchTestBase's @Before: empty history, hot page 0 and a connected network. Whole-activity
 * tests go through open() and close each visit with pause, stop and destroy before reading
 * UserPrefs or CachePaths, so the values checked are the ones a visit leaves behind. The hot-grid
 * and suggestion tests skip the activity and drive HotSearchAdapter and SuggestionAdapter by hand.
 * The private rows overload for SuggestionAdapter binds every row into a fresh holder without a
 * RecyclerView, and it also taps the rows, so it records listener calls.
 */
package im.weshine.funny.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import im.weshine.funny.R;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.bean.SearchHot;
import im.weshine.funny.bean.SearchSugg;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.SearchActivity;
import im.weshine.funny.ui.adapter2.HotSearchAdapter;
import im.weshine.funny.ui.adapter2.SuggestionAdapter;
import im.weshine.funny.util.CachePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(DeviceRunner.class)
public class SearchRulesTest extends SearchTestBase {

    /**
     * setup() creates, starts, resumes and shows the activity, so each call is a new visit that
     * reads history and the hot page from saved state.
     */
    private ActivityController<SearchActivity> open() {
        return Robolectric.buildActivity(SearchActivity.class).setup();
    }

    @Test
    public void historyIsNewestFirstWithoutDuplicatesAndAtMostTen() throws Exception {
        // Nine words stay under the limit of ten. The collapsed list shows only the first three,
        // and the control offers to expand it.
        UserPrefs.saveSearchHistory(Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i"), 10);
        ActivityController<SearchActivity> controller = open();
        SearchActivity activity = controller.get();
        View history = activity.findViewById(R.id.recycle_view_history);
        TextView control = activity.findViewById(R.id.btn_history_control);
        // The lists fill through the main looper, so the test polls rather than reading right
        // after setup.
        await(() -> rows(history).size() == 3);
        assertEquals(Arrays.asList("a", "b", "c"), rows(history));
        assertEquals("显示所有搜索记录", control.getText().toString());

        // The first click expands the list to all nine words and switches the control to its clear
        // label. A second click on that label clears the list, as the last block relies on.
        control.performClick();
        await(() -> rows(history).size() == 9);
        assertEquals("清空搜索记录", control.getText().toString());
        // a row's ✕ removes it
        ((ViewGroup) history).getChildAt(1).findViewById(R.id.btn_remove_item).performClick();
        await(() -> rows(history).size() == 8);
        assertEquals(Arrays.asList("a", "c", "d", "e", "f", "g", "h", "i"), rows(history));

        // searching again for an old word moves it to the front; the eleventh drops out
        ((ViewGroup) history).getChildAt(6).findViewById(R.id.text_content).performClick();
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("h", "a", "c", "d", "e", "f", "g", "i"), UserPrefs.getSearchHistory(10));
        // Each visit searches one new word through the IME search action and is torn down before
        // the next. That gives 8 + 3 = 11 words, so the limit of ten drops the oldest, "i",
        // leaving l, k, j, h, a, c, d, e, f, g.
        for (String kw : new String[]{"j", "k", "l"}) {
            controller = open();
            EditText edit = controller.get().findViewById(R.id.edit_search);
            edit.setText(kw);
            edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            controller.pause().stop().destroy();
        }
        assertEquals(Arrays.asList("l", "k", "j", "h", "a", "c", "d", "e", "f", "g"), UserPrefs.getSearchHistory(10));

        // clearing empties it and hides the control
        controller = open();
        control = controller.get().findViewById(R.id.btn_history_control);
        // Two clicks: the first expands the list and the second, now on the clear label, empties
        // it.
        control.performClick();
        control.performClick();
        assertEquals(View.GONE, control.getVisibility());
        controller.pause().stop().destroy();
        assertTrue(UserPrefs.getSearchHistory(10).isEmpty());
    }

    @Test
    public void hotWordPagesCarryOverToTheNextVisit() throws Exception {
        // Page 1 is used instead of the base's 0. With the server's twelve words, page p starts at
        // index 9p mod 12: page 1 starts at 9 ("周末"), and refresh moves to page 2, which starts at
        // 18 mod 12 = 6 ("猫咪").
        CachePaths.hotWordPage = 1;
        ActivityController<SearchActivity> controller = open();
        View hot = controller.get().findViewById(R.id.recycle_view_hot);
        await(() -> rows(hot).size() == 9 && rows(hot).get(0).equals("周末"));
        controller.get().findViewById(R.id.btn_refresh).performClick();
        await(() -> rows(hot).get(0).equals("猫咪"));
        controller.pause().stop().destroy();
        // The index stored after the visit is the page shown last, 2, not the page the visit
        // opened on.
        assertEquals(2, CachePaths.hotWordPage);

        // the page last shown comes back first
        controller = open();
        View hot2 = controller.get().findViewById(R.id.recycle_view_hot);
        await(() -> rows(hot2).size() == 9);
        assertEquals(Arrays.asList("猫咪", "狗子", "加班", "周末", "吃货", "尴尬", "表情包", "斗图", "神配图"), rows(hot2));
    }

    @Test
    public void paddingCellsOfTheHotGridShowNoRecycledWord() {
        // The adapter is driven without a RecyclerView. Four words are set, but position 4 is
        // bound, which is a padding cell past the list.
        HotSearchAdapter adapter = new HotSearchAdapter(RuntimeEnvironment.getApplication());
        List<String> taps = new ArrayList<>();
        adapter.setClickListener(view -> taps.add(view.getText().toString()));
        List<SearchHot> words = new ArrayList<>();
        for (String word : new String[]{"表情包", "斗图", "神配图", "熊猫头"}) {
            SearchHot hot = new SearchHot();
            hot.word = word;
            // Every real word gets a color, so the holder is first bound with type data that the
            // padding binding must clear.
            hot.color = "hot";
            words.add(hot);
        }
        adapter.setItems(words);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        // The same holder is bound to word 0 and then to the padding cell. The assertions show
        // that the cell drops the previous word and its type view, and that a click reports
        // nothing.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 4);
        holder.itemView.performClick();
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.text_content)).getText().toString());
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.text_type).getVisibility());
        assertTrue(taps.isEmpty());
    }

    @Test
    public void emptySearchIsRefusedAndAKeywordIsHandedBack() throws Exception {
        ActivityController<SearchActivity> controller = open();
        SearchActivity activity = controller.get();
        EditText edit = activity.findViewById(R.id.edit_search);
        // Whitespace alone counts as empty: a toast, the field reset to "", no activity started
        // and the screen kept open.
        edit.setText("   ");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> "搜索关键字不能为空".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", edit.getText().toString());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The caller starts the search for a result. The test takes that intent from the caller's
        // shadow and builds SearchActivity with it.
        SearchActivity.startWithKeyword(caller, "猫", 45653);
        ActivityController<SearchActivity> forResult = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup();
        EditText box = forResult.get().findViewById(R.id.edit_search);
        assertEquals("猫", box.getText().toString());
        // When started for a result, a search does not open the result page. It returns RESULT_OK
        // with the new keyword in the "kw" extra and finishes.
        box.setText("猫咪");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Activity.RESULT_OK, shadowOf(forResult.get()).getResultCode());
        assertEquals("猫咪", shadowOf(forResult.get()).getResultIntent().getStringExtra("kw"));
        assertTrue(forResult.get().isFinishing());
    }

    @Test
    public void suggestionRowsAreSortedByWeightOrBuiltFromTheKeyword() {
        SuggestionAdapter adapter = new SuggestionAdapter(RuntimeEnvironment.getApplication());
        final List<String> calls = new ArrayList<>();
        adapter.setListener(new SuggestionAdapter.OnSuggestionClickListener() {
            public void onSearch(String tips) { calls.add("search " + tips); }
            public void onCreateGif(String tips) { calls.add("gif " + tips); }
        });
        ArrayList<SearchSugg> server = new ArrayList<>();
        // Weights 30, 5 and 10 come back as w5, w10, w30, so the rows are in ascending weight.
        for (int weight : new int[]{30, 5, 10}) {
            SearchSugg s = new SearchSugg();
            s.name = "w" + weight;
            s.weight = weight;
            server.add(s);
        }
        adapter.setItems(server);
        assertEquals(Arrays.asList("w5", "w10", "w30"), rows(adapter));
        // A blank keyword leaves the server rows alone.
        adapter.setKeyword("  ");
        assertEquals(Arrays.asList("w5", "w10", "w30"), rows(adapter));
        // A real keyword replaces the server rows with two built rows, each with a title. Because
        // rows() taps titled rows, the listener gets onSearch and then onCreateGif with the
        // keyword.
        adapter.setKeyword("kw");
        // Each entry is the title, a space, then the text, as rows() builds it.
        assertEquals(Arrays.asList("直接搜索 “kw”相关的表情", "神配图 用“kw”做一张神配图"), rows(adapter));
        assertEquals(Arrays.asList("search kw", "gif kw"), calls);
    }

    @Test
    public void realSuggestionsAfterTheKeywordRowsStayPlainRows() {
        SuggestionAdapter adapter = new SuggestionAdapter(RuntimeEnvironment.getApplication());
        // The keyword is set before the items, and the later server rows still show as plain rows
        // with no title. No listener is set, and untitled rows are never tapped.
        adapter.setKeyword("咪");
        ArrayList<SearchSugg> server = new ArrayList<>();
        for (String word : new String[]{"猫咪", "猫咪表情"}) {
            SearchSugg s = new SearchSugg();
            s.name = word;
            server.add(s);
        }
        adapter.setItems(server);
        assertEquals(Arrays.asList("猫咪", "猫咪表情"), rows(adapter));
    }

    /** Binds each row, reads its title and text, and taps it. */
    private static List<String> rows(SuggestionAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row gets a new holder of its own view type, so built keyword rows and plain
            // rows inflate their own layouts.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(
                    new FrameLayout(RuntimeEnvironment.getApplication()), adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            TextView title = holder.itemView.findViewById(R.id.text_title);
            TextView text = holder.itemView.findViewById(R.id.text_content);
            // A layout without a text_title view gives just the text. It is not tapped, so only
            // titled rows reach the listener.
            out.add((title == null ? "" : title.getText() + " ") + text.getText());
            if (title != null) holder.itemView.performClick();
        }
        return out;
    }
}
