package com.welratro.client.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Button;

import com.welratro.client.AppContext;
import com.welratro.client.AppManager;

import greendroid.widget.QuickActionWidget;

/**
 * Base of the app's screens: the application, the shared dialog and top-bar fields, and the
 * registration with AppManager so that quitting closes every screen.
 */
public class BaseActivity extends Activity {
	protected AppContext context;
	protected ProgressDialog progressDialog;
	protected Button btnMore;
	protected QuickActionWidget mGrid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast holds only while the manifest names AppContext as the application.
		context = (AppContext) getApplication();
		// Every screen is registered here and dropped in onDestroy, so finishAllActivity reaches
		// only screens that still exist.
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}

	/** Offers where a picture comes from; screens that take pictures override it. */
	public void imageChooseItem(CharSequence[] items) {
	}
}
