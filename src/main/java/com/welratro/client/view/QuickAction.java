/*
 * Builds a popup menu. addActionItem inflates one row per ActionItem into the tracks container and
 * wires its click, and show drops the PopupWindow below an anchor. A row click reports the row's
 * position and action id to the item listener, then dismisses the window. The window's own dismiss
 * callback then notifies the dismiss listener.
 */
package com.welratro.client.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welratro.client.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup menu of ActionItems shown below an anchor view, one row per item.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		public void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		public void onDismiss();
	}

	private LayoutInflater inflater;
	private PopupWindow window;
	private ViewGroup tracks;
	private View arrowUp;
	private View arrowDown;
	private List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener itemClickListener;
	private OnDismissListener dismissListener;

	/** Only the vertical layout (orientation 1) exists, so orientation does not change the look. */
	public QuickAction(Context context, int orientation) {
		inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.popup_vertical, null);
		tracks = (ViewGroup) root.findViewById(R.id.tracks);
		arrowUp = root.findViewById(R.id.arrow_up);
		arrowDown = root.findViewById(R.id.arrow_down);

		// A focusable popup takes key events, so Back closes it.
		window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// a background lets a touch outside the popup dismiss it
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setOutsideTouchable(true);
		// Each dismissal, whether from a row click, an outside touch or Back, reaches whichever
		// listener is set at that moment.
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				if (dismissListener != null) {
					dismissListener.onDismiss();
				}
			}
		});
	}

	public void addActionItem(ActionItem action) {
		// pos is the index the item gets in actionItems, so it matches getActionItem(pos).
		final int pos = actionItems.size();
		final int actionId = action.getActionId();
		actionItems.add(action);

		View row = inflater.inflate(R.layout.action_item_vertical, tracks, false);
		ImageView icon = (ImageView) row.findViewById(R.id.iv_icon);
		TextView title = (TextView) row.findViewById(R.id.tv_title);
		if (action.getIcon() != null) {
			icon.setImageDrawable(action.getIcon());
		} else {
			// Without an icon, the row shows only its title.
			icon.setVisibility(View.GONE);
		}
		title.setText(action.getTitle());
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(QuickAction.this, pos, actionId);
				}
				// Dismissing after the item callback means onItemClick runs before the dismiss
				// listener.
				window.dismiss();
			}
		});
		row.setFocusable(true);
		row.setClickable(true);
		tracks.addView(row);
	}

	public ActionItem getActionItem(int index) {
		// Throws IndexOutOfBoundsException for an index not yet added.
		return actionItems.get(index);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		dismissListener = listener;
	}

	/** Shows the menu below the anchor, with the arrow pointing up at it. */
	public void show(View anchor) {
		// Each show hides the down arrow, since the menu only opens below the anchor.
		arrowUp.setVisibility(View.VISIBLE);
		arrowDown.setVisibility(View.GONE);
		window.showAsDropDown(anchor);
	}
}
