/*
 * Builds and shows an AlertDialog for one UpdateInfo: the title and message come from its version
 * name, notes, publish time and size, and the positive button opens updateUrl through an
 * ACTION_VIEW intent. The built dialog is kept so isShowing can report whether it is still on
 * screen; before show has been called it reports false.
 */
package com.pelverex.musicsearch.ui.b;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.pelverex.musicsearch.R;
import com.pelverex.musicsearch.a.PrefsStore;
import com.pelverex.musicsearch.data.bean.UpdateInfo;

/**
 * Offers a new version. Type 1 (the user's own check) has "cancel"; type 2 (the automatic prompt)
 * has "ignore", which records the version and the time.
 */
public class UpgradeDialog {

	private Activity activity;
	private int type;
	private AlertDialog dialog;

	public UpgradeDialog(Activity activity, int type) {
		this.activity = activity;
		this.type = type;
	}

	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	public void show(final UpdateInfo info) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.upgrade_title, info.versionName))
				.setMessage(activity.getString(R.string.upgrade_message, info.message, info.publishTime, info.fileSize))
				.setPositiveButton(R.string.upgrade_update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.updateUrl)));
						d.dismiss();
					}
				});
		// Any type other than 2 falls to the cancel branch, whose null listener just lets the
		// dialog close. The ignore listener does not dismiss by itself, because an AlertDialog
		// closes after any of its buttons' listeners return.
		if (type == 2) {
			builder.setNegativeButton(R.string.upgrade_ignore, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					PrefsStore prefs = PrefsStore.getInstance(activity.getApplicationContext());
					prefs.setIgnoreUpgradeVersion(info.versionCode);
					prefs.setIgnoreUpgradeTime(System.currentTimeMillis());
				}
			});
		} else {
			builder.setNegativeButton(R.string.upgrade_cancel, null);
		}
		dialog = builder.show();
	}

}
