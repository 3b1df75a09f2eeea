package com.pelverex.musicsearch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelverex.musicsearch.a.AppConfig;
import com.pelverex.musicsearch.a.PrefsStore;
import com.pelverex.musicsearch.b.HttpClient;
import com.pelverex.musicsearch.data.PingbackManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubs.StandInServer;

/**
 * Each test is one start of the app's process: the app's singletons are cleared after it, and the
 * stand-in server (stubs/) answers the app's three server names through stubs/hosts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	protected static StandInServer server;
	protected static final File FEEDBACK_LOG = new File("target/feedback.log");

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = new StandInServer(new File("stubs"), FEEDBACK_LOG);
			server.start(8080);
		}
	}

	@After
	public void endProcess() throws Exception {
		clear(AppConfig.class, "instance");
		clear(AppConfig.class, "commonHeaders");
		clear(PrefsStore.class, "instance");
		clear(PingbackManager.class, "instance");
		clear(HttpClient.class, "instance");
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Runs the main looper until the condition holds (server answers arrive on other threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 10 s");
			}
			Thread.sleep(20);
		}
	}
}
