/*
 * Shows the about screen: a title bar with a back button and three rows that open the brief,
 * follow-us and join-us screens. Each row is built from the same single-line row layout, and the
 * activity is its own click listener, routing every click by view id.
 */
package com.pelverex.musicsearch.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelverex.musicsearch.R;

public class AboutusActivity extends BaseTranslucentActivity implements OnClickListener{

	private ImageView backView;
	private TextView titleView;

	private RelativeLayout briefItem;
	private RelativeLayout followusItem;
	private RelativeLayout joinusItem;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		// The tint is set after super.onCreate because the base class creates statusBarTint there,
		// and the field is null before that call.
		statusBarTint.setStatusBarTintColor(R.color.colorPrimary);
		setContentView(R.layout.activity_aboutus);
		
		backView = (ImageView)findViewById(R.id.iv_back);
		titleView = (TextView)findViewById(R.id.tv_title);
		titleView.setText(R.string.title_aboutus);
		
		briefItem = (RelativeLayout)findViewById(R.id.rl_aboutus_brief);
		((TextView)briefItem.findViewById(R.id.tv_singleline_name)).setText(R.string.aboutus_brief);
		followusItem = (RelativeLayout)findViewById(R.id.rl_aboutus_followus);
		((TextView)followusItem.findViewById(R.id.tv_singleline_name)).setText(R.string.aboutus_followus);
		joinusItem = (RelativeLayout)findViewById(R.id.rl_aboutus_joinus);
		((TextView)joinusItem.findViewById(R.id.tv_singleline_name)).setText(R.string.aboutus_joinus);
		// Only the last row hides its divider, so the list ends without a trailing line.
		joinusItem.findViewById(R.id.v_divide_single).setVisibility(View.GONE);

		backView.setOnClickListener(this);
		briefItem.setOnClickListener(this);
		followusItem.setOnClickListener(this);
		joinusItem.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Ids not listed here, such as the title, fall to default and do nothing.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.rl_aboutus_brief:
			startActivity(new Intent(AboutusActivity.this, BriefActivity.class));
			break;
		case R.id.rl_aboutus_followus:
			startActivity(new Intent(AboutusActivity.this, FollowusActivity.class));
			break;
		case R.id.rl_aboutus_joinus:
			startActivity(new Intent(AboutusActivity.this, JoinusActivity.class));
			break;
		default:
			break;
		}
	}
	
}
