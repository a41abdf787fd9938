package com.welratro.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welratro.client.R;

/**
 * A ListView with a refresh header (always list position 0) and a load-more footer. Loading more
 * starts when the user scrolls the last row into view or taps the footer, at most once until
 * stopLoadMore(); a page that fits on the screen loads nothing by itself. There is no touch-driven
 * pull-to-refresh: the header only shows its texts.
 */
public class XListView extends ListView {

	/**
	 * Callbacks for the list. onLoadMore runs on the UI thread at most once per load, and the next
	 * one waits for stopLoadMore().
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	private IXListViewListener mListener;

	private View mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private View mHeaderArrow;
	private View mHeaderProgress;

	private View mFooterView;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;
	private boolean mFooterAdded = false;

	private boolean mEnablePullRefresh = true;
	/**
	 * Off by default: scrolling and footer taps start nothing until setPullLoadEnable(true).
	 */
	private boolean mEnablePullLoad = false;
	/**
	 * True from startLoadMore() until stopLoadMore(). While it is set, further scroll or tap
	 * triggers are ignored.
	 */
	private boolean mPullLoading = false;
	/** whether the last row was visible at the previous scroll report */
	private boolean mAtEnd = false;
	/**
	 * The last scroll state reported. An onScroll while IDLE comes from layout or data changes,
	 * not from the user.
	 */
	private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		mHeaderArrow = header.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = header.findViewById(R.id.xlistview_header_progressbar);
		// not selectable, so taps on it never reach the caller's OnItemClickListener
		addHeaderView(header, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterView.findViewById(R.id.xlistview_footer_content).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startLoadMore();
			}
		});

		// This is the view's own listener. setOnScrollListener is not overridden, so a caller's
		// listener would replace this one and end loading on scroll.
		super.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Only rows of data count: an empty list showing just header and footer does not
				// load by itself. Loading starts when the user's scroll brings the last row into
				// view, not when a layout of a short page shows it.
				boolean atEnd = totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
						&& firstVisibleItem + visibleItemCount >= totalItemCount;
				// Loads only on the step into the end. A user who stays at the bottom after
				// stopLoadMore() must scroll away and back, or tap the footer, to load again.
				if (atEnd && !mAtEnd && mScrollState != SCROLL_STATE_IDLE) {
					startLoadMore();
				}
				// Updated even while idle, so a short page whose last row shows at layout time
				// counts as already at the end.
				mAtEnd = atEnd;
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// the footer goes in once, before the first adapter
		if (!mFooterAdded) {
			mFooterAdded = true;
			// Added before super.setAdapter so the adapter ListView wraps already includes the
			// footer row.
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// The header row stays at list position 0; only its content is hidden.
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			// Keeps the loading text when re-enabled while a load is still running.
			mFooterHint.setText(mPullLoading ? R.string.xlistview_header_hint_loading : R.string.xlistview_footer_hint_normal);
			mFooterHint.setVisibility(View.VISIBLE);
		} else {
			mFooterHint.setVisibility(View.GONE);
			// The footer row itself stays. mPullLoading is left as is, so a running load still
			// needs stopLoadMore().
			mFooterProgress.setVisibility(View.GONE);
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void stopRefresh() {
		mHeaderHint.setText(R.string.xlistview_header_hint_normal);
		mHeaderProgress.setVisibility(View.GONE);
		// The arrow returns only while refresh is enabled.
		mHeaderArrow.setVisibility(mEnablePullRefresh ? View.VISIBLE : View.GONE);
	}

	public void stopLoadMore() {
		// Calling this with no load running changes nothing.
		if (mPullLoading) {
			mPullLoading = false;
			mFooterHint.setText(R.string.xlistview_footer_hint_normal);
			mFooterProgress.setVisibility(View.GONE);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	/**
	 * The single entry for both the scroll trigger and the footer tap. With no listener set, the
	 * footer still shows loading until stopLoadMore().
	 */
	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterHint.setText(R.string.xlistview_header_hint_loading);
		mFooterHint.setVisibility(View.VISIBLE);
		mFooterProgress.setVisibility(View.VISIBLE);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}
}
