package com.welratro.client.adapter;

import android.view.View;

/**
 * Click listener that reports the clicked view together with a row position.
 */
public class CustomOnClickListener implements View.OnClickListener {
	private IOnCustomClickListener callback;
	private int position;

	/**
	 * The position is fixed when the listener is made, so each row needs its own listener.
	 */
	public CustomOnClickListener(IOnCustomClickListener callback, int position) {
		this.callback = callback;
		this.position = position;
	}

	public void onClick(View v) {
		callback.onCustomClick(v, position);
	}
}
