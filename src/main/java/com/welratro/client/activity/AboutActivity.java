/*
 * Shows a back button and a title made of the app name and the installed version name, which it
 * reads from the package manager.
 */
package com.welratro.client.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welratro.client.R;

/**
 * The app's name, version and what it does.
 */
public class AboutActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		((TextView) findViewById(R.id.tvTopbarTitle)).setText("关于");
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// If the package lookup fails, the title shows the app name followed by a trailing space
		// only.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.textTitle)).setText(getString(R.string.app_name) + " " + version);
	}
}
