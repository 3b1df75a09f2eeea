/*
 * Receives the ACTION_SENDPINGBACK broadcast that PingbackManager.send schedules through
 * AlarmManager and asks the shared manager to send, so each alarm triggers a send that arms the
 * next one.
 */
package com.pelverex.musicsearch.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelverex.musicsearch.util.Logger;
import com.pelverex.musicsearch.data.PingbackManager;

public class PingbackBCReceiver extends BroadcastReceiver {

	private Context context;

	//发送统计数据
	private void sendPingback() {
		PingbackManager.getInstance(context).send();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Kept so sendPingback can reach the manager singleton, which only uses it if no instance
		// exists yet.
		this.context = context;
		Logger.debug("PingbackBCReceiver", " onReceive");
		if (intent != null) {
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action) && action.equals("ACTION_SENDPINGBACK")) {
				sendPingback();
			}
		}

	}

}
