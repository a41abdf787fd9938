/*
 * Binds a single checkbox to the perf.send_location property: the initial state comes from
 * isSendLocation, and each change is written back at once.
 */
package com.welratro.client.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welratro.client.AppContext;
import com.welratro.client.R;

/**
 * The app's one setting: whether a question posted to Weibo carries the location.
 */
public class SettingsActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		((TextView) findViewById(R.id.tvTopbarTitle)).setText("设置");
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		CheckBox cbSendLocation = (CheckBox) findViewById(R.id.cbSendLocation);
		cbSendLocation.setChecked(context.isSendLocation());
		cbSendLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// String.valueOf gives exactly "true" or "false", and "true" is the only value
				// isSendLocation reads as on.
				context.setProperty(AppContext.PROP_SEND_LOCATION, String.valueOf(isChecked));
			}
		});
	}
}
