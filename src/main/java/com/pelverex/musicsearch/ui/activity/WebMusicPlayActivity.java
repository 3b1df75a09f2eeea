/*
 * Opens a WebView on the URL carried in the launching intent's PlayInfo extra and shows the
 * extra_title string in the title bar; the back arrow finishes the activity.
 */
package com.pelverex.musicsearch.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverex.musicsearch.R;
import com.pelverex.musicsearch.data.bean.PlayInfo;

/**
 * Plays a result whose playInfo is a web page: the title in the title bar, the page in a WebView.
 */
public class WebMusicPlayActivity extends BaseTranslucentActivity implements OnClickListener{

	private ImageView backView;
	private TextView titleView;
	private WebView webView;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		statusBarTint.setStatusBarTintColor(R.color.colorPrimary);
		setContentView(R.layout.activity_web_music_play);
		
		backView = (ImageView)findViewById(R.id.iv_back);
		titleView = (TextView)findViewById(R.id.tv_title);
		// Without an extra_title the value is null, which leaves the title view empty.
		titleView.setText(getIntent().getStringExtra("extra_title"));
		backView.setOnClickListener(this);

		webView = (WebView)findViewById(R.id.wv_music_play);
		webView.getSettings().setJavaScriptEnabled(true);
		PlayInfo playInfo = getIntent().getParcelableExtra("extra_playinfo");
		// Without a PlayInfo extra the WebView stays blank and nothing is loaded.
		if (playInfo != null) {
			webView.loadUrl(playInfo.url);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}
	
}
