/*
 * Robolectric tests of the search page of MusicSearchActivity against the local server. They cover
 * opening and closing the page, results and error states, the 20-entry search history kept in
 * local_history.json, and how a tapped result plays according to its type. Helpers drive the
 * screen through touches, editor actions and key events, then advance or wait on the main looper.
 */
package com.pelverex.musicsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverex.musicsearch.a.AppConfig;
import com.pelverex.musicsearch.data.bean.PlayInfo;
import com.pelverex.musicsearch.ui.activity.MusicSearchActivity;
import com.pelverex.musicsearch.ui.activity.WebMusicPlayActivity;
import com.pelverex.musicsearch.util.FileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class MusicSearchTest extends AppTestSupport {

	private ActivityController<MusicSearchActivity> controller;
	private MusicSearchActivity activity;

	/**
	 * setup runs the activity up to resumed, and idle runs whatever it posted for now.
	 */
	private void openMainScreen() throws Exception {
		controller = Robolectric.buildActivity(MusicSearchActivity.class).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void openSearchPage() {
		View mainSearch = activity.findViewById(R.id.et_main_search);
		// A touch down and up on the main search box opens the search page; 600 ms of looper time
		// lets delayed work posted within that span run.
		mainSearch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		mainSearch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	private void search(String keyword) throws Exception {
		EditText edit = (EditText) activity.findViewById(R.id.et_music_search);
		edit.setText(keyword);
		// IME_ACTION_SEARCH starts the search, and waiting for the loading page to go GONE covers
		// results, no results and errors alike.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		final View loading = activity.findViewById(R.id.ll_loading_page);
		waitFor(() -> loading.getVisibility() == View.GONE);
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.lv_music_list);
	}

	private View row(int position) {
		// Builds a fresh row view from the adapter instead of finding a laid-out child, so rows
		// can be read without any layout pass.
		return list().getAdapter().getView(position, null, list());
	}

	private String rowText(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	private String historyTexts() {
		StringBuilder sb = new StringBuilder();
		ListAdapter adapter = list().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Joins the first-line text of every row with commas, for example "song 21,rain,song
			// 20".
			sb.append(i == 0 ? "" : ",").append(rowText(i, R.id.tv_music_first));
		}
		return sb.toString();
	}

	private void pressBack() {
		// Back is sent as a down event and then an up event, as a real key press delivers it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	@Test
	public void searchPageOpensWithHistoryAndClosesByCancelOrBack() throws Exception {
		openMainScreen();
		View mainPage = activity.findViewById(R.id.rl_main_page);
		View searchPage = activity.findViewById(R.id.rl_search_page);
		openSearchPage();
		assertEquals(View.VISIBLE, searchPage.getVisibility());
		assertFalse(mainPage.isShown());
		assertEquals("Search history", ((TextView) activity.findViewById(R.id.tv_search_result_title)).getText().toString());

		activity.findViewById(R.id.tv_music_search_canel).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(mainPage.isShown());
		assertEquals(View.GONE, searchPage.getVisibility());

		openSearchPage();
		// The first back closes only the search page; the second finishes the activity.
		pressBack();
		assertTrue(mainPage.isShown());
		assertFalse(activity.isFinishing());
		pressBack();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void searchShowsRowsNoResultTipAndEmptyKeywordToast() throws Exception {
		openMainScreen();
		openSearchPage();
		search("rain");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_search_result).getVisibility());
		assertEquals("Search results", ((TextView) activity.findViewById(R.id.tv_search_result_title)).getText().toString());
		assertEquals(3, list().getAdapter().getCount());
		assertEquals("Morning Rain", rowText(0, R.id.tv_music_first));
		// The second line joins two fields with a middle dot and no spaces.
		assertEquals("Lena Park·Blue Hours", rowText(0, R.id.tv_music_second));
		ImageView logo = (ImageView) row(0).findViewById(R.id.iv_music_right);
		// getCreatedFromResId tells which drawable resource the row's right icon was made from.
		assertEquals(R.drawable.ic_music_logo_qq, shadowOf(logo.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, activity.findViewById(R.id.tv_music_search_erro).getVisibility());

		search("no such song");
		TextView error = (TextView) activity.findViewById(R.id.tv_music_search_erro);
		assertEquals(View.VISIBLE, error.getVisibility());
		// No results shows the tip with the keyword quoted and hides the result list.
		assertEquals("No results for \"no such song\"", error.getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.ll_search_result).getVisibility());

		EditText edit = (EditText) activity.findViewById(R.id.et_music_search);
		edit.setText("");
		// An empty keyword is refused with a toast before any request, so no waiting is needed.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Please enter a keyword", ShadowToast.getTextOfLatestToast());

		server.stop();
		server = null;
		// With the server stopped, the failed request shows the generic error text in the same tip
		// view.
		search("rain");
		assertEquals("Something went wrong, please try again later", error.getText().toString());
	}

	@Test
	public void historyIsNewestFirstWithoutRepeatsKeptAcrossRestartsAndEditable() throws Exception {
		openMainScreen();
		openSearchPage();
		// 21 searches, then "rain", then a repeat of "song 21" test the 20-entry cap, the removal
		// of repeats and the move to the front. The list starts song 21, rain, song 20, and with
		// song 1 and song 2 pushed out it ends at song 3.
		for (int i = 1; i <= 21; i++) {
			search("song " + i);
		}
		search("rain");
		search("song 21");
		// Clearing the search box shows the history list in place of results.
		activity.findViewById(R.id.iv_music_search_clear).performClick();
		assertEquals(20, list().getAdapter().getCount());
		assertTrue(historyTexts().startsWith("song 21,rain,song 20,song 19,"));
		assertTrue(historyTexts().endsWith("song 3"));
		controller.pause().stop().destroy();
		final File file = new File(AppConfig.filesDir, "local_history.json");
		// The file is written after destroy without the test being told, so the test waits until
		// the last entry, song 3, is in it.
		waitFor(() -> file.exists() && FileUtils.readFile(file).contains("song 3"));
		assertEquals(20, new JSONObject(FileUtils.readFile(file)).getJSONArray("list").length());

		openMainScreen();
		openSearchPage();
		waitFor(() -> list().getAdapter().getCount() == 20);
		assertTrue(historyTexts().startsWith("song 21,rain,"));

		// Tapping history row 1, "rain", searches it again and moves it to the front, as the next
		// history read shows.
		row(1).performClick();
		waitFor(() -> activity.findViewById(R.id.ll_loading_page).getVisibility() == View.GONE);
		assertEquals("rain", ((EditText) activity.findViewById(R.id.et_music_search)).getText().toString());
		assertEquals("Morning Rain", rowText(0, R.id.tv_music_first));

		activity.findViewById(R.id.iv_music_search_clear).performClick();
		assertTrue(historyTexts().startsWith("rain,song 21,song 20,"));
		// The right icon on a history row deletes that entry: 20 entries less rain leaves 19.
		row(0).findViewById(R.id.iv_music_right).performClick();
		assertTrue(historyTexts().startsWith("song 21,song 20,"));
		assertEquals(19, list().getAdapter().getCount());
		// Clear-all empties the list and hides its own button; stopping the activity then saves
		// the empty list.
		activity.findViewById(R.id.tv_search_clearall).performClick();
		assertEquals(0, list().getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.tv_search_clearall).getVisibility());
		controller.pause().stop();
		waitFor(() -> new JSONObject(FileUtils.readFile(file)).getJSONArray("list").length() == 0);
	}

	@Test
	public void playEachType() throws Exception {
		openMainScreen();
		openSearchPage();
		search("summer");
		// The "summer" and "paper" results only raise a toast, one pointing to the source's own
		// app and one saying the song cannot be played.
		row(0).performClick();
		assertEquals("Listen to this song in the source's own app", ShadowToast.getTextOfLatestToast());
		search("paper");
		row(0).performClick();
		assertEquals("This song cannot be played", ShadowToast.getTextOfLatestToast());

		search("old river");
		// A web-type result starts WebMusicPlayActivity with the title and PlayInfo extras, and
		// the player is then built from that same intent.
		row(0).performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebMusicPlayActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("Old River", web.getStringExtra("extra_title"));
		assertEquals("https://api.songfinder.example:8080/play/xm-006",
				((PlayInfo) web.getParcelableExtra("extra_playinfo")).url);
		WebMusicPlayActivity player = Robolectric.buildActivity(WebMusicPlayActivity.class, web).setup().get();
		assertEquals("Old River", ((TextView) player.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("https://api.songfinder.example:8080/play/xm-006",
				shadowOf((WebView) player.findViewById(R.id.wv_music_play)).getLastLoadedUrl());

		search("city lights");
		// This type asks the server first, so nothing starts on the tap itself; the player starts
		// once the answer arrives.
		row(0).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		PlayInfo asked = shadowOf(activity).getNextStartedActivity().getParcelableExtra("extra_playinfo");
		assertEquals("https://api.songfinder.example:8080/play/bd-005", asked.url);
		// the answer is cached: the second tap plays at once, without asking the server
		row(0).performClick();
		Intent cached = shadowOf(activity).getNextStartedActivity();
		assertNotNull(cached);
		assertEquals(asked.url, ((PlayInfo) cached.getParcelableExtra("extra_playinfo")).url);
	}
}
