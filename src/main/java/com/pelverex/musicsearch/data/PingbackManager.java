/*
 * Collects usage statistics in memory, uploads them as JSON, and keeps unsent data across restarts
 * in a cache file. putValue stores the latest value per key in one map, while putIntValue and
 * incrementCount add to running totals in another, and both set the modified flag. send re-arms an
 * hourly alarm broadcast and, only when modified, posts the toJson output with sections A and B.
 * saveToFile writes the same JSON to pingback.json, and loadCache reads it back on a worker thread
 * and adds it into the maps through the handler.
 */
package com.pelverex.musicsearch.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelverex.musicsearch.a.AppConfig;
import com.pelverex.musicsearch.a.PrefsStore;
import com.pelverex.musicsearch.b.Callback;
import com.pelverex.musicsearch.b.Header;
import com.pelverex.musicsearch.b.HttpClient;
import com.pelverex.musicsearch.b.Request;
import com.pelverex.musicsearch.util.FileUtils;
import com.pelverex.musicsearch.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class PingbackManager {

	/**
	 * Created by the first getInstance call, whose Context is the one kept for alarms, prefs and
	 * requests.
	 */
	private static PingbackManager instance;
	private static final String TAG = PingbackManager.class.getName();
	private static final Object lock = new Object();
	private Context context;
	/**
	 * Latest value per key, serialized under A; a later put replaces the earlier value.
	 */
	private HashMap<String, Object> objectStats = new HashMap<>();
	/**
	 * Running totals per key, serialized under B; puts add rather than replace.
	 */
	private HashMap<String, Integer> intStats = new HashMap<>();
	/**
	 * One worker thread, so cache reads run one at a time off the caller's thread.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * True once data has been put; send skips the upload while it is false.
	 */
	private boolean modified = false;

	/**
	 * Bound to the looper of the thread that created the manager, so restoreStats runs there and
	 * the loadCache worker never touches the maps; message 1 carries a parsed JSONObject.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					JSONObject obj = (JSONObject) msg.obj;
					restoreStats(obj);
					break;
			}
		}

	};

	private PingbackManager(Context context) {
		this.context = context;
	}

	/**
	 * Later calls ignore their context argument and return the first instance.
	 */
	public static PingbackManager getInstance(Context context) {
		if (instance == null) {
			synchronized (PingbackManager.class) {
				if (instance == null) {
					instance = new PingbackManager(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Entries under A overwrite current values through putValue; entries under B add to current
	 * totals through putIntValue, so a cached count of 3 plus a live count of 2 gives 5. A failing
	 * entry is skipped and the loop goes on.
	 */
	private void restoreStats(JSONObject json) {
		if (json != null) {
			try {
				if (json.has("A")) {
					JSONObject jsonObject = json.optJSONObject("A");
					Iterator<String> iter = jsonObject.keys();
					while (iter.hasNext()) {
						try {
							String key = iter.next();
							Object value = jsonObject.opt(key);
							putValue(key, value);
						} catch (Exception e) {
						}
					}
				}
				if (json.has("B")) {
					JSONObject jsonObject = json.optJSONObject("B");
					Iterator<String> iter = jsonObject.keys();
					while (iter.hasNext()) {
						try {
							String key = iter.next();
							// optInt gives 0 for a value that can't be read as a number, which
							// adds nothing to the total.
							int value = jsonObject.optInt(key);
							putIntValue(key, value);
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds {"A": {...}, "B": {...}}, leaving out a section whose map is empty; with both empty
	 * it returns an empty object.
	 */
	private JSONObject toJson() {
		JSONObject json = new JSONObject();
		if (!objectStats.isEmpty()) {
			JSONObject aJson = new JSONObject();
			for (String name : objectStats.keySet()) {
				Object value = objectStats.get(name);
				try {
					aJson.put(name, value);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				json.put("A", aJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!intStats.isEmpty()) {
			JSONObject bJson = new JSONObject();
			for (String name : intStats.keySet()) {
				Integer value = intStats.get(name);
				try {
					bJson.put(name, value);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				json.put("B", bJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	/**
	 * Same path that saveToFile writes and loadCache reads.
	 */
	private void deleteCacheFile() {
		String file = AppConfig.filesDir + "/pingback.json";
		File f = new File(file);
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * Re-arms the alarm before anything else, even with nothing to send, so the receiver keeps
	 * calling back; an equal intent with request code 0 yields the same PendingIntent, so set
	 * replaces the pending alarm rather than adding one.
	 */
	public void send() {
		// schedule the next send in one hour
		Intent intent = new Intent();
		intent.setAction("ACTION_SENDPINGBACK");
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		// 60 * 60 * 1000 = 3,600,000 ms, one hour; RTC does not wake the device, so the alarm may
		// fire late while it sleeps.
		long next_time = System.currentTimeMillis() + 60 * 60 * 1000;
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, next_time, pi);

		Logger.debug(TAG, "sendPingback mIsModified=" + modified);
		if (modified) {
			final long now = System.currentTimeMillis();
			// The current time in ms, as text, feeds buildSignedHeaders and is stored as the last
			// send time on success.
			String nonce = now + "";
			JSONObject json = toJson();
			if (json != null) {
				String jsonStr = json.toString();
				if (!TextUtils.isEmpty(jsonStr)) {
					// Snapshots taken before the request so the success path subtracts exactly
					// what went out and keeps anything added meanwhile.
					final HashMap<String, Object> sentObjects = new HashMap<>(objectStats);
					final HashMap<String, Integer> sentInts = new HashMap<>(intStats);
					// The whole stats JSON travels as the reqData parameter.
					Header header = new Header("reqData", jsonStr);
					String url = "https://stats.example:8080/appcount/add";
					Request request = new Request.RequestBuilder().setUrl(url)
							.addHeaders(AppConfig.buildSignedHeaders(context, nonce)).addParam(header).build();
					HttpClient.getInstance().request(request, new Callback() {

						@Override
						public void onError(int code, String message) {
						}

						@Override
						public void onFailure(okhttp3.Request request) {
						}

						@Override
						public void onData(Object data) {
							try {
								JSONObject json = new JSONObject((String) data);
								// Only code 0 takes off what was sent; values put while the request
								// was out stay. Otherwise all stay and go out with the next send.
								if (json.optInt("code") == 0) {
									// An object entry goes only if key and value both still match
									// the snapshot, so a value replaced since the send stays.
									objectStats.entrySet().removeAll(sentObjects.entrySet());
									for (String key : sentInts.keySet()) {
										Integer count = intStats.get(key);
										// Subtracts the sent total: 5 sent with 7 now leaves 2; 5
										// or less now, or a removed key, drops the key.
										if (count == null || count <= sentInts.get(key)) {
											intStats.remove(key);
										} else {
											intStats.put(key, count - sentInts.get(key));
										}
									}
									modified = !objectStats.isEmpty() || !intStats.isEmpty();
									// The cache file may hold counts that were just sent, so it is
									// removed to keep them from being restored and counted twice.
									deleteCacheFile();
									PrefsStore.getInstance(context).setLastSendPingbackTime(now);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		}
	}

	public void incrementCount(String key) {
		putIntValue(key, 1);
	}

	/**
	 * Adds value to any existing total, so calls with 3 and then 4 store 7; a negative value
	 * lowers it.
	 */
	public void putIntValue(String key, int value) {
		if (intStats.get(key) != null) {
			value += intStats.get(key);
		}
		intStats.put(key, value);
		modified = true;
		Logger.debug(TAG, "putStatisticBValue key[" + key + "] value=" + value);
	}

	public void putValue(String key, Object value) {
		objectStats.put(key, value);
		modified = true;
		Logger.debug(TAG, "putStatisticAValue key[" +
			key + "] value=" + value);
	}

	/**
	 * The file is deleted and rewritten with the current maps, and the save time that loadCache
	 * checks is recorded; with both maps empty the file still gets {}.
	 */
	public void saveToFile() {
		Logger.debug(TAG, "savePingbackToFile");
		JSONObject json = toJson();
		if (json == null) {
			deleteCacheFile();
		} else {
			String jsonStr = json.toString();
			if (TextUtils.isEmpty(jsonStr)) {
				deleteCacheFile();
			} else {
				String file = AppConfig.filesDir + "/pingback.json";
				deleteCacheFile();
				PrefsStore.getInstance(context).setLastSavePingbackTime(System.currentTimeMillis());
				FileUtils.writeFile(json.toString(), file);
			}
		}
	}

	/**
	 * A cache saved more than 24 hours ago (86,400,000 ms) is deleted unread; otherwise the worker
	 * reads and parses it and posts it to the handler, so restoreStats runs on the handler's
	 * thread.
	 */
	public void loadCache() {
		long lastSavePingback = PrefsStore.getInstance(context).getLastSavePingbackTime();
		final long now = System.currentTimeMillis();
		Logger.debug(TAG, "readCache");
		if (now - lastSavePingback > 24 * 60 * 60 * 1000) {
			deleteCacheFile();
		} else {
			executor.execute(new Runnable() {

				@Override
				public void run() {
					String file = AppConfig.filesDir + "/pingback.json";
					File f = new File(file);
					String fileContent = FileUtils.readFile(f);
					Logger.debug(TAG, "readCache execute data=" + fileContent);
					try {
						JSONObject jsonObject = new JSONObject(fileContent);
						Message msg = Message.obtain(handler, 1);
						msg.obj = jsonObject;
						handler.sendMessage(msg);
					} catch (Exception e) {
					} finally {
						if (f.exists()) {
							f.delete();
						}
					}
				}

			});
		}

	}

	/**
	 * Drops all collected values without sending them and clears the modified flag.
	 */
	public void reset() {
		this.modified = false;
		if (this.intStats != null) {
			this.intStats.clear();
		}
		if (this.objectStats != null) {
			this.objectStats.clear();
		}
	}
}
