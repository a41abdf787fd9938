/*
 * Shows paged commodity search results for a keyword and opens a commodity's detail screen after
 * fetching its first page of comments. The keyword comes from the launching intent or the search
 * box, and each search records it. geneItems requests one page at a time asynchronously, appends
 * the results to items (the list the adapter shows) and advances PAGE; pull-to-load on the
 * XListView calls onLoadMore for later pages. Tapping a row shows a blocking dialog and starts a
 * background thread that fetches comments, attaches them to the commodity and opens its detail.
 * The loading flag ignores further taps until that thread ends.
 */
package com.welratro.client.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welratro.client.AppException;
import com.welratro.client.R;
import com.welratro.client.adapter.CommodityAdapter;
import com.welratro.client.api.ApiClient;
import com.welratro.client.controller.SearchRecordController;
import com.welratro.client.model.Comment;
import com.welratro.client.model.Commodity;
import com.welratro.client.model.URLs;
import com.welratro.client.util.Encryptor;
import com.welratro.client.util.ImageLoaderCached;
import com.welratro.client.util.UIHelper;
import com.welratro.client.view.XListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends BaseActivity implements XListView.IXListViewListener {
	public ImageLoaderCached imageLoader;
	/**
	 * Backing list shared with mAdapter: a new search clears it, and each successful page is
	 * appended to it.
	 */
	private ArrayList<Commodity> items=new ArrayList<Commodity>();
	private String keyword=null;
	/**
	 * Zero-based page index; the request offset is PAGE*PAGE_SIZE, so PAGE 2 with PAGE_SIZE 10
	 * asks for offset 20.
	 */
	private int PAGE=0;
	private int PAGE_SIZE=10;
	private XListView mListView;  
    private CommodityAdapter mAdapter;  
    private ProgressBar mProgressBar;
    private TextView mLoadMore;
    /**
     * Set when a row tap starts a comment fetch and cleared by the fetch thread, so taps during a
     * fetch do nothing.
     */
    private Boolean loading=false;
    private Commodity commodityClicked=null;
    /**
     * Loop condition of the fetch thread; back key and back button clear it, and
     * triggerFetchCommentThread sets it again.
     */
    private Boolean running=true;
    Thread fetchCommentThread;
    Cursor mCursor;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);
		initView();
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Clearing running stops a comment load that has not yet begun its request.
			running=false;
			// While the detail dialog is up, back only dismisses it and keeps the list open; a
			// fetch already inside its request still runs to its end.
			if (progressDialog!=null&&progressDialog.isShowing()) {
				progressDialog.dismiss();
			}else {
				finish();
			}

			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	private void initView() {
		Button btnTopbarBack = (Button) findViewById(R.id.btnBack);
		btnTopbarBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				running=false;
				finish();
			}
		});
		
		FrameLayout flSearch=(FrameLayout)findViewById(R.id.flSearch);
		flSearch.setVisibility(View.VISIBLE);
		ImageButton ibSearch=(ImageButton)findViewById(R.id.ibSearch);
		Button btnSearch=(Button)findViewById(R.id.btnSearch);
		final EditText edSearchKeyowrd=(EditText)findViewById(R.id.edSearchKeyword);
		View.OnClickListener onSearch= new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty trimmed keyword shows a toast and returns, leaving the current results
				// and PAGE untouched.
				keyword=edSearchKeyowrd.getEditableText().toString().trim();
				if (keyword.length()<=0) {
					Toast.makeText(SearchResultActivity.this, "请输入商品关键字!", Toast.LENGTH_SHORT).show();
					return;
				}
				// Clearing items and resetting PAGE before geneItems makes the new keyword's first
				// page replace the old results instead of extending them.
				record(keyword);
				items.clear();
				PAGE=0;
				geneItems();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				//隐藏软键盘
				imm.hideSoftInputFromWindow(v.getWindowToken(),0);
			}
		};
		btnSearch.setOnClickListener(onSearch);
		ibSearch.setOnClickListener(onSearch);
		// An intent keyword is trimmed and recorded, then put into the search box below so the
		// user can edit it.
		if (getIntent().hasExtra("keyword")) {
			keyword=getIntent().getExtras().getString("keyword").trim();
			record(keyword);
		}
		edSearchKeyowrd.setVisibility(View.VISIBLE);
		edSearchKeyowrd.setText(keyword);
		
		mListView = (XListView) findViewById(R.id.xListView);
		// Only pull-to-load is enabled, which matches the empty onRefresh.
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(false);
		mAdapter = new CommodityAdapter(this,R.layout.search_result_row,items);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		
		mProgressBar=(ProgressBar)findViewById(R.id.xlistview_footer_progressbar);
		mLoadMore=(TextView)findViewById(R.id.xlistview_footer_hint_textview);
		mProgressBar.setVisibility(View.GONE);
		mLoadMore.setVisibility(View.VISIBLE);
		// Loads the first page at startup when the intent gave a keyword.
		onLoadMore();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				if(!loading){
				loading=true;
				// The offset of one accounts for the list's header row at position 0, so tapping
				// position 1 reads items[0].
				commodityClicked=items.get(position-1);
				progressDialog = new ProgressDialog(SearchResultActivity.this);
				progressDialog.setMessage("商品详情加载中...");
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
				triggerFetchCommentThread(position-1);
				}
			}});
	}
	
	//触发器
		public void triggerFetchCommentThread(final Integer position) {
			// Reset to true so a fetch still runs after an earlier back press cleared the flag.
			running=true;
			fetchCommentThread = new Thread() {
				public void run() {
					// One pass: it ends on success or on any failure, and is skipped when the back
					// key has cleared running before it began.
					while (running) {
						Commodity c=items.get(position);
						ArrayList<Comment> comments=new ArrayList<Comment>();
						// Always asks for the first comment page: pagesize PAGE_SIZE (10) and
						// offset PAGE_SIZE*0 = 0.
						String url = String.format(URLs.FETCH_MORE_COMMENTS+"?id=%s&pagesize=%d&offset=%d", 
								commodityClicked.getId().toString(),PAGE_SIZE,PAGE_SIZE*0);
						try {
							String result = ApiClient.getComments(context, url);
							if (result != null) {
								try {
									// Status "0" marks success and attaches the parsed comments.
									// Any other status leaves the commodity's comments as they
									// were, but the detail still opens.
									if(new JSONObject(result).getString("status").equals("0")){
										JSONArray commentsJSON=new JSONObject(result).getJSONObject("data").getJSONArray("comments");
										for(Integer i=0;i<commentsJSON.length();i++){
											Comment comment = new Comment(commentsJSON.getJSONObject(i));
											comments.add(comment);
										}
										c.setComments(comments);
									}
									// Success path: dismiss the dialog, open the detail, clear
									// loading and leave the loop.
									if (progressDialog!=null) {
										progressDialog.dismiss();
									}
									UIHelper.showCommodityDetail(SearchResultActivity.this, c);
									loading=false;
									break;
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (Exception e) {
									System.out.println("soment sdfaasdf");
									e.printStackTrace();
								}
							}
						} catch (final AppException e) {
							e.printStackTrace();
							if (progressDialog!=null) {
								progressDialog.dismiss();
							}
							runOnUiThread(new Runnable() {
								public void run()
								{
									e.makeToast(SearchResultActivity.this);
								}});
							loading=false;
							break;
							
						} catch (Exception e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								public void run()
								{
									Toast.makeText(getApplicationContext(), "加载失败, 请稍后重试..", 
											Toast.LENGTH_SHORT).show();
								}});

						}
						// Reached after a null result, a parse failure or a non-AppException
						// error: dismiss the dialog, show a failure toast, clear loading and
						// leave.
						if (progressDialog!=null) {
							progressDialog.dismiss();
						}
						runOnUiThread(new Runnable() {
							public void run()
							{
								Toast.makeText(getApplicationContext(), "加载失败, 请稍后重试..", 
										Toast.LENGTH_SHORT).show();
							}});
					loading=false;
					break;
					}
					// Also clears loading when running was already false and the loop body never
					// ran.
					loading=false;
				}

			};
			fetchCommentThread.start();
		}

	
	
	private void geneItems() {
		// The keyword's digest travels with the request next to the UTF-8 URL-encoded keyword. If
		// encoding fails, url stays null and no request is sent.
		String digest=Encryptor.getDigest(keyword);
		String url = null;
		try {
			url = String.format(URLs.SEARCH_KEYWORD+"?keyword=%s&pagesize=%d&offset=%d&digest=%s", 
					URLEncoder.encode(keyword,"utf-8"),PAGE_SIZE,PAGE*PAGE_SIZE,digest);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (url!=null) {
			Log.e("ffffffffff", url);
			final AsyncHttpClient client = new AsyncHttpClient();
			client.get(url, new AsyncHttpResponseHandler() {
				public void onSuccess(String result) {
					final ArrayList<Commodity> commoditiesList = new ArrayList<Commodity>();
					if (result!=null) {
						try {
							// Status "0" appends this page and refreshes the adapter. Any other
							// status shows a not-found toast and resets the footer to its hint
							// text.
							if(new JSONObject(result).getString("status").equals("0")){
								JSONArray commodities=new JSONObject(result).getJSONObject("data").getJSONArray("commodities");
								for(Integer i=0;i<commodities.length();i++){
									Commodity c = new Commodity(commodities.getJSONObject(i));
									commoditiesList.add(c);
								}
								items.addAll(commoditiesList);
								mAdapter.notifyDataSetChanged();
							}else{
								UIHelper.ToastMessage(SearchResultActivity.this, "查询内容不存在, 请更换关键词重试~");
								mProgressBar.setVisibility(View.INVISIBLE);
								mLoadMore.setVisibility(View.VISIBLE);
							}
							// PAGE advances whenever the status field was read, including a
							// non-zero status; a JSON error skips it, so the same page is
							// requested again.
							PAGE++;
							} catch (JSONException e) {
							Toast.makeText(getApplicationContext(), "加载失败, 请稍后重试..", 
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}catch (Exception e) {
							Toast.makeText(getApplicationContext(), "加载失败, 请稍后重试..", 
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}else{
						Toast.makeText(getApplicationContext(), "加载失败, 请稍后重试..", 
								Toast.LENGTH_SHORT).show();
					}
					// Runs on every response path, so the footer's loading state always ends once
					// a response arrives.
					onLoad();
				}
			});
		}
		
	}

	
	 /**
	  * Ends any loading state: dismisses a showing dialog, stops the list's refresh and load-more
	  * animations and sets the refresh time label.
	  */
	 private void onLoad() {
		 if (progressDialog!=null) {
			progressDialog.dismiss();
		}
         mListView.stopRefresh();
         mListView.stopLoadMore();
         mListView.setRefreshTime("刚刚");
     }

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// Without a keyword there is nothing to load; the footer only resets.
		if (keyword==null) {
			onLoad();
			return;
		}
		geneItems();
	}
	/**
	 * Passes each searched keyword, from the box or from the intent, to
	 * SearchRecordController.dateRecord.
	 */
	private void record(String keyword) {
		SearchRecordController src=new SearchRecordController(SearchResultActivity.this);
		src.dateRecord(keyword);
	}
}
