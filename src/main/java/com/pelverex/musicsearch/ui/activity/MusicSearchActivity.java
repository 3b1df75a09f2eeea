/*
 * Runs a two-page music search screen: touching the main page's search field animates in a search
 * page, whose single list shows either saved search history or results fetched from the server.
 * Searches, play-info lookups, the upgrade check and the daily alive ping all go out as signed
 * requests through HttpClient. Their callbacks switch that list between the history, results,
 * loading and error states. History is read from a JSON file on a single-thread executor at
 * creation and handed to the main thread through the handler. It is then edited in memory and
 * written back from a snapshot when the activity stops, but only if it changed.
 */
package com.pelverex.musicsearch.ui.activity;

import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverex.musicsearch.R;
import com.pelverex.musicsearch.a.AppConfig;
import com.pelverex.musicsearch.a.PrefsStore;
import com.pelverex.musicsearch.b.Callback;
import com.pelverex.musicsearch.b.Header;
import com.pelverex.musicsearch.b.HttpClient;
import com.pelverex.musicsearch.b.Params;
import com.pelverex.musicsearch.b.Request;
import com.pelverex.musicsearch.util.DateFormatter;
import com.pelverex.musicsearch.util.FileUtils;
import com.pelverex.musicsearch.util.Logger;
import com.pelverex.musicsearch.util.NetworkUtils;
import com.pelverex.musicsearch.data.PingbackManager;
import com.pelverex.musicsearch.data.bean.LocalHisttoryInfo;
import com.pelverex.musicsearch.data.bean.MusicInfo;
import com.pelverex.musicsearch.data.bean.PlayInfo;
import com.pelverex.musicsearch.data.bean.UpdateInfo;
import com.pelverex.musicsearch.ui.adapter.HistoryAdapter;
import com.pelverex.musicsearch.ui.adapter.MusicInfoAdapter;
import com.pelverex.musicsearch.ui.b.UpgradeDialog;
import com.pelverex.musicsearch.ui.c.OnItemClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the clear, cancel, clear-all and settings views itself; every other view gets
 * its own anonymous listener.
 */
public class MusicSearchActivity extends BaseTranslucentActivity implements View.OnClickListener {
    private static final String TAG = "MusicSearchActivity";
    /**
     * Marks which adapter the shared list view holds, so scroll pingbacks are counted only while
     * search results are listed.
     */
    private static final int LISTVIEW_TYPE_HISTORY = 1;
    private static final int LISTVIEW_TYPE_SEARCH_RESULT = 2;

    /**
     * The previous search keyword; saveSearchHistory compares against it to skip adding the same
     * keyword twice in a row.
     */
    private String lastKeyword = null;

    private MusicInfoAdapter resultAdapter;
    private HistoryAdapter historyAdapter;
    /**
     * Keyed by the source number joined to the hash as text, so source 2 with hash "ab" gives the
     * key "2ab".
     */
    private HashMap<String, PlayInfo> playInfoCache;
    /**
     * Reset in onStart and set by every history edit; onStop snapshots the list for saving only
     * when this is true.
     */
    private boolean historyChanged = false;
    private ArrayList<MusicInfo> searchResults;
    private ArrayList<LocalHisttoryInfo> historyList;
    /**
     * Written on the main thread in onStop and read on the executor thread in saveHistory, hence
     * volatile. It holds a copy, so the writer never walks the list the UI keeps editing.
     */
    private volatile ArrayList<LocalHisttoryInfo> historyToSave;

    private EditText mainSearchEdit;
    private ImageView settingButton;

    private RelativeLayout searchPage;
    private EditText searchEdit;
    private TextView cancelText;
    private ImageView clearButton;
    private LinearLayout resultLayout;
    private ListView musicList;
    private RelativeLayout titleLayout;
    private TextView resultTitle;
    private TextView clearAllText;
    private View errorTip;
    private View loadingPage;
    private RelativeLayout mainPageLayout;

