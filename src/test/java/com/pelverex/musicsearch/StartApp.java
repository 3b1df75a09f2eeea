package com.pelverex.musicsearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelverex.musicsearch.ui.activity.LaucherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Starts the app as a user does (README: mvn -q test -Dtest=StartApp), with the stand-in server
 * answering: CsearchApplication from the manifest, then LaucherActivity; on a first run the guide
 * is skipped. Prints each screen reached and the texts on it. Not part of the plain test run.
 */
public class StartApp extends AppTestSupport {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.setupActivity(LaucherActivity.class);
		print(activity);
		if (activity.findViewById(R.id.rl_guide).getVisibility() == View.VISIBLE) {
			activity.findViewById(R.id.tv_guide_ignore).performClick();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(activity).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		print(main);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		System.out.println("== upgrade prompt: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		server.stop();
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("   " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
