package com.welratro.client.view;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction menu: an id reported back on click, a title and an icon.
 */
public class ActionItem {
	private int actionId;
	private String title;
	private Drawable icon;

	/**
	 * actionId is handed back unchanged to OnActionItemClickListener. A null icon makes
	 * QuickAction hide the icon view.
	 */
	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}
}
