/*
 * Shows the settings list (feedback, update check, about us and share) along with the current
 * version name. On create it posts message 1, which runs a silent update check; tapping the update
 * row runs a visible one. Both go through checkUpdate, which posts the version code to the upgrade
 * query endpoint. A parsed UpdateInfo goes to handleUpdateInfo, and any failure goes to
 * showUpdateFailure. The silent flag decides what the user sees: silent checks can only reveal the
 * new-version dot, while visible checks open the upgrade dialog or show a toast.
 */
package com.pelverex.musicsearch.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelverex.musicsearch.R;
import com.pelverex.musicsearch.a.AppConfig;
import com.pelverex.musicsearch.b.Callback;
import com.pelverex.musicsearch.b.Header;
import com.pelverex.musicsearch.b.HttpClient;
import com.pelverex.musicsearch.b.Params;
import com.pelverex.musicsearch.b.Request;
import com.pelverex.musicsearch.data.PingbackManager;
import com.pelverex.musicsearch.data.bean.UpdateInfo;
import com.pelverex.musicsearch.ui.b.UpgradeDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BaseTranslucentActivity implements OnClickListener{

	private ImageView backView;
	private TextView titleView;
	
	private RelativeLayout feedbackItem;
	private RelativeLayout updateItem;
	private RelativeLayout aboutusItem;
	private RelativeLayout shareItem;

	private ImageView newVersionDot;
	private TextView versionView;
	
	/**
	 * Created by the first visible check that finds a new version, then reused afterwards.
	 */
	UpgradeDialog updateDialog;
	
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				checkUpdate(true);
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * There are four outcomes. A new version on a silent check shows the dot; a new version on a
	 * visible check shows the dialog unless it is already open. No new version shows the
	 * up-to-date toast, and null info shows the failure toast, in both cases only when the check
	 * is visible.
	 */
	private void handleUpdateInfo(UpdateInfo info, boolean silent){
		if (info!=null) {
			if (info.haveNew==true) {
				if (silent) {
					newVersionDot.setVisibility(View.VISIBLE);
				}
				else {
					if (updateDialog==null) {
						updateDialog = new UpgradeDialog(SettingsActivity.this, 1);
					}
					else if (updateDialog.isShowing()) {
						// A second tap while the dialog is open does nothing, instead of showing
						// the dialog again.
						return;
					}
					updateDialog.show(info);
				}
			}
			else if (!silent) 
                showToast(R.string.tip_checkupdate_isnewest);
		}
		else if (!silent) 
            showToast(R.string.erro_tip_checkupdate_fail);
	}
	
	private void checkUpdate( final boolean silent )
	{
		// The request carries the version code, while the screen displays the version name.
		String version = AppConfig.getVersionCode(getApplicationContext());
		final Params params = new Params.ParamsBuilder()
		.putString("versionCode", version)
		.build();
		final Header header = new Header("reqData", params.json);
		String timestamp = System.currentTimeMillis()+"";
		final Request request = new Request.RequestBuilder()
		.setUrl("https://www.service.example:8080/upgrade/query")
		.addHeaders(AppConfig.buildSignedHeaders(getApplicationContext(), timestamp))
		.addParam(header)
		.build();
		HttpClient.getInstance().request(request, new Callback() {
			@Override
			public void onFailure(okhttp3.Request request) {
				showUpdateFailure(silent, -1);
			}
			
			@Override
			public void onError(int code, String message) {
				showUpdateFailure(silent, -1);
			}
			
			@Override
			public void onData(Object data) {
				try {
					JSONObject json = new JSONObject((String)data);
					int status = json.optInt("code");
					// A reply is accepted only when code is 0 (also when it is missing, since
					// optInt defaults to 0) and content is an object with a versionCode key.
					// Anything else, including a parse error, ends in showUpdateFailure.
					if(status==0){
						json = json.optJSONObject("content");
						if(json!=null&&json.has("versionCode")){
							UpdateInfo updateInfo = new UpdateInfo(json);
							handleUpdateInfo(updateInfo, silent);
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				showUpdateFailure(silent, -1);
			}
		});
	}
	
	private void showUpdateFailure(boolean silent, int erroType){
		// Failures are reported only for visible checks; the silent check made on open fails
		// without any message.
		if (!silent) 
			showToast(R.string.erro_tip_checkupdate_fail);
	}
	
	private void shareApp(){
		// Opens the system chooser to share share_words as plain text, with share_title as the
		// chooser title.
		Intent sendIntent = new Intent();  
	    sendIntent.setAction(Intent.ACTION_SEND);  
	    sendIntent.setType("text/plain");  
	    sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_words));  
	    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_title)));  
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		statusBarTint.setStatusBarTintColor(R.color.colorPrimary);
		setContentView(R.layout.activity_settings);
		
		backView = (ImageView)findViewById(R.id.iv_back);
		titleView = (TextView)findViewById(R.id.tv_title);
		titleView.setText(R.string.title_settings);
		
		feedbackItem = (RelativeLayout)findViewById(R.id.rl_setting_feedback);
		((TextView)feedbackItem.findViewById(R.id.tv_singleline_name)).setText(R.string.setting_feedback);
		updateItem = (RelativeLayout)findViewById(R.id.rl_setting_update);
		aboutusItem = (RelativeLayout)findViewById(R.id.rl_setting_aboutus);
		((TextView)aboutusItem.findViewById(R.id.tv_singleline_name)).setText(R.string.setting_aboutus);
		shareItem = (RelativeLayout)findViewById(R.id.rl_setting_shareus);
		((TextView)shareItem.findViewById(R.id.tv_singleline_name)).setText(R.string.setting_shareus);
		newVersionDot = (ImageView)findViewById(R.id.iv_setting_new_version);
		versionView = (TextView)findViewById(R.id.tv_setting_version);
		// Starts hidden and becomes visible only when a silent check finds a newer version.
		newVersionDot.setVisibility(View.GONE);
		
		backView.setOnClickListener(this);
		feedbackItem.setOnClickListener(this);
		aboutusItem.setOnClickListener(this);
		shareItem.setOnClickListener(this);
		updateItem.setOnClickListener(this);
		
		versionView.setText(AppConfig.getVersionName(getApplicationContext()));
		// Posting the message instead of calling checkUpdate directly runs the silent check after
		// onCreate has returned.
		handler.sendEmptyMessage(1);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.rl_setting_feedback:
			startActivity(new Intent(SettingsActivity.this, FeedbackActivity.class));
			break;
		case R.id.rl_setting_update:
			// Each tap increments the b10 counter before the visible check runs.
			PingbackManager.getInstance(getApplicationContext()).incrementCount("b10");
			checkUpdate(false);
			break;
		case R.id.rl_setting_aboutus:
			startActivity(new Intent(SettingsActivity.this, AboutusActivity.class));
			break;
		case R.id.rl_setting_shareus:
			// Each tap increments the b9 counter before the share chooser opens.
			PingbackManager.getInstance(getApplicationContext()).incrementCount("b9");
			shareApp();
			break;
		default:
			break;
		}
	}
	
}
