/*
 * Callback that receives a clicked view together with an Integer tag.
 */
package com.welratro.client.adapter;

import android.view.View;

public interface IOnCustomClickListener {
	public void onCustomClick(View v, Integer tag);
}
