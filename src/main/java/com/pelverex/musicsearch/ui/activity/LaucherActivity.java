/*
 * Runs the launch flow: a splash with the version text, then either a three-page first-run guide
 * or a timed jump to MusicSearchActivity. Control goes through the handler. Message 2, posted by
 * showSplash, reads the stored guide version and either shows the guide or schedules message 1
 * after 2000 ms; message 1 calls goToMain. The guide is left through the skip label or a leftward
 * fling on its last page. The navigated flag in goToMain opens the main screen once, however many
 * of these triggers fire.
 */
package com.pelverex.musicsearch.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelverex.musicsearch.R;
import com.pelverex.musicsearch.a.PrefsStore;

import java.util.ArrayList;

public class LaucherActivity extends BaseTranslucentActivity {

	private RelativeLayout splashLayout;
	private TextView versionView;
	private RelativeLayout guideLayout;
	private ViewPager guidePager;
	private LinearLayout dotsLayout;
	private TextView ignoreView;
	
	private ArrayList<View> guidePages;
	private GuideAdapter guideAdapter;
	/**
	 * Minimum horizontal travel in pixels for the exit fling: 20 dp scaled by the screen density.
	 * It is set in showGuide.
	 */
	private int swipeThreshold;
	private float density;
	
	/**
	 * Set after the first navigation, so later triggers from the handler, a splash tap, the skip
	 * label or a fling do nothing.
	 */
	private boolean navigated = false;
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				goToMain();
				break;
			case 2:
				// Pending 1 and 2 messages are dropped before deciding, so a navigation queued
				// earlier cannot fire over the guide.
				removeMessages(2);
				removeMessages(1);
				int version = PrefsStore.getInstance(getApplicationContext()).getGuidePageShownVersion();
				// A stored version below 1 means the guide has not been shown yet. showGuide
				// stores 1, so later launches take the timed path instead.
				if (version<1) {
					showGuide();
				}else {
					handler.sendEmptyMessageDelayed(1, 2000);
				}
				break;
			default:
				break;
			}
		}
		
	};
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		statusBarTint.setStatusBarTintColor(R.color.white);
		setContentView(R.layout.activity_laucher);
		
		splashLayout = (RelativeLayout)findViewById(R.id.rl_laucher);
		versionView = (TextView)findViewById(R.id.tv_laucher_version);
		guideLayout = (RelativeLayout)findViewById(R.id.rl_guide);
		guidePager = (ViewPager)findViewById(R.id.vp_guide);
		dotsLayout = (LinearLayout)findViewById(R.id.ll_guide_dots);
		ignoreView = (TextView)findViewById(R.id.tv_guide_ignore);
		
		versionView.setText(getString(R.string.app_laucher_version, getString(R.string.app_version)));

		showSplash();
		ignoreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				skipGuide();
			}
		});
		splashLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A splash tap queues another message 1 after 1000 ms. Whichever message 1 arrives
				// first navigates, and goToMain removes the other one still pending.
				handler.sendEmptyMessageDelayed(1, 1000);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears every pending message, so a delayed navigation cannot start the main screen after
		// this activity is destroyed.
		handler.removeCallbacksAndMessages(null);
	}

	private void showSplash(){
		splashLayout.setVisibility(View.VISIBLE);
		guideLayout.setVisibility(View.GONE);
		// Queued rather than handled inline, so the guide-or-timer decision runs after onCreate
		// has returned.
		handler.sendEmptyMessage(2);
	}
	
	private void showGuide(){
		splashLayout.setVisibility(View.GONE);
		guideLayout.setVisibility(View.VISIBLE);
		// The version is recorded as soon as the guide appears, so leaving the app partway through
		// still skips the guide next time.
		PrefsStore.getInstance(getApplicationContext()).setGuidePageShownVersion(1);

	    density = getResources().getDisplayMetrics().density;
	    // For example, a density of 3.0 gives a threshold of 60 pixels.
	    swipeThreshold = (int)(20*density);
		guidePages = new ArrayList<View>();
		View page1 = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_guide_item, null);
		((ImageView)page1.findViewById(R.id.iv_guide)).setImageResource(R.drawable.ic_guide_1);
		View page2 = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_guide_item, null);
		((ImageView)page2.findViewById(R.id.iv_guide)).setImageResource(R.drawable.ic_guide_2);
		View page3 = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_guide_item, null);
		((ImageView)page3.findViewById(R.id.iv_guide)).setImageResource(R.drawable.ic_guide_3);
		guidePages.add(page1);
		guidePages.add(page2);
		guidePages.add(page3);
		guideAdapter = new GuideAdapter();
		guidePager.setAdapter(guideAdapter);
		
		addGuideDots();
		// Page 0 is showing when the guide opens, so its dot is selected here; later changes come
		// from onPageSelected.
		dotsLayout.getChildAt(0).setSelected(true);
		guidePager.addOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {  
				// The loop indexes the dots by page position, so the number of dots added must
				// equal the number of pages; there are three of each.
				for (int i = 0; i < guidePages.size(); i++) {  
					if (position == i) {  
						dotsLayout.getChildAt(i).setSelected(true);
					} else {  
						dotsLayout.getChildAt(i).setSelected(false);
					}  
				}  
	        }
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		// a leftward fling on the last page leaves the guide
		final GestureDetector gestureDetector = new GestureDetector(
				new SimpleOnGestureListener() {

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// Acts only while the third dot is selected, which marks the last page.
						if (dotsLayout.getChildAt(2).isSelected()) {
							// The fling must be mostly horizontal and must travel at least
							// swipeThreshold in either direction. e1.getX() - e2.getX() is
							// positive when the finger moved left.
							if (Math.abs(e1.getX() - e2.getX()) > Math.abs(e1
									.getY() - e2.getY())
									&& (e1.getX() - e2.getX() <= -swipeThreshold
											|| e1.getX() - e2.getX() >= swipeThreshold)) {
								// Only the leftward direction leaves the guide. With a threshold
								// of 60, a fling from x=500 to x=420 gives 80 and exits; a
								// rightward fling returns false.
								if (e1.getX() - e2.getX() >= swipeThreshold) {
									skipGuide();
									return true;
								}
							}
						}
						return false;
					}
				});

		guidePager.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns true only when skipGuide ran, so ordinary swipes still reach the
				// ViewPager's own touch handling.
				return gestureDetector.onTouchEvent(event);
			}
		});
	}
	
	private void addGuideDots(){
		// Sets 15 dp margins on each side; at density 2.0, each dot gets 30 pixels on the left and
		// right. The same params object is reused for all three dots.
		int margin = (int)(15*getResources().getDisplayMetrics().density);
		ImageView dot1 = new ImageView(getApplicationContext());
		dot1.setImageResource(R.drawable.shap_guide_dot);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(margin, 0,margin, 0);
		dotsLayout.addView(dot1, params);
		ImageView dot2 = new ImageView(this);
		dot2.setImageResource(R.drawable.shap_guide_dot);
		dotsLayout.addView(dot2, params);
		ImageView dot3 = new ImageView(this);
		dot3.setImageResource(R.drawable.shap_guide_dot);
		dotsLayout.addView(dot3, params);
	}
	
	/**
	 * Pages through the prebuilt guidePages list. Each page view is added to the container when
	 * the page is instantiated and removed when it is destroyed, and the view itself is the key
	 * that isViewFromObject compares.
	 */
	private class GuideAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(guidePages.get(position));
		}

		@Override
		public int getCount() {
			// Reports zero pages until showGuide has built the list.
			return guidePages != null ? guidePages.size() : 0;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(guidePages.get(position));
			return guidePages.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	
	private void skipGuide(){
		goToMain();
	}

	private void goToMain(){
		// A queued message 1 is removed first, so a pending timer does nothing after this call.
		handler.removeMessages(1);
		if(!navigated){
			startActivity(new Intent(LaucherActivity.this, MusicSearchActivity.class));
			finish();
			// Called right after startActivity and finish, so the switch uses a fade instead of
			// the default animation.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			navigated = true;
		}
	}
	
}
