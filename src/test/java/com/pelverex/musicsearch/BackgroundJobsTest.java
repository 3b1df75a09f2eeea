/*
 * Tests of the main screen's work besides searching. They cover the automatic upgrade prompt and
 * its seven-day ignore, the daily alive report, and the saving, restoring and sending of usage
 * stats. They also cover HttpClient's signed headers and how it hands answers over. Each test
 * talks to the local server started by the base class and calls endProcess where a later app start
 * is needed, so the singletons are rebuilt.
 */
package com.pelverex.musicsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.view.inputmethod.EditorInfo;

import com.pelverex.musicsearch.a.AppConfig;
import com.pelverex.musicsearch.a.PrefsStore;
import com.pelverex.musicsearch.b.Callback;
import com.pelverex.musicsearch.b.Header;
import com.pelverex.musicsearch.b.HttpClient;
import com.pelverex.musicsearch.b.Request;
import com.pelverex.musicsearch.ui.activity.MusicSearchActivity;
import com.pelverex.musicsearch.util.DateFormatter;
import com.pelverex.musicsearch.util.FileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

public class BackgroundJobsTest extends AppTestSupport {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Starts the main screen and advances the looper one second, so anything posted within that
	 * time has run.
	 */
	private MusicSearchActivity startMainScreenAndWaitOneSecond() {
		MusicSearchActivity activity = Robolectric.setupActivity(MusicSearchActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return activity;
	}

	/** Lets any answer to the upgrade query arrive. */
	private static void settle() throws Exception {
		// 50 rounds of a 20 ms sleep and an idle give about a second for server answers from other
		// threads to be posted and run. This is used where a test must show that nothing happens,
		// so waitFor has no condition to wait on.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void upgradePromptCanBeIgnoredForSevenDays() throws Exception {
		startMainScreenAndWaitOneSecond();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New version 1.1.0", shadowOf(dialog).getTitle().toString());
		// The negative button is the type 2 ignore button, and it must record versionCode 2 and a
		// time within the last minute.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, PrefsStore.getInstance(app).getIgnoreUpgradeVersion());
		assertTrue(System.currentTimeMillis() - PrefsStore.getInstance(app).getIgnoreUpgradeTime() < 60000);

		// reset forgets the last dialog, so the next start can be shown to raise none while the
		// ignore is recent.
		ShadowAlertDialog.reset();
		startMainScreenAndWaitOneSecond();
		settle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Backdating the ignore by 8 days (8 × 24 × 60 × 60 × 1000 = 691,200,000 ms) passes the
		// seven-day limit, so the prompt returns.
		PrefsStore.getInstance(app).setIgnoreUpgradeTime(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
		startMainScreenAndWaitOneSecond();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	@Test
	public void aliveIsReportedOnceADayAndStoredOnlyOnSuccess() throws Exception {
		final String today = DateFormatter.formatDate(System.currentTimeMillis());
		// With the server down the alive report fails, and the stored time stays at its default
		// "0".
		server.stop();
		server = null;
		Robolectric.buildActivity(MusicSearchActivity.class).setup().pause().stop();
		settle();
		assertEquals("0", PrefsStore.getInstance(app).getLastAliveTime());

		startServer();
		ActivityController<MusicSearchActivity> first = Robolectric.buildActivity(MusicSearchActivity.class).setup();
		// The stored value is the day string from DateFormatter, written only after a report
		// succeeds.
		waitFor(() -> today.equals(PrefsStore.getInstance(app).getLastAliveTime()));
		first.pause().stop();
		Robolectric.buildActivity(MusicSearchActivity.class).setup().pause().stop();
		settle();
		// The day's map has a single entry with count 1, so the second start on the same day sent
		// no further report.
		Map<String, Integer> reports = server.aliveReports.get(today);
		assertEquals(1, reports.size());
		assertEquals(Integer.valueOf(1), reports.values().iterator().next());
	}

	@Test
	public void usageStatsAreSavedRestoredAndSentByTheAlarm() throws Exception {
		ActivityController<MusicSearchActivity> controller = Robolectric.buildActivity(MusicSearchActivity.class).setup();
		MusicSearchActivity activity = controller.get();
		// no stats yet: the start only arms the hourly alarm
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Right after start, the next scheduled alarm is the one whose PendingIntent carries
		// ACTION_SENDPINGBACK.
		assertEquals("ACTION_SENDPINGBACK", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());

		EditText edit = (EditText) activity.findViewById(R.id.et_music_search);
		edit.setText("summer");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		final ListView list = (ListView) activity.findViewById(R.id.lv_music_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// Clicking the one result row counts toward stat b5, and destroying the activity writes
		// the pending stats to pingback.json under key B.
		list.getAdapter().getView(0, null, list).performClick();
		controller.pause().stop().destroy();
		File cache = new File(AppConfig.filesDir, "pingback.json");
		assertEquals(1, new JSONObject(FileUtils.readFile(cache)).getJSONObject("B").getInt("b5"));

		// a new process restores the saved stats, and the alarm sends them
		endProcess();
		AppConfig.getInstance(app);
		waitFor(() -> !cache.exists());
		shadowOf(Looper.getMainLooper()).idle();
		// The server and its totals live across tests, so the check is relative to the value
		// before sending.
		int before = server.statTotals.getOrDefault("b5", 0);
		alarms.getNextScheduledAlarm().operation.send();
		// lastSendPingbackTime turning positive marks a completed send.
		waitFor(() -> PrefsStore.getInstance(app).getLastSendPingbackTime() > 0);
		assertEquals(Integer.valueOf(before + 1), server.statTotals.get("b5"));

		// cleared on code 0: the next alarm has nothing to send
		alarms.getNextScheduledAlarm().operation.send();
		// A second firing with nothing left must leave b5 unchanged; settle gives a send time to
		// arrive if one were made.
		settle();
		assertEquals(Integer.valueOf(before + 1), server.statTotals.get("b5"));
	}

	@Test
	public void savedStatsOlderThanADayAreDroppedUnread() throws Exception {
		// 25 hours (25 × 60 × 60 × 1000 = 90,000,000 ms) is past the one-day limit, so the fresh
		// start deletes the file without reading it.
		File cache = new File(app.getFilesDir(), "pingback.json");
		FileUtils.writeFile("{\"B\":{\"b9\":4}}", cache.getPath());
		PrefsStore.getInstance(app).setLastSavePingbackTime(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
		endProcess();
		AppConfig.getInstance(app);
		assertFalse(cache.exists());
		int before = server.statTotals.getOrDefault("b9", 0);
		Robolectric.setupActivity(MusicSearchActivity.class);
		settle();
		// b9's total is unchanged, so the dropped stats were never sent.
		assertEquals(before, (int) server.statTotals.getOrDefault("b9", 0));
	}

	@Test
	public void signedRequestsAndParsedAnswers() throws Exception {
		// Headers signed for "123" must come in this order, with x-did seventh at index 6.
		ArrayList<Header> headers = AppConfig.buildSignedHeaders(app, "123");
		StringBuilder names = new StringBuilder();
		for (Header h : headers) {
			names.append(h.name).append(' ');
		}
		assertEquals("x-ch x-aid x-vcode x-vname x-ts x-sign x-did ", names.toString());
		// a worker thread signs with the same device id
		final Object[] signed = new Object[1];
		// Signing from a non-main thread must not throw and must give the same x-did as the main
		// thread.
		Thread worker = new Thread(() -> {
			try {
				signed[0] = AppConfig.buildSignedHeaders(app, "123").get(6).value;
			} catch (RuntimeException e) {
				signed[0] = e;
			}
		});
		worker.start();
		worker.join();
		assertEquals(headers.get(6).value, signed[0]);

		final Object[] got = new Object[2];
		Callback callback = new Callback() {
			public void onError(int code, String message) {
				got[0] = code;
				got[1] = message;
			}
			public void onFailure(okhttp3.Request request) {
				got[0] = "failed";
			}
			public void onData(Object data) {
				got[0] = "data";
				got[1] = data;
			}
		};
		String url = "https://api.songfinder.example:8080/upgrade/query";
		HttpClient.getInstance().requestAndParse(new Request.RequestBuilder().setUrl(url).addHeaders(headers)
				.addParam(new Header("reqData", "{\"versionCode\":\"1\"}")).build(), callback, true);
		waitFor(() -> got[0] != null);
		assertEquals("data", got[0]);
		assertTrue(new JSONObject((String) got[1]).getBoolean("haveNew"));

		// a sign that does not match x-ts is refused, and the code and message reach onError
		got[0] = null;
		// Index 4 is x-ts, edited here after x-sign was already computed.
		headers.get(4).value = "124";
		HttpClient.getInstance().requestAndParse(new Request.RequestBuilder().setUrl(url).addHeaders(headers)
				.addParam(new Header("reqData", "{}")).build(), callback, true);
		waitFor(() -> got[0] != null);
		assertEquals(401, got[0]);
		assertEquals("bad sign", got[1]);

		// unparsed: the raw body goes to onData
		got[0] = null;
		// With the same refused headers, the 401 comes back inside the body given to onData, not
		// through onError.
		HttpClient.getInstance().request(new Request.RequestBuilder().setUrl(url).addHeaders(headers).build(), callback);
		waitFor(() -> got[0] != null);
		assertEquals(401, new JSONObject((String) got[1]).getInt("code"));
	}
}
