/*
 * Searches commodities by keyword and shows the results in a list, fetching one page per request
 * and appending it to the list. A search starts from the intent's "keyword" extra or from the
 * search button. Either way the keyword is recorded through SearchRecordController, and geneItems
 * builds a paged, digest-signed URL and fetches it asynchronously. Scrolling the footer into view
 * requests the next page. triggerFetchCommentThread fetches the first page of comments for a
 * chosen item on a background thread and then opens its detail view. items, PAGE and keyword are
 * shared between these paths.
 */
package com.welratro.client.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welratro.client.R;
import com.welratro.client.adapter.CommodityAdapter;
import com.welratro.client.controller.SearchRecordController;
import com.welratro.client.model.Comment;
import com.welratro.client.model.Commodity;
import com.welratro.client.model.URLs;
import com.welratro.client.util.Encryptor;
import com.welratro.client.util.HttpHandler;
import com.welratro.client.util.ImageLoaderCached;
import com.welratro.client.util.StringUtils;
import com.welratro.client.util.UIHelper;
import com.welratro.client.view.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ScrollActivity extends BaseActivity {

	/**
	 * Backing list shared by reference with mAdapter. geneItems appends each page here, and the
	 * search button clears it before a new search.
	 */
	private ArrayList<Commodity> items = new ArrayList<Commodity>();

	private ProgressDialog progressDialog = null;

	private String keyword = null;
	/**
	 * Zero-based page index. The offset sent to the server is PAGE * PAGE_SIZE, so PAGE 2 with
	 * PAGE_SIZE 10 asks for offset 20. It advances after each response whose JSON parses.
	 */
	private int PAGE = 0;
	private int PAGE_SIZE = 10;
	/**
	 * Lets only one comment fetch run at a time. It is set on the UI thread and cleared by the
	 * worker thread.
	 */
	private Boolean loading = false;
	/**
	 * Set just before the comment thread starts; makeFetchCommentRequest reads its id.
	 */
	private Commodity commodityClicked = null;

	private CommodityAdapter mAdapter;
	private ProgressBar mProgressBar;
	private TextView mLoadMore;

	private View viewFooter;
	private TextView tvFooterMore;
	private ProgressBar pbFooterProgress;

	private PullToRefreshListView lv;

	public ImageLoaderCached imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scroll);
		initView();
	}

	private void initView() {

		Button btnTopbarBack = (Button) findViewById(R.id.btnBack);
		btnTopbarBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final Button btnSearch = (Button) findViewById(R.id.btnSearch);
		final EditText edSearchKeyowrd = (EditText) findViewById(R.id.edSearchKeyword);
		
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // The keyword is trimmed, so input made only of spaces counts as empty and shows
                // the toast.
                keyword = edSearchKeyowrd.getEditableText().toString().trim();
				if(keyword.length() > 0) {
					record(keyword);
					// Clearing the list and resetting PAGE first makes the new search start at
					// offset 0 instead of appending to the previous keyword's results.
					items.clear();
					PAGE = 0;
					geneItems();
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}else {
					Toast.makeText(ScrollActivity.this, "请输入商品关键字!", Toast.LENGTH_SHORT).show();
				}
			};
		});
		
		if (this.getIntent().hasExtra("keyword")) {
			// A keyword passed in the intent is recorded, shown in the box and searched at once.
			keyword = this.getIntent().getExtras().getString("keyword").trim();
			record(keyword);
			geneItems();
		}
		
		// The box is filled with keyword, which is still null here if no extra was passed.
		final FrameLayout flSearch = (FrameLayout) findViewById(R.id.flSearch);
		flSearch.setVisibility(View.VISIBLE);
		edSearchKeyowrd.setVisibility(View.VISIBLE);
		edSearchKeyowrd.setText(keyword);
		
		
		// geneItems's response handler uses mAdapter, so this must be assigned before any response
		// is handled.
		mAdapter = new CommodityAdapter(this,
				R.layout.search_result_row, items);
		initNewsListView();
	}

	private void initNewsListView() {
		// The footer holds the "more" text and a progress bar. The scroll listener compares the
		// footer's position with the last visible row to detect the end of the list.
		viewFooter = getLayoutInflater().inflate(R.layout.listview_footer_pb,
				null);
		tvFooterMore = (TextView) viewFooter.findViewById(R.id.listview_foot_more);
		pbFooterProgress = (ProgressBar) viewFooter.findViewById(R.id.listview_foot_progress);

		lv = (PullToRefreshListView) findViewById(R.id.frame_listview_searchResult);
		// The footer is added before setAdapter, which ListView on older platform versions
		// requires.
		lv.addFooterView(viewFooter);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long id) {
			}
		});

		 lv.setOnScrollListener(new AbsListView.OnScrollListener() {
		
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				// This listener replaces the list's own, so events are forwarded first to keep its
				// scroll handling working.
				lv.onScrollStateChanged(view, scrollState);
				if (items.isEmpty()) {
					return;
				}
		
				// 判断自动滚动
				boolean scrollEnd = false;
				// scrollEnd becomes true only when the footer is the last visible row. Any
				// exception from the position lookup counts as not at the end.
				try {
					if (view.getPositionForView(viewFooter) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}
		
				// The list tag is converted with StringUtils.toInt, and only a value of 1 lets the
				// next page load.
				int lvDataState = StringUtils.toInt(lv.getTag());
				if (scrollEnd && lvDataState == 1) {
					tvFooterMore.setText(R.string.load_ing);
					pbFooterProgress.setVisibility(View.VISIBLE);
					geneItems();
				}
			}
		
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lv.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		
		});
		lv.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
			}
		});
	}

	private ArrayList<Comment> makeFetchCommentRequest() {

		ArrayList<Comment> commentsList = new ArrayList<Comment>();
		String digest = Encryptor.getDigest(commodityClicked.getId().toString());
		// Always asks for the first page of comments, because the offset is PAGE_SIZE * 0. With
		// PAGE_SIZE 10 that gives 10 comments from offset 0.
		String url = String.format(URLs.FETCH_MORE_COMMENTS
				+ "?id=%s&pagesize=%d&offset=%d&digest=%s",
				commodityClicked.getId().toString(),
				PAGE_SIZE,
				PAGE_SIZE * 0,
				digest);
		Log.e("eeeeeeeee", url);
		String result = null;
		try {
			// This runs on the worker thread as a blocking request. Failures post a toast through
			// runOnUiThread, leave result null and yield an empty list.
			HttpGet searchRequest = new HttpGet(new URI(url));

			HttpHandler httpHandler = new HttpHandler();
			result = httpHandler.request(searchRequest);
		} catch (URISyntaxException e1) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "加载失败, 请稍后重试..",
							Toast.LENGTH_SHORT).show();
				}
			});
			e1.printStackTrace();
		} catch (Exception e1) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "加载失败, 请稍后重试..",
							Toast.LENGTH_SHORT).show();
				}
			});
		}

		if(result != null) {
			try {
				// Comments are added only when status is "0". Any other status returns an empty
				// list.
				if(new JSONObject(result).getString("status").equals("0")) {
					// Each element of data.comments becomes a Comment. A parse error is printed
					// and the comments read so far are returned.
					JSONArray comments = new JSONObject(result).getJSONObject("data").getJSONArray("comments");
					for(Integer i = 0; i < comments.length(); i++) {
						Comment comment = new Comment(comments.getJSONObject(i));
						commentsList.add(comment);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return commentsList;
	}

	/**
	 * Does nothing while loading is set. Otherwise it marks loading, remembers the commodity at
	 * position and fetches its comments on a new thread.
	 */
	public void triggerFetchCommentThread(final Integer position) {

		if(loading) {
			// if is now is loading more comments, we do not have to trigger to load more;
		}else {
			loading = true;
			// The commodity is read by position on the UI thread, which alone changes items.
			final Commodity commodity = items.get(position);
			commodityClicked = commodity;
			
			Thread requestThread = new Thread(){
				public void run() {
					ArrayList<Comment> comments = makeFetchCommentRequest();
					// The comments are attached to the commodity object before the detail view is
					// opened with it.
					commodity.setComments(comments);
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					
					// show the commodity detail together with its comments
					UIHelper.showCommodityDetail(ScrollActivity.this, commodity);
					// loading is cleared last, so another fetch can start only after the detail
					// view has been requested.
					loading = false;
				}
			};
			
			requestThread.start();
		}
		
	}

	private void geneItems() {

		// The digest is computed over the raw keyword, while the URL carries the UTF-8 URL-encoded
		// form.
		String digest = Encryptor.getDigest(keyword);
		String url = null;
		try {
			url = String.format(URLs.SEARCH_KEYWORD
					+ "?keyword=%s&pagesize=%d&offset=%d&digest=%s",
					URLEncoder.encode(keyword, "utf-8"),
					PAGE_SIZE,
					PAGE * PAGE_SIZE,
					digest);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// If encoding failed, url is still null and no request is sent.
		if(url != null) {
			Log.e("ffffffffff", url);
			AsyncHttpClient client = new AsyncHttpClient();
			// On status "0", every commodity is parsed and appended. Any other status shows a
			// toast, hides the footer progress bar and shows the footer text. In both cases PAGE
			// is incremented once the JSON parses.
			client.get(url,new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String result) {

					ArrayList<Commodity> commoditiesList = new ArrayList<Commodity>();

					if(result != null) {
						try {
							if(new JSONObject(result).getString("status").equals("0")) {
								JSONArray commodities = new JSONObject(result).getJSONObject("data").getJSONArray("commodities");
								for(Integer i = 0; i < commodities.length(); i++) {
									Commodity c = new Commodity(commodities.getJSONObject(i));
									commoditiesList.add(c);
								}
								// Items are appended only after the whole array has parsed, so one
								// bad entry drops the entire page.
								items.addAll(commoditiesList);
								mAdapter.notifyDataSetChanged();
							}else {
								UIHelper.ToastMessage(ScrollActivity.this, "查询内容不存在, 请更换关键词重试~");
								pbFooterProgress.setVisibility(View.INVISIBLE);
								tvFooterMore.setVisibility(View.VISIBLE);
							}
							PAGE += 1;
						} catch (JSONException e) {
							Toast.makeText(getApplicationContext(), "加载失败, 请稍后重试..",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), "加载失败, 请稍后重试..",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}else {
						// A null body leaves PAGE unchanged, so the next scroll retries the same
						// offset.
						Toast.makeText(getApplicationContext(), "加载失败, 请稍后重试..",
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

	}
	
	/**
	 * Stores the keyword in the search history through a new SearchRecordController. Both search
	 * paths call this before fetching.
	 */
	private void record(String keyword) {
		SearchRecordController src = new SearchRecordController(this);
		src.record(keyword);



	}

}
