/*
 * Adapts any list to a list view, hands each row's view to the render, and uses the position as
 * the item id.
 */
package com.welratro.client.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over any list whose rows are built by an IListItemRender.
 */
public class ListItemAdapter extends BaseAdapter {
	private List<?> items;
	private IListItemRender render;

	public ListItemAdapter(List<?> items, IListItemRender render) {
		this.items = items;
		this.render = render;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not passed on, so the render builds a new row view on every call.
		return render.renderListItemView(items.get(position), parent);
	}
}
