/*
 * Robolectric tests of the launch screen. With the guide marked as seen, the splash shows the
 * version and hands over to MusicSearchActivity after a delay or a tap. On first run, a three-page
 * guide appears instead, and a later start goes straight to the splash. Main-looper time is
 * advanced by hand so the delays can be measured.
 */
package com.pelverex.musicsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverex.musicsearch.a.PrefsStore;
import com.pelverex.musicsearch.ui.activity.LaucherActivity;
import com.pelverex.musicsearch.ui.activity.MusicSearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class AppStartTest extends AppTestSupport {

	/**
	 * Marks guide version 1 as shown, so the tests that call this expect the splash and not the
	 * guide.
	 */
	private void guideAlreadyShown() {
		PrefsStore.getInstance(RuntimeEnvironment.getApplication()).setGuidePageShownVersion(1);
	}

	@Test
	public void splashShowsVersionThenMainScreenAfterTwoSeconds() {
		guideAlreadyShown();
		LaucherActivity activity = Robolectric.setupActivity(LaucherActivity.class);
		assertEquals("Version 1.0.0", ((TextView) activity.findViewById(R.id.tv_laucher_version)).getText().toString());
		// 1900 ms and then 200 more bracket the hand-over: not finishing at 1.9 s, but finished
		// with MusicSearchActivity started by 2.1 s, pins the delay between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MusicSearchActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backOnTheSplashLeavesForGood() {
		guideAlreadyShown();
		ActivityController<LaucherActivity> controller = Robolectric.buildActivity(LaucherActivity.class).setup();
		// Back followed by destroying the activity must cancel the pending hand-over, so three
		// seconds of looper time later nothing has been started.
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void tapOnSplashHandsOverAfterOneSecond() {
		guideAlreadyShown();
		LaucherActivity activity = Robolectric.setupActivity(LaucherActivity.class);
		// A tap shortens the wait: one second after the click the activity is already finishing.
		activity.findViewById(R.id.rl_laucher).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void firstRunGuideHasThreePagesAndIsShownOnce() {
		LaucherActivity activity = Robolectric.setupActivity(LaucherActivity.class);
		// idle runs only tasks due now, so the guide is checked before any timer could fire.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_guide).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.rl_laucher).getVisibility());
		ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_guide);
		LinearLayout dots = (LinearLayout) activity.findViewById(R.id.ll_guide_dots);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		assertTrue(dots.getChildAt(0).isSelected());
		// Moving to page 2 must move the selected dot from the first to the third.
		pager.setCurrentItem(2);
		assertFalse(dots.getChildAt(0).isSelected());
		assertTrue(dots.getChildAt(2).isSelected());
		// no timer leaves the guide: only "skip" (or a fling on the last page) does
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.tv_guide_ignore).performClick();
		assertEquals(MusicSearchActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// A second launch in the same test keeps the same PrefsStore instance, so leaving the
		// guide once is enough to skip it next time.
		LaucherActivity second = Robolectric.setupActivity(LaucherActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, second.findViewById(R.id.rl_laucher).getVisibility());
		assertEquals(View.GONE, second.findViewById(R.id.rl_guide).getVisibility());
	}
}
