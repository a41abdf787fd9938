/*
 * Turns vertical drags on a list into a four-state pull-to-refresh header. onScroll records which
 * row is first visible. onTouchEvent measures a drag only while that row is 0, and setState stores
 * each state and restyles the header to match. The header is hidden by a negative top padding
 * equal to its measured height, and pulling shrinks that padding. After the listener's work,
 * onRefreshComplete must be called to hide the header again.
 */
package com.welratro.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welratro.client.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A ListView whose header can be pulled down when the list is at its top. Released past the
 * header's height it refreshes; released short of it the header springs back.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	/**
	 * DONE is hidden, PULL_TO_REFRESH is shown but short of headHeight, RELEASE_TO_REFRESH is
	 * pulled at least headHeight, and REFRESHING waits for onRefreshComplete.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	private int headHeight;

	private int state = DONE;
	private boolean recording = false;
	private float startY;
	/**
	 * Index 0 is the header itself, the first row added, so 0 means the list sits at its top.
	 */
	private int firstItemIndex = 0;
	private OnRefreshListener refreshListener;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		headView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_head, this, false);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

		// The header is measured once with unspecified specs before any layout, so headHeight is
		// its natural height and the padding math is right from the first drag.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		headView.measure(unspecified, unspecified);
		headHeight = headView.getMeasuredHeight();

		// The header has no data and is not selectable, so it takes no list clicks or selection.
		addHeaderView(headView, null, false);
		setOnScrollListener(this);
		setState(DONE);
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		refreshListener = l;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		firstItemIndex = firstVisibleItem;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/** Hides the header again after a refresh and stamps the update time. */
	public void onRefreshComplete() {
		setState(DONE);
		lastUpdatedTextView.setText(getContext().getString(R.string.pull_to_refresh_update)
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (firstItemIndex == 0) {
				recording = true;
				startY = event.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that starts further down begins recording once scrolling reaches the top, and
			// measures from that point.
			if (!recording && firstItemIndex == 0) {
				recording = true;
				startY = event.getY();
			}
			if (recording && state != REFRESHING) {
				// For example, with headHeight 80 a pull of 50 gives top padding -30 and
				// PULL_TO_REFRESH. A pull of 100 gives padding 20 and RELEASE_TO_REFRESH.
				int pulled = (int) (event.getY() - startY);
				if (pulled > 0) {
					setState(pulled >= headHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
					headView.setPadding(0, pulled - headHeight, 0, 0);
				} else if (state != DONE) {
					setState(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// ACTION_CANCEL never starts a refresh, even when pulled past the threshold.
			if (state == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
				setState(REFRESHING);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state != REFRESHING) {
				setState(DONE);
			}
			recording = false;
			break;
		}
		// The event still goes to ListView, so normal scrolling goes on during the pull.
		return super.onTouchEvent(event);
	}

	private void setState(int newState) {
		state = newState;
		switch (newState) {
		case DONE:
			// A negative padding of the full height pushes the header out of sight.
			headView.setPadding(0, -headHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			tipsTextView.setText(R.string.pull_to_refresh_pull_label);
			break;
		case PULL_TO_REFRESH:
			arrowImageView.setRotation(0);
			tipsTextView.setText(R.string.pull_to_refresh_pull_label);
			break;
		case RELEASE_TO_REFRESH:
			arrowImageView.setRotation(180);
			tipsTextView.setText(R.string.pull_to_refresh_release_label);
			break;
		case REFRESHING:
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			arrowImageView.setVisibility(View.GONE);
			tipsTextView.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		}
	}
}
