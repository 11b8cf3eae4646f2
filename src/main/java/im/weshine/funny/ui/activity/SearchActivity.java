/*
 * Search screen that offers search history, a paged grid of hot words and live suggestions, then
 * either opens a result page or hands the chosen keyword back to its caller. The "kw" extra
 * decides the mode: search() opens WebViewActivity when the extra is absent, and sets RESULT_OK
 * with the keyword when it is present. Typing drives requestSuggestions through the text watcher,
 * which swaps the hot/history area for the suggestion list; clearing the text swaps it back. Hot
 * words are fetched nine at a time, with the offset taken from hotPage. Every accepted search
 * records history and analytics and closes the screen.
 */
package im.weshine.funny.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import im.weshine.funny.GifApplication;
import im.weshine.funny.R;
import im.weshine.funny.bean.BaseBean;
import im.weshine.funny.bean.SearchHot;
import im.weshine.funny.bean.SearchSugg;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.net.HttpRequest;
import im.weshine.funny.net.SignedUrl;
import im.weshine.funny.share.BackgroundTask;
import im.weshine.funny.ui.adapter2.HotSearchAdapter;
import im.weshine.funny.ui.adapter2.SearchHistoryAdapter;
import im.weshine.funny.ui.adapter2.SuggestionAdapter;
import im.weshine.funny.ui.custom.listView.RecyclerViewInScroll;
import im.weshine.funny.util.CachePaths;
import im.weshine.funny.util.DeviceUtil;
import im.weshine.funny.util.ThreadUtils;
import im.weshine.funny.util.ToastUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 *搜索界面
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener {

    private InputMethodManager inputMethodManager;

    private HttpRequest<List<SearchHot>> hotRequest;

    private SuggestionAdapter tipsAdapter;

    /**
     * 搜索推荐区的 LayoutManager
     */
    private LinearLayoutManager tipsLayoutManager;

    private HotSearchAdapter hotAdapter;

    private SearchHistoryAdapter historyAdapter;

    /**
     * Holds the latest suggestion request, so a new keystroke can cancel the previous one and
     * onDestroy can cancel the last one.
     */
    private HttpRequest<ArrayList<SearchSugg>> suggestRequest;

    private EditText searchEdit;

    /**
     * 热门推荐和搜索记录区
     */
    private View hotHistoryContainer;

    /**
     * 搜索推荐区
     */
    private RecyclerView tipsRecycler;

    /**
     * 热门搜索区
     */
    private RecyclerViewInScroll hotRecycler;

    private ImageView removeButton;

    private TextView cancelButton;

    private RelativeLayout headContainer;

    private RecyclerViewInScroll historyRecycler;

    /**
     * The text that the last suggestion reply was shown for, whether the request succeeded or
     * failed. It becomes "" when the field is cleared, and it is the fallback keyword when the
     * keyboard action fires on an empty field.
     */
    private String lastSuggestKeyword = null;

    private TextView historyControl;

    private View refreshButton;

    private View goGifButton;

    /**
     * 回传的关键字
     */
    private String keyword;

    /**
     * Opens in search mode: without a "kw" extra, search() opens the result page instead of
     * returning a result.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, SearchActivity.class));
    }

    /**
     * 启动页面，并接受关键字、请求码
     * @param context 上下文
     * @param keyword 关键字
     * @param requestCode 请求码
     */
    public static void startWithKeyword(Context context, String keyword, int requestCode) {
        // Only an Activity context can receive a result; any other context just starts the screen.
        // A null keyword leaves keyword null in initLists, which puts the screen in search mode
        // even when it was started for a result.
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("kw", keyword);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: initViews needs the layout set here, initLists needs those views, and
        // bindListeners needs the adapters built by initLists.
        setContentView(R.layout.activity_search);
        initViews();
        initLists();
        bindListeners();
    }

    private void initViews() {
        headContainer = findViewById(R.id.head_container);
        cancelButton = findViewById(R.id.btn_cancel);
        searchEdit = findViewById(R.id.edit_search);
        removeButton = findViewById(R.id.btn_remove_content);
        historyRecycler = findViewById(R.id.recycle_view_history);
        hotRecycler = findViewById(R.id.recycle_view_hot);
        tipsRecycler = findViewById(R.id.recycle_view_tips);
        hotHistoryContainer = findViewById(R.id.hot_his_container);
        historyControl = findViewById(R.id.btn_history_control);
        refreshButton = findViewById(R.id.btn_refresh);
        goGifButton = findViewById(R.id.btn_go_gif);
    }

    /**
     * RESULT_CANCELED is set first, so a caller waiting for a result gets a cancel when the user
     * backs out or taps cancel; only search() replaces it with RESULT_OK.
     */
    private void initLists() {
        // 默认设置结果为取消
        setResult(Activity.RESULT_CANCELED);
        // 获取关键字
        keyword = getIntent().getStringExtra("kw");

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        LinearLayoutManager historyLayoutManager = new LinearLayoutManager(this);
        historyLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        historyRecycler.setLayoutManager(historyLayoutManager);
        historyAdapter = new SearchHistoryAdapter(this);
        historyRecycler.setAdapter(historyAdapter);
        // The control button shows the adapter's initial state here; later changes arrive through
        // the state listener set in bindListeners.
        updateHistoryButton(historyAdapter.getState());

        tipsLayoutManager = new LinearLayoutManager(this);
        tipsLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        tipsRecycler.setLayoutManager(tipsLayoutManager);
        tipsAdapter = new SuggestionAdapter(this);
        tipsRecycler.setAdapter(tipsAdapter);

        // Three columns, so each nine-word page from loadHotWords fills three rows.
        GridLayoutManager hotLayoutManager = new GridLayoutManager(this, 3);
        hotRecycler.setLayoutManager(hotLayoutManager);
        hotAdapter = new HotSearchAdapter(this);
        hotRecycler.setAdapter(hotAdapter);
        // The first hot-word page is requested as soon as the lists exist; its offset comes from
        // hotPage, which is seeded from CachePaths.hotWordPage.
        loadHotWords();
    }

    /**
     * 绑定各控件的监听器
     */
    private void bindListeners() {
        historyAdapter.setItemClickListener(new SearchHistoryAdapter.OnHistoryItemClickListener() {
            @Override
            public void onItemClick(TextView textView) {
                if (textView != null && !TextUtils.isEmpty(textView.getText())) {
                    search(textView.getText().toString(), 2);
                }
            }
        });
        historyAdapter.setStateListener(new SearchHistoryAdapter.OnHistoryStateListener() {
            @Override
            public void onStateChanged(int state) {
                updateHistoryButton(state);
            }
        });
        historyControl.setOnClickListener(this);
        hotAdapter.setClickListener(new HotSearchAdapter.OnHotItemClickListener() {
            @Override
            public void onItemClick(TextView hotTextView) {
                if (hotTextView != null && !TextUtils.isEmpty(hotTextView.getText())) {
                    search(hotTextView.getText().toString(), 3);
                }
            }
        });
        tipsAdapter.setListener(new SuggestionAdapter.OnSuggestionClickListener() {
            @Override
            public void onSearch(String keyword) {
                search(keyword, 1);
            }
            @Override
            public void onCreateGif(String sentence) {
                // The sentence is URL-encoded before being appended to MAGIC_RESULT_URL.
                WebViewActivity.startWithUrl(SearchActivity.this, ApiConfig.MAGIC_RESULT_URL +
                        URLEncoder.encode(sentence));
            }
        });
        cancelButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An empty field falls back to lastSuggestKeyword, which is null before any
                // suggestion and "" after a clear, so in both cases search() shows the
                // empty-keyword toast. Returning false leaves the default action handling in
                // place.
                Editable editable = searchEdit.getText();
                if (editable == null || TextUtils.isEmpty(editable)) {
                    search(lastSuggestKeyword, 0);
                } else {
                    search(editable.toString(), 0);
                }
                return false;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                //触发请求搜索词的操作
                if (!TextUtils.isEmpty(s) && !s.equals(lastSuggestKeyword)) {
                    // Non-empty text shows the clear button and asks for suggestions; the list
                    // itself appears only when a reply comes back.
                    removeButton.setVisibility(View.VISIBLE);
                    requestSuggestions(s);
                } else if (TextUtils.isEmpty(s)) {
                    // Clearing the text returns to the hot and history area at once, without
                    // waiting for any request.
                    tipsRecycler.setVisibility(View.GONE);
                    hotHistoryContainer.setVisibility(View.VISIBLE);
                    lastSuggestKeyword = s.toString();
                    removeButton.setVisibility(View.GONE);
                    if(tipsRecycler.getVisibility() == View.VISIBLE){
                        tipsRecycler.setVisibility(View.GONE);
                        hotHistoryContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // The watcher is attached above, before this setText, so a prefilled keyword triggers a
        // suggestion request as if it had been typed; the selection puts the cursor after it.
        if (keyword != null && !TextUtils.isEmpty(keyword.trim())) {
            searchEdit.setText(keyword);
            try {
                searchEdit.setSelection(keyword.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        refreshButton.setOnClickListener(this);
        goGifButton.setOnClickListener(this);
    }

    /**
     * States come from SearchHistoryAdapter: 0 hides the button, 1 offers to expand the list, 2
     * offers to clear it; onClick acts on the same values.
     */
    private void updateHistoryButton(int state) {
        switch (state) {
            case 0: // hide
                historyControl.setVisibility(View.GONE);
                break;
            case 1: // expand
                historyControl.setVisibility(View.VISIBLE);
                historyControl.setText("显示所有搜索记录");
                break;
            case 2: // clear
                historyControl.setVisibility(View.VISIBLE);
                historyControl.setText("清空搜索记录");
                break;
            default:
                break;
        }
    }

    /**
     * 请求搜索推荐接口
     *
     * @param input 用户输入值
     */
    private void requestSuggestions(Editable input) {
        // With network type 0, no request is made and the screen stays as it is.
        if (DeviceUtil.getNetworkType() == 0) {
            return;
        }

        // 请求接口
        SignedUrl signedUrl = new SignedUrl(ApiConfig.SEARCH_SUGGEST_URL);
        signedUrl.addParam("kw",input.toString());

        // 取消之前的搜索推荐请求
        if (suggestRequest != null) {
            // Only one suggestion request is kept; the older one is cancelled before the new one
            // is built.
            suggestRequest.cancel();
            suggestRequest = null;
        }
        suggestRequest = new HttpRequest<ArrayList<SearchSugg>>()
                .setUrl(signedUrl.buildSignedUrl())
                .setResponseType(new TypeToken<BaseBean<ArrayList<SearchSugg>>>() {
                }.getType())
                .setCallback(new HttpRequest.Callback<ArrayList<SearchSugg>>() {
                    @Override
                    public void onFailure(Exception exception) {
                        // Both callbacks switch to the main thread before touching views. input is
                        // the field's own Editable, so toString gives the text as it is when the
                        // callback runs.
                        ThreadUtils.postToMain(new BackgroundTask() {
                            @Override
                            protected void doWork() {
                                // On failure the list still appears, and setKeyword gets the typed
                                // text in place of server suggestions.
                                if (tipsRecycler.getVisibility() == View.GONE &&
                                        !input.toString().isEmpty()) {
                                    tipsRecycler.setVisibility(View.VISIBLE);
                                    hotHistoryContainer.setVisibility(View.GONE);
                                }
                                tipsAdapter.setKeyword(input.toString());
                                lastSuggestKeyword = input.toString();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(final ArrayList<SearchSugg> suggestions) {
                        ThreadUtils.postToMain(new BackgroundTask() {
                            @Override
                            protected void doWork() {
                                if (tipsRecycler.getVisibility() == View.GONE &&
                                        !input.toString().isEmpty()) {
                                    tipsRecycler.setVisibility(View.VISIBLE);
                                    hotHistoryContainer.setVisibility(View.GONE);
                                }
                                // A null or empty reply is handled like a failure; otherwise the
                                // adapter gets the server list.
                                if (suggestions == null ||
                                        suggestions.isEmpty()) {
                                    tipsAdapter.setKeyword(input.toString());
                                } else {
                                    tipsAdapter.setItems(suggestions);
                                }
                                lastSuggestKeyword = input.toString();
                            }
                        });
                    }
                });

        suggestRequest.execute();
    }

    @Override
    protected void onPause() {
        // Page tracking ends before super.onPause and starts before super.onResume, around the
        // base class's own analytics calls.
        MobclickAgent.onPageEnd("search");
        StatService.trackEndPage(GifApplication.getContext(), "图片搜索");
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onPageStart("search");
        StatService.trackBeginPage(GifApplication.getContext(), "图片搜索");
        super.onResume();
    }

    /**
     * hotPage is read from the shared CachePaths.hotWordPage when the activity is built, so "change
     * batch" paging carries on across visits.
     */
    private int hotPage = CachePaths.hotWordPage;
    @Override
    protected void onDestroy() {
        // Stores hotPage minus one, which undoes the increment made by the last loadHotWords, so
        // the next visit shows that page again. Example: hotWordPage 2, then two loads take hotPage to
        // 4 and this writes back 3.
        CachePaths.hotWordPage = --hotPage;
        // Cancels any pending suggestion request and has the adapter save the history list before
        // the screen goes away.
        if (suggestRequest != null) {
            suggestRequest.cancel();
        }
        if (historyAdapter != null) {
            historyAdapter.saveHistory();
        }
        super.onDestroy();
    }

    /**
     * 根据关键字搜索
     *
     * @param keyword 关键字
     * @param source 触发请求的入口类型
     */
    private void search(String keyword, int source) {
        // Null, empty and whitespace-only keywords are refused: the field is cleared and a toast
        // is shown.
        if (TextUtils.isEmpty(keyword) || TextUtils.isEmpty(keyword.trim())) {
            searchEdit.setText(null);
            ToastUtils.showToast("搜索关键字不能为空");
            return;
        }
        // History is updated before the mode check, so it gets the keyword in both modes.
        historyAdapter.addHistory(keyword);
        // In search mode the keyword is encoded into SEARCH_URL and also used as the page title;
        // in result mode it is returned under "kw" and the screen finishes.
        if (this.keyword == null) {
            WebViewActivity.startWithUrlAndTitle(SearchActivity.this, ApiConfig.SEARCH_URL + Uri.encode(keyword), keyword);
        } else {
            Intent i = new Intent();
            i.putExtra("kw", keyword);
            SearchActivity.this.setResult(Activity.RESULT_OK, i);
            SearchActivity.this.finish();
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("kw", keyword);
        MobclickAgent.onEvent(this, "gif_search", params);

        String propertyKey = "keyword";
        String eventName = "图片搜索";
        // source picks the event: 0 (keyboard), 1 (suggestion) and 2 (history) are logged as a
        // keyword search, while 3 (hot word tap) is logged as 热搜词点击 with the word under hotword.
        switch (source) {
            case 0:
            case 1:
            case 2:
                propertyKey = "keyword";
                eventName = "图片搜索";
                break;
            case 3:
                propertyKey = "hotword";
                eventName = "热搜词点击";
                break;
            default:
                break;
        }

        Properties properties = new Properties();
        properties.setProperty(propertyKey, keyword);
        StatService.trackCustomKVEvent(GifApplication.getContext(), eventName, properties);

        // Both modes end here, so every accepted search closes the search screen.
        finish();
    }

    /**
     * Failures are ignored, so the hot words already shown stay in place.
     */
    private HttpRequest.Callback<List<SearchHot>> hotCallback = new HttpRequest.Callback<List<SearchHot>>() {
        @Override
        public void onFailure(Exception exception) {
        }

        @Override
        public void onSuccess(final List<SearchHot> hots) {
            if (hots != null) {
                ThreadUtils.postToMain(new BackgroundTask() {
                    @Override
                    protected void doWork() {
                        hotAdapter.setItems(hots);
                        // An empty list still goes to the adapter, but the hint stays unchanged.
                        if (!hots.isEmpty()) {
                            // The hint lists at most the first three words joined by 、, and the
                            // trailing separator is removed. Example: a, b, c, d gives a、b、c, and
                            // a single word gives just that word.
                            int size = hots.size() > 3 ? 3 : hots.size();
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < size; i++) {
                                sb.append(hots.get(i).word);
                                sb.append("、");
                            }
                            sb.deleteCharAt(sb.lastIndexOf("、"));
                            searchEdit.setHint(sb.toString());
                        }
                    }
                });
            }
        }
    };

    /**
     * 加载下一页热门搜索词
     */
    private void loadHotWords() {
        SignedUrl signedUrl = new SignedUrl(ApiConfig.SEARCH_HOT_URL);
        // The offset is hotPage times nine, and then hotPage moves on. Example: hotPage 2 asks for
        // offset 18 and leaves hotPage at 3, so the next refresh asks for 27.
        signedUrl.addParam("limit", "9").addParam("offset", String.valueOf(hotPage++ * 9));
        // One request object is reused: a load still in flight is cancelled before the URL is
        // replaced and the request runs again.
        if (hotRequest == null) {
            hotRequest = new HttpRequest<List<SearchHot>>()
                    .setResponseType(new TypeToken<BaseBean<List<SearchHot>>>() {
                    }.getType())
                    .setCallback(hotCallback);
        } else {
            hotRequest.cancel();
        }
        hotRequest.setUrl(signedUrl.buildSignedUrl()).execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_remove_content:
                searchEdit.setText(null);
                break;
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_history_control:
                // The button acts on the adapter's state: 2 clears the history and 1 expands it;
                // in state 0 the button is hidden.
                if (historyAdapter.getState() == 2) {
                    historyAdapter.clearHistory();
                } else if (historyAdapter.getState() == 1) {
                    historyAdapter.expand();
                }
                break;
            case R.id.btn_refresh:
                // Each tap loads the next nine hot words and logs the tap.
                loadHotWords();
                Properties prop = new Properties();
                prop.setProperty("name", "热词换一换按钮");
                StatService.trackCustomKVEvent(GifApplication.getContext(), "搜索界面特殊按钮点击", prop);
                break;
            case R.id.btn_go_gif:
                WebViewActivity.startWithUrl(SearchActivity.this, ApiConfig.GIF_COLLECTION_URL);
                Properties prop2 = new Properties();
                prop2.setProperty("name", "表情大全按钮");
                StatService.trackCustomKVEvent(GifApplication.getContext(), "搜索界面特殊按钮点击", prop2);
                break;
            default:
                break;
        }
    }
}
