/*
 * Gives every activity built on BaseActivity a translucent status bar and a tint manager for the
 * status and navigation bars. onCreate sets the window flag and then creates statusBarTint, so
 * subclasses may call setStatusBarTintColor only after super.onCreate returns.
 */
package com.pelverex.musicsearch.ui.activity;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.pelverex.musicsearch.util.StatusBarTintManager;

public class BaseTranslucentActivity extends BaseActivity
{
	
	protected StatusBarTintManager statusBarTint;
	
	@TargetApi(19)
	private void setTranslucentStatusBar(boolean on) {
		// Changes only the FLAG_TRANSLUCENT_STATUS bit and leaves the other window flags as they
		// are. The changed attributes take effect only when they are written back with
		// setAttributes.
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}
	
	private void initStatusBar(){
		setTranslucentStatusBar(true);
		// create our manager instance
		statusBarTint = new StatusBarTintManager(this);
        // enable status bar tint
		statusBarTint.setStatusBarTintEnabled(true);
        // enable navigation bar tint
		statusBarTint.setNavigationBarTintEnabled(true);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initStatusBar();
    }
    
}
