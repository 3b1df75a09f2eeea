/*
 * Robolectric tests of the settings area. The settings rows open feedback, about-us and a share
 * chooser, and about-us opens three text screens that each close on the back arrow. A silent check
 * on start shows a new-version dot, and the update row shows an UpgradeDialog. Feedback is checked
 * on the device before it is sent, and the tests read the server's log file to see what arrived.
 */
package com.pelverex.musicsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelverex.musicsearch.ui.activity.AboutusActivity;
import com.pelverex.musicsearch.ui.activity.BriefActivity;
import com.pelverex.musicsearch.ui.activity.FeedbackActivity;
import com.pelverex.musicsearch.ui.activity.FollowusActivity;
import com.pelverex.musicsearch.ui.activity.JoinusActivity;
import com.pelverex.musicsearch.ui.activity.SettingsActivity;
import com.pelverex.musicsearch.util.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestSupport {

	/**
	 * Takes the next started intent and returns its target class name; each call uses up one
	 * intent.
	 */
	private static String startedClass(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void rowsOpenFeedbackAboutAndShareChooser() {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		// The version row shows the app's versionName.
		assertEquals("1.0.0", text(settings, R.id.tv_setting_version));
		settings.findViewById(R.id.rl_setting_feedback).performClick();
		assertEquals(FeedbackActivity.class.getName(), startedClass(settings));
		settings.findViewById(R.id.rl_setting_aboutus).performClick();
		assertEquals(AboutusActivity.class.getName(), startedClass(settings));

		settings.findViewById(R.id.rl_setting_shareus).performClick();
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		// Share puts an ACTION_SEND intent with the share_words text inside an ACTION_CHOOSER
		// intent, under EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(settings.getString(R.string.share_words), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aboutUsOpensBriefFollowUsAndJoinUsEachWithBackArrow() {
		AboutusActivity about = Robolectric.setupActivity(AboutusActivity.class);
		// Parallel arrays: row i must start screens[i], whose title bar reads titles[i].
		int[] rows = {R.id.rl_aboutus_brief, R.id.rl_aboutus_followus, R.id.rl_aboutus_joinus};
		Class<?>[] screens = {BriefActivity.class, FollowusActivity.class, JoinusActivity.class};
		String[] titles = {"Brief", "Follow us", "Join us"};
		for (int i = 0; i < rows.length; i++) {
			about.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), startedClass(about));
			@SuppressWarnings("unchecked")
			Activity screen = Robolectric.setupActivity((Class<Activity>) screens[i]);
			assertEquals(titles[i], text(screen, R.id.tv_title));
			screen.findViewById(R.id.iv_back).performClick();
			assertTrue(screen.isFinishing());
		}
		about.findViewById(R.id.iv_back).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void silentCheckShowsDotAndUpdateRowShowsDialog() throws Exception {
		final SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		// On start the settings screen checks for updates silently: the dot appears but no dialog
		// is shown.
		waitFor(() -> settings.findViewById(R.id.iv_setting_new_version).getVisibility() == View.VISIBLE);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		settings.findViewById(R.id.rl_setting_update).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New version 1.1.0", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("4.2 MB"));
		// The update row shows a type 1 dialog, whose negative button reads Cancel and not the
		// ignore choice.
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Update opens the download URL through ACTION_VIEW and closes the dialog.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://www.service.example:8080/download/musicsearch-1.1.0.apk", view.getDataString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void updateRowTellsNewestOrFailure() throws Exception {
		// Raising the installed versionCode to 2 makes the server's version no newer, so the check
		// ends in the newest-version toast and no dot.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.pelverex.musicsearch").versionCode = 2;
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		settings.findViewById(R.id.rl_setting_update).performClick();
		waitFor(() -> "You have the newest version".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, settings.findViewById(R.id.iv_setting_new_version).getVisibility());

		// With the server gone, a manual check reports the failure in a toast.
		server.stop();
		server = null;
		settings.findViewById(R.id.rl_setting_update).performClick();
		waitFor(() -> "Could not check for updates".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void feedbackChecksWordsThenSendsOrTellsTheError() throws Exception {
		final FeedbackActivity feedback = Robolectric.setupActivity(FeedbackActivity.class);
		// The log is read before and after, so a send that should not have happened shows up as a
		// change.
		String logBefore = String.valueOf(FileUtils.readFile(FEEDBACK_LOG));
		feedback.findViewById(R.id.btn_feedback_send).performClick();
		assertEquals("Please write your feedback first", ShadowToast.getTextOfLatestToast());
		StringBuilder longWords = new StringBuilder();
		// 201 characters is one over the 200 limit named in the toast.
		for (int i = 0; i < 201; i++) {
			longWords.append('x');
		}
		((TextView) feedback.findViewById(R.id.et_feedback_words)).setText(longWords);
		feedback.findViewById(R.id.btn_feedback_send).performClick();
		assertEquals("Feedback can be at most 200 characters", ShadowToast.getTextOfLatestToast());
		// Sleeping and then idling gives a wrongly sent request time to reach the server before
		// the log is compared.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(logBefore, String.valueOf(FileUtils.readFile(FEEDBACK_LOG)));

		// blank words pass the app's check, and the server refuses them
		((TextView) feedback.findViewById(R.id.et_feedback_words)).setText("   ");
		feedback.findViewById(R.id.btn_feedback_send).performClick();
		waitFor(() -> "Something went wrong, please try again later".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(feedback.isFinishing());

		((TextView) feedback.findViewById(R.id.et_feedback_words)).setText("Search is fast, thanks ü");
		((TextView) feedback.findViewById(R.id.et_feedback_contact)).setText("ann@example.com");
		feedback.findViewById(R.id.btn_feedback_send).performClick();
		waitFor(() -> "Thank you for your feedback".equals(ShadowToast.getTextOfLatestToast()));
		// Success finishes the activity, and the server log holds the words, the contact and the
		// app version as JSON fields.
		assertTrue(feedback.isFinishing());
		String log = FileUtils.readFile(FEEDBACK_LOG);
		assertTrue(log.contains("\"words\":\"Search is fast, thanks ü\""));
		assertTrue(log.contains("\"contact\":\"ann@example.com\""));
		assertTrue(log.contains("\"version\":\"1.0.0\""));
	}
}