    /**
     * One worker thread runs the history load and the history saves one at a time, in the order
     * they were submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Re-entry guards for loadHistory and saveHistory; a call that finds its flag set does nothing
     * and returns.
     */
    private volatile boolean loadingHistory = false;
    private volatile boolean savingHistory = false;

    private void initMainViews() {

        mainPageLayout = (RelativeLayout) findViewById(R.id.rl_main_page);
        mainSearchEdit = (EditText) findViewById(R.id.et_main_search);
        settingButton = (ImageView) findViewById(R.id.iv_main_setting);

        settingButton.setOnClickListener(this);
        // Returning true consumes every touch, so the main field itself never gains focus or shows
        // a keyboard; only the finger lifting opens the search page.
        mainSearchEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        openSearchPage();
                        break;
                }
                return true;
            }
        });
    }

    private void initSearchViews() {
        searchPage = (RelativeLayout) findViewById(R.id.rl_search_page);
        searchEdit = (EditText) findViewById(R.id.et_music_search);
        cancelText = (TextView) findViewById(R.id.tv_music_search_canel);
        clearButton = (ImageView) findViewById(R.id.iv_music_search_clear);
        resultLayout = (LinearLayout) findViewById(R.id.ll_search_result);
        musicList = (ListView) findViewById(R.id.lv_music_list);
        titleLayout = (RelativeLayout) findViewById(R.id.rl_music_search_title);
        resultTitle = (TextView) findViewById(R.id.tv_search_result_title);
        clearAllText = (TextView) findViewById(R.id.tv_search_clearall);
        errorTip = findViewById(R.id.tv_music_search_erro);
        loadingPage = findViewById(R.id.ll_loading_page);

        clearButton.setVisibility(View.GONE);

        clearButton.setOnClickListener(this);
        clearAllText.setOnClickListener(this);
        cancelText.setOnClickListener(this);

        // Only the keyboard's search action submits; other editor actions return false and fall
        // through to default handling.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    submitSearch();
                    handled = true;
                }
                return handled;
            }
        });
        // Tapping the search field switches the list back to history, even while results are on
        // screen.
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHistory();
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
                // The clear button is visible only while the field holds at least one character,
                // including after a history tap fills it.
                if (s != null && s.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });

        musicList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                Logger.debug(TAG, "onScrollStateChanged scrollState=" + scrollState);
                // Each time scrolling comes to rest over search results, the "b2" counter goes up
                // by one; scrolling the history list is not counted.
                if (listType == LISTVIEW_TYPE_SEARCH_RESULT && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    Logger.debug(TAG, "onScrollStateChanged LISTVIEW_TYPE_SEARCH_RESULT");
                    PingbackManager.getInstance(getApplicationContext()).incrementCount("b2");
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * isShown is true only when the layout and all its ancestors are visible, so it reads false
     * once showSearchPage hides the main page.
     */
    private boolean isMainPageShown() {
        return mainPageLayout.isShown();
    }

    private void showMainPage() {
        mainPageLayout.setVisibility(View.VISIBLE);
        searchPage.setVisibility(View.GONE);
        hideKeyboard();
    }

    private void showSearchPage() {
        searchPage.setVisibility(View.VISIBLE);
        mainPageLayout.setVisibility(View.GONE);
        showHistory();
    }

    /**
     * The main page becomes visible only when the slide-out animation ends, while the status bar
     * tint fades its alpha from 0 to 1 over one second. The text is cleared at once, which also
     * hides the clear button through the text watcher.
     */
    private void closeSearchPage() {
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.search_top_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showMainPage();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        super.statusBarTint.setColor(R.color.color_main_bg);
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setFloatValues(0f, 1f);
        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                statusBarTint.setAlpha(value);
            }
        });
        valueAnimator.start();

        searchPage.startAnimation(anim);
        searchEdit.setText("");
    }


    /**
     * The search page is made visible before its slide-in animation starts, so there is something
     * to animate. Focus and a forced soft keyboard wait for the animation's end, and the tint
     * alpha rises over 500 ms with deceleration.
     */
    private void openSearchPage() {
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.search_bottom_in);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                statusBarTint.setColor(R.color.colorPrimary);
                searchEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        showSearchPage();
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setFloatValues(0f, 1f);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                statusBarTint.setAlpha(value);
            }
        });
        valueAnimator.start();

        searchPage.startAnimation(anim);
    }

    /**
     * Empty input shows a toast and sends no request, so search is only reached here with a
     * non-empty keyword.
     */
    private void submitSearch() {
        if (searchEdit.getText() != null && !TextUtils.isEmpty(searchEdit.getText().toString())) {
            String keyword = searchEdit.getText().toString();
            search(keyword);
        } else {
            Toast.makeText(getApplicationContext(), R.string.erro_tip_input_nothing, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returning early on an empty list keeps historyChanged false, so nothing is rewritten to
     * disk.
     */
    private void clearHistory() {
        if (historyList == null || historyList.isEmpty()) {
            return;
        }
        historyChanged = true;
        historyList.clear();
        showHistory();
    }

    /**
     * The history load is queued first. Its result reaches the main thread through the handler,
     * which can only run after onCreate returns, so the adapters created below already exist when
     * it arrives.
     */
    private void setupListeners() {
        executor.execute(loadHistoryTask);
        playInfoCache = new HashMap<String, PlayInfo>();
        resultAdapter = new MusicInfoAdapter(getApplicationContext());
        historyAdapter = new HistoryAdapter(getApplicationContext());

        historyAdapter.setOnDeleteListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes historyList directly, because the history adapter was given
                // that same list object in showHistory.
                historyList.remove(position);
                historyChanged = true;
                if (historyList != null && historyList.size() > 0) {
                    clearAllText.setVisibility(View.VISIBLE);
                } else {
                    clearAllText.setVisibility(View.GONE);
                }
                historyAdapter.notifyDataSetChanged();
            }
        });
        historyAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A history tap behaves like typing the keyword: the field is filled, the cursor
                // goes to its end, the normal submit path runs, and then "b1" is counted.
                String keyword = historyList.get(position).searchContent;
                searchEdit.setText(keyword);
                if (keyword != null && keyword.length() > 0) {
                    searchEdit.setSelection(keyword.length());
                }
                submitSearch();
                PingbackManager.getInstance(getApplicationContext()).incrementCount("b1");
            }
        });
        resultAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Passing true lets playMusic request play info from the server when neither the
                // item nor the cache holds a usable one.
                MusicInfo musicInfo = searchResults.get(position);
                playMusic(musicInfo, musicInfo.playInfo, true);
            }
        });
    }

    /**
     * Jumps back to the first row, so a new result set is not shown scrolled to an old position.
     */
    private void refreshResults() {
        resultAdapter.setData(searchResults);
        musicList.setSelection(0);
    }

    private void showLoading() {
        resultLayout.setVisibility(View.GONE);
        loadingPage.setVisibility(View.VISIBLE);
        errorTip.setVisibility(View.GONE);
    }

    private void showResultLayout() {
        resultLayout.setVisibility(View.VISIBLE);
        loadingPage.setVisibility(View.GONE);
        errorTip.setVisibility(View.GONE);
    }

    private void showErrorState(String erroTip) {
        resultLayout.setVisibility(View.GONE);
        loadingPage.setVisibility(View.GONE);
        errorTip.setVisibility(View.VISIBLE);
        ((TextView) errorTip).setText(erroTip);
    }

    /**
     * Starts as history, matching the list the search page first shows.
     */
    private int listType = LISTVIEW_TYPE_HISTORY;

    /**
     * Switches the shared list view to the result adapter, hides clear-all, which applies only to
     * history, and scrolls to the top.
     */
    private void displayResults() {
        listType = LISTVIEW_TYPE_SEARCH_RESULT;
        showResultLayout();
        resultTitle.setText(R.string.search_title_result);
        clearAllText.setVisibility(View.GONE);
        resultAdapter.setData(searchResults);
        musicList.setAdapter(resultAdapter);
        refreshResults();
    }

    /**
     * Decides by the title text rather than listType. It is true only while the search page is up
     * with the history title, so a late history load never replaces results, an error or the main
     * page.
     */
    private boolean shouldShowHistory() {
        return !isMainPageShown() && resultTitle.getText().equals(getString(R.string.search_title_history));
    }

    /**
     * Clearing the result adapter's data releases the old results when the list switches to
     * history; clear-all shows only when there is at least one entry.
     */
    private void showHistory() {
        listType = LISTVIEW_TYPE_HISTORY;
        showResultLayout();
        resultTitle.setText(R.string.search_title_history);
        if (historyList != null && historyList.size() > 0) {
            clearAllText.setVisibility(View.VISIBLE);
        } else {
            clearAllText.setVisibility(View.GONE);
        }
        resultAdapter.setData(null);
        historyAdapter.setData(historyList);
        musicList.setAdapter(historyAdapter);
        historyAdapter.notifyDataSetChanged();
    }

    private static final int MSG_DELAY_UPGRADE = 1;
    private static final int MSG_UPDATE_HISTORY = 2;

    /**
     * Built with the no-argument constructor on the main thread, so both messages are handled
     * there, where views and historyList are touched.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_HISTORY:
                    // The list is null when the file is missing or unreadable, or when a load was
                    // already running. If the user searched before the load finished, the loaded
                    // entries are appended after the newer in-memory ones.
                    ArrayList<LocalHisttoryInfo> hists = (ArrayList<LocalHisttoryInfo>) msg.obj;
                    if (hists != null) {
                        if (historyList == null) {
                            historyList = hists;
                        } else {
                            historyList.addAll(hists);
                        }
                    }
                    if (shouldShowHistory()) {
                        showHistory();
                    }
                    break;
                case MSG_DELAY_UPGRADE:
                    // Reached one second after onCreate, and the upgrade query is skipped entirely
                    // when no network is available.
                    if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                        checkUpgrade();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sends the installed version code as JSON under "reqData". Errors and bad replies are
     * ignored, and a dialog can follow only when the reply has code 0 and a content object
     * containing versionCode.
     */
    private void checkUpgrade() {
        String versionCode = AppConfig.getVersionCode(getApplicationContext());
        Params params = new Params.ParamsBuilder()
                .putString("versionCode", versionCode)
                .build();
        Header header = new Header("reqData", params.json);
        String ts = System.currentTimeMillis() + "";
        String URL_QUERY_UPGRADE = "https://api.songfinder.example:8080/upgrade/query";
        Request request = new Request.RequestBuilder()
                .setUrl(URL_QUERY_UPGRADE)
                .addHeaders(AppConfig.buildSignedHeaders(getApplicationContext(), ts))
                .addParam(header)
                .build();
        HttpClient.getInstance().request(request, new Callback() {

            @Override
            public void onError(int errorCode, String erroMessage) {

            }

            @Override
            public void onFailure(okhttp3.Request request) {

            }

            @Override
            public void onData(Object data) {
                String json = (String) data;
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    int code = jsonObject.optInt("code");
                    if (code == 0) {
                        JSONObject jobj = jsonObject.optJSONObject("content");
                        if (jobj != null && jobj.has("versionCode")) {
                            UpdateInfo updateInfo = new UpdateInfo(jobj);
                            showUpdate(updateInfo);
                        }
                    }
                } catch (JSONException e) {

                }
            }
        });
    }

    /**
     * Removing any pending update first means only the newest load result is delivered. The null
     * check matters because onDestroy sets the handler to null.
     */
    private Runnable loadHistoryTask = new Runnable() {
        @Override
        public void run() {
            ArrayList<LocalHisttoryInfo> hists = loadHistory();
            if (handler != null) {
                handler.removeMessages(MSG_UPDATE_HISTORY);
                Message msg = Message.obtain(handler, MSG_UPDATE_HISTORY);
                msg.obj = hists;
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * Reads local_history.json in the app files directory and returns null when a load is already
     * running or the file is absent. Entries with empty content are skipped, so
     * {"list":[{"content":"abc"},{"content":""}]} yields one entry, "abc".
     */
    private ArrayList<LocalHisttoryInfo> loadHistory() {
        ArrayList<LocalHisttoryInfo> historyList = null;
        if (!loadingHistory) {
            loadingHistory = true;
            String filePath = AppConfig.filesDir + "/local_history.json";
            File historyFile = new File(filePath);
            if (historyFile != null && historyFile.exists()) {
                String json = FileUtils.readFile(historyFile);
                try {
                    JSONObject jobj = new JSONObject(json);
                    if (jobj == null) {
                        historyList = null;
                    } else {
                        JSONArray historyJson = jobj.optJSONArray("list");
                        historyList = new ArrayList<LocalHisttoryInfo>();
                        for (int i = 0; i < historyJson.length(); i++) {
                            JSONObject hist = historyJson.optJSONObject(i);
                            if (hist != null) {
                                String content = hist.optString("content");
                                if (!TextUtils.isEmpty(content)) {
                                    historyList.add(new LocalHisttoryInfo(content));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while parsing deletes the file, so later launches stop tripping
                    // over the same content.
                    historyFile.delete();
                }
            }
            loadingHistory = false;
        }
        return historyList;
    }

    private Runnable saveHistoryTask = new Runnable() {
        @Override
        public void run() {
            saveHistory();
        }
    };

    /**
     * Writes the same shape loadHistory reads, {"timestamp":"...","list":[{"content":"..."}]}.
     * When historyToSave is null, because nothing changed, the file is left untouched.
     */
    private void saveHistory() {
        if (!savingHistory) {
            savingHistory = true;
            if (historyToSave != null) {
                String filePath = AppConfig.filesDir + "/local_history.json";
                JSONObject jobj = new JSONObject();
                try {
                    jobj.put("timestamp", System.currentTimeMillis() + "");
                    JSONArray hists = new JSONArray();
                    for (LocalHisttoryInfo hist : historyToSave) {
                        String content = hist.searchContent;
                        try {
                            JSONObject histJson = new JSONObject();
                            histJson.put("content", content);
                            hists.put(histJson);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    jobj.put("list", hists);
                    FileUtils.writeFile(jobj.toString(), filePath);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            savingHistory = false;
        }
    }

    /**
     * The history is updated before lastKeyword is replaced, so the repeat check compares against
     * the previous search, not this one.
     */
    private void search(String keyword) {
        saveSearchHistory(keyword);
        lastKeyword = keyword;
        hideKeyboard();
        showLoading();
        // Reached only when a caller passes empty text; it shows the generic error without a
        // request.
        if (TextUtils.isEmpty(keyword)) {
            showSearchError(keyword, -1);
        } else {
            String ts = System.currentTimeMillis() + "";
            String URL_SEARCH_LYRIC = "https://api.songfinder.example:8080/csearch/search";
            Params params = new Params.ParamsBuilder()
                    .putString("keywords", keyword)
                    .putString("sources", PrefsStore.getInstance(getApplicationContext()).getSearchSources())
                    .build();
            Header header = new Header("reqData", params.json);

            Request request = new Request.RequestBuilder()
                    .setUrl(URL_SEARCH_LYRIC)
                    .addHeaders(AppConfig.buildSignedHeaders(getApplicationContext(), ts))
                    .addParam(header)
                    .build();
            HttpClient.getInstance().request(request, new Callback() {

                @Override
                public void onError(int errorCode, String erroMessage) {
                    showSearchError(keyword, errorCode);
                }

                @Override
                public void onFailure(okhttp3.Request request) {
                    showSearchError(keyword, -1);
                }

                @Override
                public void onData(Object data) {
                    String json = (String) data;
                    int code = -1;
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        code = jsonObject.optInt("code");
                        if (code == 0) {
                            JSONObject jobj = jsonObject.optJSONObject("content");
                            // A code-0 reply without a list falls through to showSearchError with
                            // code 0, which shows the "nothing found for keyword" message.
                            if (jobj != null && jobj.has("list")) {
                                JSONArray result = jobj.optJSONArray("list");
                                ArrayList<MusicInfo> musics = new ArrayList<MusicInfo>();
                                for (int i = 0; i < result.length(); i++) {
                                    // Each array element becomes one MusicInfo, built from the
                                    // element's JSON object; the result order is the server's
                                    // order.
                                    MusicInfo music = new MusicInfo(result.optJSONObject(i));
                                    musics.add(music);

                                }
                                showSearchResults(musics);
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    showSearchError(keyword, code);
                }
            });
        }
    }

    private void showSearchResults(ArrayList<MusicInfo> musics) {
        searchResults = musics;
        displayResults();
    }

    /**
     * Code 0 means the server answered but returned no list, so the message names the keyword. Any
     * other code, including the -1 used for transport failures, gets the generic error.
     */
    private void showSearchError(String keyword, int errorCode) {
        resultAdapter.setData(null);

        showErrorState(errorCode == 0 ? getString(R.string.search_erro_tip, keyword) : getString(R.string.erro_tip_unknow));
    }

    /**
     * Puts the keyword at the front, removing an earlier copy, and keeps at most 20 entries. For
     * example [a,b,c] becomes [b,a,c] after searching b, and a 21st distinct keyword pushes out
     * the oldest.
     */
    private void saveSearchHistory(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        if (!TextUtils.isEmpty(lastKeyword) && keyword.equals(lastKeyword)) {
            return;
        }
        if (historyList == null) {
            historyList = new ArrayList<LocalHisttoryInfo>();
        }
        historyChanged = true;
        if (historyList.size() > 0) {
            for (int i = 0; i < historyList.size(); i++) {
                LocalHisttoryInfo hist = historyList.get(i);
                if (hist != null && keyword.equals(hist.searchContent)) {
                    historyList.remove(i);
                    break;
                }
            }
        }
        historyList.add(0, new LocalHisttoryInfo(keyword));

        // At most one entry is added per call, so a single removal from the tail keeps the size at
        // 20 or below.
        if (historyList.size() > 20) {
            historyList.remove(historyList.size() - 1);
        }
    }

    /**
     * Counts the play per source, then acts on the play type: it shows the server's message or a
     * toast, opens the web player, or resolves a URL. Only a call with checked true may start a
     * network request.
     */
    private void playMusic(final MusicInfo musicInfo, PlayInfo playInfo, boolean checked) {
        if (musicInfo == null || playInfo == null) {
            return;
        }
        reportEvent(musicInfo.source);
        switch (playInfo.playType) {
            case PlayInfo.PLAY_TYPE_PLAY_NULL:
                if (!TextUtils.isEmpty(playInfo.extra)) {
                    showMessage(playInfo.extra);
                } else {
                    showToast(R.string.erro_tip_cannot_play);
                }
                break;
            case PlayInfo.PLAY_TYPE_PLAY_URL_WEB:
                Intent intent = new Intent(getApplicationContext(), WebMusicPlayActivity.class);
                // NEW_TASK is set because the intent is built on the application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bundle = new Bundle();
                bundle.putParcelable("extra_playinfo", playInfo);
                bundle.putString("extra_title", musicInfo.sName);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case PlayInfo.PLAY_TYPE_REQUEST_URL:
                // A cached entry for this source and hash is replayed with checked false, so a
                // cache hit never triggers another request.
                PlayInfo pi = getPlayInfo(musicInfo.source, musicInfo.hash);
                if (pi != null) {
                    playMusic(musicInfo, pi, false);
                } else if (checked) {
                    requestPlayInfo(musicInfo);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Posts the item's source, hash and file name. On success the returned play info is cached and
     * played; every failure path ends in the same toast.
     */
    private void requestPlayInfo(final MusicInfo musicInfo) {
        Params params = new Params.ParamsBuilder()
                .putInt("source", musicInfo.source)
                .putString("hash", musicInfo.hash)
                .putString("filename", musicInfo.fileName)
                .build();
        Header header = new Header("reqData", params.json);
        String ts = System.currentTimeMillis() + "";
        String URL_PLAY_INFO = "https://api.songfinder.example:8080/csearch/queryplayinfo";
        Request request = new Request.RequestBuilder()
                .setUrl(URL_PLAY_INFO)
                .addHeaders(AppConfig.buildSignedHeaders(getApplicationContext(), ts))
                .addParam(header)
                .build();
        HttpClient.getInstance().request(request, new Callback() {

            @Override
            public void onError(int errorCode, String erroMessage) {
                showPlayError(errorCode);
            }

            @Override
            public void onFailure(okhttp3.Request request) {
                showPlayError(-1);
            }

            @Override
            public void onData(Object data) {
                String json = (String) data;
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    int code = jsonObject.optInt("code");
                    if (code == 0) {
                        JSONObject jobj = jsonObject.optJSONObject("content");
                        if (jobj != null) {
                            PlayInfo playInfo = new PlayInfo(jobj);
                            onPlayInfoReady(musicInfo, playInfo);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showPlayError(-1);
            }

        });
    }

    /**
     * Stores the info under source plus hash before playing, so later taps on the same song skip
     * the request; playing with checked false means no second request is sent from here.
     */
    private void onPlayInfoReady(MusicInfo musicInfo, PlayInfo playInfo) {
        if (playInfo != null) {
            String key = musicInfo.source + musicInfo.hash;
            playInfoCache.put(key, playInfo);
            playMusic(musicInfo, playInfo, false);
        }
    }

    /**
     * Uses the same string concatenation as onPlayInfoReady, so source 3 with hash "x9" is looked
     * up as "3x9".
     */
    private PlayInfo getPlayInfo(int source, String hash) {
        String key = source + hash;
        return playInfoCache.get(key);
    }

    private void showPlayError(int errorCode) {
        showToast(R.string.erro_tip_cannot_play);
    }

    /**
     * The dialog appears when a new version exists and either it differs from the ignored version,
     * or more than seven days (604,800,000 ms) have passed since it was ignored.
     */
    private void showUpdate(UpdateInfo updateInfo) {
        if (updateInfo != null && updateInfo.haveNew) {
            int ignoreVersion = PrefsStore.getInstance(getApplicationContext()).getIgnoreUpgradeVersion();
            long ignoreTime = PrefsStore.getInstance(getApplicationContext()).getIgnoreUpgradeTime();
            if (updateInfo.versionCode != ignoreVersion || System.currentTimeMillis() - ignoreTime > 1000 * 60 * 60 * 24 * 7) {//超过7天
                new UpgradeDialog(this, 2).show(updateInfo);
            }

        }
    }

    // Counts a play per music source under its own pingback key.
    private void reportEvent(int source) {
        // A source that matches none of the known constants counts nothing.
        switch (source) {
            case MusicInfo.SOURCE_TYPE_QQ:
                PingbackManager.getInstance(getApplicationContext()).incrementCount("b3");
                break;
            case MusicInfo.SOURCE_TYPE_NETEASE:
                PingbackManager.getInstance(getApplicationContext()).incrementCount("b4");
                break;
            case MusicInfo.SOURCE_TYPE_KUGOU:
                PingbackManager.getInstance(getApplicationContext()).incrementCount("b5");
                break;
            case MusicInfo.SOURCE_TYPE_KUWO:
                PingbackManager.getInstance(getApplicationContext()).incrementCount("b6");
                break;
            case MusicInfo.SOURCE_TYPE_BAIDU:
                PingbackManager.getInstance(getApplicationContext()).incrementCount("b7");
                break;
            case MusicInfo.SOURCE_TYPE_XIAMI:
                PingbackManager.getInstance(getApplicationContext()).incrementCount("b8");
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_music_search_clear:
                searchEdit.setText("");
                showHistory();
                hideKeyboard();
                break;
            case R.id.tv_music_search_canel:
                closeSearchPage();
                break;
            case R.id.tv_search_clearall:
                clearHistory();
                break;
            case R.id.iv_main_setting:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Views are bound before setupListeners and showMainPage touch them. The upgrade check is
     * posted one second later through the handler rather than run inline.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.statusBarTint.setColor(R.color.color_main_bg);
        setContentView(R.layout.activity_music_search);
        initMainViews();
        initSearchViews();
        setupListeners();
        showMainPage();
        handler.sendEmptyMessageDelayed(MSG_DELAY_UPGRADE, 1000);
        schedulePingback();
    }

    /**
     * shutdown lets the already-queued save finish. The handler is nulled after its queue is
     * emptied, so a load finishing late finds it null and sends nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PingbackManager.getInstance(getApplicationContext()).saveToFile();
        executor.shutdown();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Sends pingbacks at once if an hour or more has passed since the last send. Otherwise it sets
     * an RTC alarm for the moment the hour completes, so a send 20 minutes ago gives an alarm 40
     * minutes from now.
     */
    private void schedulePingback() {
        long lastTime = PrefsStore.getInstance(getApplicationContext()).getLastSendPingbackTime();
        long timeSpan = System.currentTimeMillis() - lastTime;
        Logger.debug(TAG, "sendPingback diff=" + timeSpan);
        if (timeSpan >= 1000 * 60 * 60) {
            PingbackManager.getInstance(getApplicationContext()).send();
        } else {
            Intent intent = new Intent();
            intent.setAction("ACTION_SENDPINGBACK");
            // Request code 0 and no flags; the broadcast carries only the custom action string.
            PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
            long triggerAtMillis = System.currentTimeMillis() + (1000 * 60 * 60 - timeSpan);
            //定时任务
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            am.set(AlarmManager.RTC, triggerAtMillis, pIntent);
        }
    }

    /**
     * Back closes the app from the main page, and from the search page it runs the animated close
     * instead; it is consumed either way.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isMainPageShown()) {
                finish();
            } else {
                closeSearchPage();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Clearing the flag at each start means onStop saves only edits made while this activity was
     * visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        reportAlive();
        historyChanged = false;
    }


    /**
     * The copy is taken here on the main thread and handed to the executor, so the save never
     * reads the list the UI may still change.
     */
    @Override
    protected void onStop() {
        super.onStop();
        reportAlive();
        historyToSave = historyChanged && historyList != null ? new ArrayList<LocalHisttoryInfo>(historyList) : null;
        executor.execute(saveHistoryTask);
    }

    // Reports an alive ping to the server at most once per calendar date.
    private void reportAlive() {
        String lastDate = PrefsStore.getInstance(getApplicationContext()).getLastAliveTime();
        final long now = System.currentTimeMillis();
        final String date = DateFormatter.formatDate(now);
        // The request is skipped when the formatted date equals the stored one. The date is stored
        // only on a code-0 reply, so a failed ping is retried at the next start or stop.
        if (!date.equals(lastDate)) {
            String ts = now + "";
            String URL_ALIVE_ADD = "https://api.songfinder.example:8080/alive/add";
            Header header = new Header("reqData", "{}");
            Request request = new Request.RequestBuilder()
                    .setUrl(URL_ALIVE_ADD)
                    .addHeaders(AppConfig.buildSignedHeaders(getApplicationContext(), ts))
                    .addParam(header)
                    .build();
            HttpClient.getInstance().request(request, new Callback() {

                @Override
                public void onError(int errorCode, String erroMessage) {

                }

                @Override
                public void onFailure(okhttp3.Request request) {

                }

                @Override
                public void onData(Object data) {
                    String json = (String) data;
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        int code = jsonObject.optInt("code");
                        if (code == 0) {
                            PrefsStore.getInstance(getApplicationContext()).setLastAliveTime(date);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            });
        }
    }
}
