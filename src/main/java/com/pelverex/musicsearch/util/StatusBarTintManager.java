package com.pelverex.musicsearch.util;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Tints a view laid over the status bar (and one over the navigation bar when enabled) in the
 * activity's decor view. The colour setters take colour resource ids.
 */
public class StatusBarTintManager {

	private Activity activity;
	private View statusBarView;
	private View navigationBarView;

	public StatusBarTintManager(Activity activity) {
		this.activity = activity;
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		statusBarView = addBar(decor, "status_bar_height", Gravity.TOP, true);
		// content reaches under the navigation bar only when that bar is translucent too
		boolean translucentNavigation = (activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0;
		navigationBarView = addBar(decor, "navigation_bar_height", Gravity.BOTTOM, translucentNavigation);
	}

	private View addBar(ViewGroup decor, String heightName, int gravity, boolean overContent) {
		Resources res = activity.getResources();
		int id = res.getIdentifier(heightName, "dimen", "android");
		View view = new View(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, id > 0 && overContent ? res.getDimensionPixelSize(id) : 0);
		params.gravity = gravity;
		view.setVisibility(View.GONE);
		decor.addView(view, params);
		return view;
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		statusBarView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setNavigationBarTintEnabled(boolean enabled) {
		navigationBarView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setStatusBarTintColor(int colorRes) {
		statusBarView.setBackgroundColor(activity.getResources().getColor(colorRes));
	}

	/**
	 * Tints both bars.
	 */
	public void setColor(int colorRes) {
		int color = activity.getResources().getColor(colorRes);
		statusBarView.setBackgroundColor(color);
		navigationBarView.setBackgroundColor(color);
	}

	public void setAlpha(float alpha) {
		statusBarView.setAlpha(alpha);
	}

}
