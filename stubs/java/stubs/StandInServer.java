/*
 * Stand-in server for the three servers the app names and that can't be had here:
 * api.songfinder.example (/csearch/search, /csearch/queryplayinfo, /upgrade/query, /alive/add),
 * www.service.example (/feedback/feed, /upgrade/query) and stats.example (/appcount/add).
 * One HTTPS server on 127.0.0.1:8080 answers all three by path; stubs/hosts points the three names
 * at it (-Djdk.net.hosts.file). Its key pair, target/stand-in.p12, is made by the build with
 * keytool for the three names, and the test JVM trusts it (-Djavax.net.ssl.trustStore). It checks
 * every request's x-sign, searches stubs/catalog.json, offers stubs/release.json as the latest
 * version, appends feedback to a log file and keeps the alive and usage counts in memory.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	private static final String SIGN_SECRET = "YOUR_SIGN_SECRET";
	private static final File KEY_STORE = new File("target/stand-in.p12");
	private static final char[] KEY_STORE_PASSWORD = "stand-in".toCharArray();

	private final File dataDir;
	private final File feedbackLog;
	private HttpsServer server;

	/** Usage stats: the "B" counts summed over every upload, the "A" values as last sent. */
	public final Map<String, Integer> statTotals = new HashMap<>();
	public final Map<String, Object> statValues = new HashMap<>();
	/** Alive reports by day, counted per device (x-did). */
	public final Map<String, Map<String, Integer>> aliveReports = new HashMap<>();

	public StandInServer(File dataDir, File feedbackLog) {
		this.dataDir = dataDir;
		this.feedbackLog = feedbackLog;
	}

	public static void main(String[] args) throws IOException {
		File log = new File(args.length > 0 ? args[0] : "target/feedback.log");
		new StandInServer(new File("stubs"), log).start(8080);
		System.out.println("stand-in server on https://127.0.0.1:8080, feedback log " + log);
	}

	public void start(int port) throws IOException {
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
		server.createContext("/", this::handle);
		server.start();
	}

	private static SSLContext tlsContext() throws IOException {
		try (InputStream in = Files.newInputStream(KEY_STORE.toPath())) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, KEY_STORE_PASSWORD);
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, KEY_STORE_PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		JSONObject answer;
		try {
			Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
			String ts = exchange.getRequestHeaders().getFirst("x-ts");
			String did = exchange.getRequestHeaders().getFirst("x-did");
			String sign = exchange.getRequestHeaders().getFirst("x-sign");
			if (ts == null || did == null || sign == null || !sign.equals(md5(String.format(
					"x-ts=%s&x-ch=android&x-did=%s&secret=%s", ts, did, SIGN_SECRET)))) {
				answer = error(401, "bad sign");
			} else {
				String reqData = form.get("reqData");
				answer = route(exchange.getRequestURI().getPath(),
						new JSONObject(reqData == null ? "{}" : reqData), did);
			}
		} catch (JSONException e) {
			answer = error(400, "bad reqData: " + e.getMessage());
		} catch (Exception e) {
			answer = error(500, String.valueOf(e));
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized JSONObject route(String path, JSONObject req, String did) throws Exception {
		switch (path) {
			case "/csearch/search":
				return search(req.optString("keywords"), req.optString("sources"));
			case "/csearch/queryplayinfo":
				return queryPlayInfo(req.optString("source"), req.optString("hash"));
			case "/upgrade/query":
				return upgrade(req.optInt("versionCode"));
			case "/feedback/feed":
				return feedback(req);
			case "/alive/add":
				String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
				aliveReports.computeIfAbsent(day, k -> new HashMap<>()).merge(did, 1, Integer::sum);
				return ok(new JSONObject().put("devices", aliveReports.get(day).size()));
			case "/appcount/add":
				return appCount(req);
			default:
				return error(404, "no such path: " + path);
		}
	}

	private JSONObject search(String keywords, String sources) throws Exception {
		String keyword = keywords.toLowerCase();
		Set<String> wanted = new HashSet<>();
		for (String s : sources.split("\\|")) {
			wanted.add(s.trim());
		}
		JSONArray list = new JSONArray();
		JSONArray catalog = readJson("catalog.json").getJSONArray("songs");
		for (int i = 0; i < catalog.length(); i++) {
			JSONObject song = catalog.getJSONObject(i);
			JSONObject album = song.optJSONObject("ablumInfo");
			String text = (song.optString("sName") + "\n" + song.optString("singer") + "\n"
					+ (album == null ? "" : album.optString("name"))).toLowerCase();
			if (!keyword.isEmpty() && text.contains(keyword) && wanted.contains(song.optString("source"))) {
				JSONObject item = new JSONObject(song.toString());
				item.remove("playable");
				list.put(item);
			}
		}
		JSONObject content = new JSONObject();
		if (list.length() > 0) {
			content.put("list", list);
		}
		return ok(content);
	}

	private JSONObject queryPlayInfo(String source, String hash) throws Exception {
		JSONArray catalog = readJson("catalog.json").getJSONArray("songs");
		for (int i = 0; i < catalog.length(); i++) {
			JSONObject song = catalog.getJSONObject(i);
			if (song.optString("source").equals(source) && song.optString("hash").equals(hash)
					&& song.has("playable")) {
				return ok(song.getJSONObject("playable"));
			}
		}
		return error(404, "unknown song");
	}

	private JSONObject upgrade(int versionCode) throws Exception {
		JSONObject release = readJson("release.json");
		release.put("haveNew", release.getInt("versionCode") > versionCode);
		return ok(release);
	}

	private JSONObject feedback(JSONObject req) throws IOException, JSONException {
		if (req.optString("words").trim().isEmpty()) {
			return error(1, "empty feedback");
		}
		feedbackLog.getAbsoluteFile().getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(feedbackLog, true)) {
			writer.write(req.toString() + "\n");
		}
		return ok(new JSONObject());
	}

	private JSONObject appCount(JSONObject req) throws JSONException {
		JSONObject values = req.has("A") ? req.getJSONObject("A") : new JSONObject();
		JSONObject counts = req.has("B") ? req.getJSONObject("B") : new JSONObject();
		for (Iterator<String> it = values.keys(); it.hasNext(); ) {
			String key = it.next();
			statValues.put(key, values.get(key));
		}
		for (Iterator<String> it = counts.keys(); it.hasNext(); ) {
			String key = it.next();
			statTotals.merge(key, counts.getInt(key), Integer::sum);
		}
		return ok(new JSONObject());
	}

	private JSONObject readJson(String name) throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
	}

	private static JSONObject ok(JSONObject content) throws JSONException {
		return new JSONObject().put("code", 0).put("content", content);
	}

	private static JSONObject error(int code, String message) {
		try {
			return new JSONObject().put("code", code).put("message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static String md5(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
