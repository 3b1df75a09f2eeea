/*
 * Shows a scrollable text screen under a title bar whose back arrow closes the activity, with the
 * status bar tinted through the inherited statusBarTint.
 */
package com.pelverex.musicsearch.ui.activity;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverex.musicsearch.R;

public class FollowusActivity extends BaseTranslucentActivity implements OnClickListener{

	private ImageView backView;
	private TextView titleView;
	private TextView contentView;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		statusBarTint.setStatusBarTintColor(R.color.colorPrimary);
		setContentView(R.layout.activity_followus);
		
		backView = (ImageView)findViewById(R.id.iv_back);
		titleView = (TextView)findViewById(R.id.tv_title);
		titleView.setText(R.string.title_followus);
		
		backView.setOnClickListener(this);

		contentView = (TextView)findViewById(R.id.tv_followus);
		// The movement method lets the TextView scroll its own text when it runs past the view's
		// height, with no ScrollView around it.
		contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
	}

	@Override
	public void onClick(View v) {
		// Only the back arrow is handled; any other id falls to the default case and does nothing.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}
	
}
