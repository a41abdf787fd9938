/*
 * A screen whose five tabs each embed a child activity, started from an Intent through a
 * LocalActivityManager. initView creates the manager and hands it the saved state. onResume,
 * onPause and onDestroy forward to the manager, so the embedded activities follow this activity's
 * lifecycle; those callbacks rely on onCreate having created it. setupTab builds each tab's
 * indicator with createTabView and chooses the child activity from its arguments.
 */
package com.welratro.client.activity;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.welratro.client.R;

public class TabsActivity extends BaseActivity {
	
	private TabHost tabHost = null;
	/**
	 * Set in initView. The lifecycle overrides dereference it without a null check.
	 */
	LocalActivityManager mlam;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabs);
		initView(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		mlam.dispatchResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Passing isFinishing lets the embedded activities learn whether the host is going away
		// for good.
		mlam.dispatchPause(isFinishing());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mlam.dispatchDestroy(isFinishing());
	}

	
	private void initView(Bundle savedInstanceState) {
		
		TextView tvTopbarTitle = (TextView) findViewById(R.id.tvTopbarTitle);
		
		tvTopbarTitle.setText("商品点评");
		FrameLayout flComment = (FrameLayout) findViewById(R.id.flComment);
		flComment.setVisibility(View.VISIBLE);
		
		
		Button button = (Button)findViewById(R.id.btnComment);
		
		
		Button btnTopbarBack = (Button) findViewById(R.id.btnBack);
		btnTopbarBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TabsActivity.this.finish();
			}
		});
		
		
		
		// With singleMode false, several embedded activities can stay alive at once, one for each
		// tab that has been opened.
		mlam = new LocalActivityManager(this, false);
	    mlam.dispatchCreate(savedInstanceState);

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// TabHost needs setup with a LocalActivityManager before tabs whose content is an Intent
		// can be added.
		tabHost.setup(mlam);
		
		// Tabs appear in call order. A number of "null" selects the image indicator, and each
		// tab's id is its sentiment argument.
		setupTab(new TextView(this), "pie","pie","null");
		setupTab(new TextView(this), "查口碑","all","5");
		setupTab(new TextView(this), "问朋友","pos","10");
		setupTab(new TextView(this), "更多","normal","5");
		setupTab(new TextView(this), "不推荐","neg","51");
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				if(tabId.equals("all")){
				} else if(tabId.equals("pos")){
				} else if(tabId.equals("normal")){
				} else if(tabId.equals("neg")){
				}
				
			}
		});
		
	}
	
	
	
	/**********Create Tab**********
	 * @param view
	 * @param tag
	 * @param sentiment
	 */
	private void setupTab(final View view,final String tag,final String sentiment,final String number) {

		View tabview = createTabView(tabHost.getContext(),tag,number);
		// 给Tab按钮设置图标和文字

		TabHost.TabSpec setContent = null ;
		// The pie tab is matched by tag, the others by sentiment. For example, the call with
		// sentiment "all" gets tab id "all" and opens ShowQuestionsActivity.
		if ("pie".equals(tag)) {
			Intent tabIntent = new Intent().setClass(this, HomeActivity.class);
			setContent = tabHost.newTabSpec(sentiment).setIndicator(tabview).setContent(tabIntent);
		} else if ("all".equals(sentiment)) {
			Intent tabIntent = new Intent().setClass(this, ShowQuestionsActivity.class);
			setContent = tabHost.newTabSpec(sentiment).setIndicator(tabview).setContent(tabIntent);
		} else if ("pos".equals(sentiment)) {
			Intent tabIntent = new Intent().setClass(this, LoginActivity.class);
			setContent = tabHost.newTabSpec(sentiment).setIndicator(tabview).setContent(tabIntent);
		}else if ("normal".equals(sentiment)) {
			Intent tabIntent = new Intent().setClass(this, ScanBarcodeActivity.class);
			setContent = tabHost.newTabSpec(sentiment).setIndicator(tabview).setContent(tabIntent);
		}else if ("neg".equals(sentiment)) {
			Intent tabIntent = new Intent().setClass(this, SearchRecordActivity.class);
			setContent = tabHost.newTabSpec(sentiment).setIndicator(tabview).setContent(tabIntent);
		}
		// 将Tab按钮添加进Tab选项卡中
		tabHost.addTab(setContent);
	}
	
	private static View createTabView(final Context context, final String text,final String number) {
		View view ;
		
		// The string "null" is compared here, not a null reference. For example, a number of "5"
		// is shown as "(5条)" next to the tab text.
		if(!number.equals("null")){
			view = LayoutInflater.from(context).inflate(R.layout.comment_tabs_bg, null);
			TextView tv = (TextView) view.findViewById(R.id.tabsText);
			TextView tvNumber = (TextView) view.findViewById(R.id.tabsNumber);
			tvNumber.setText("("+number+"条)");
			tv.setText(text);
		}else{
			// The pie tab uses an image-only layout, so text and number are not shown.
			view = LayoutInflater.from(context).inflate(R.layout.comment_tabs_image_bg, null);
			ImageView view1= (ImageView) view.findViewById(R.id.ivPie);
		}
		
		
		return view;
	}
	

	
}
