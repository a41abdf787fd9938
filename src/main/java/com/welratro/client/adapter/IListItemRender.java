/*
 * Contract for turning one data object into a view inside a container.
 */
package com.welratro.client.adapter;

import android.view.View;
import android.view.ViewGroup;

public interface IListItemRender {
    public View renderListItemView(Object data, ViewGroup container);
}
