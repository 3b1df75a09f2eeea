/*
 * Base activity that gives subclasses two helpers: one hides the soft keyboard and one shows a
 * long toast. Each new toast replaces the one this activity showed before.
 */
package com.pelverex.musicsearch.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class BaseActivity extends Activity
{
	
	/**
	 * Holds the last toast from showMessage, so the next message can cancel it instead of queueing
	 * behind it.
	 */
	protected Toast toast;
	
	/**
	 * 隐藏软键盘
	 */
	public void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),0);
	}
	
	/**
	 * 显示Toast
	 */
	public void showToast(int resId){
		// A resource id of 0 means no message, and nothing is shown.
		if(resId!=0){
			showMessage(getResources().getString(resId));
		}
	}
	
	/**
	 * 显示Toast
	 */
	public void showMessage(String message){
		if (toast!=null){
			toast.cancel();
		}
		// Built on the application context rather than the activity.
		toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG); 
		toast.show();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
}
