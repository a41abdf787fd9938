/*
 * Shows a commodity's comments in a tab host with four paged lists (all, positive, normal,
 * negative) and a pie chart of the three sentiment counts. The commodity arrives serialized in the
 * launching intent, and its bundled comments fill the all list at once. The other lists stay empty
 * until their tab is first opened. Opening a tab, or pulling a list for more, builds a URL from
 * that tab's page counter and requests it. The response handler appends the parsed comments to the
 * matching list, advances the counter and then resets that tab's loading state through onLoad.
 */
package com.welratro.client.activity;

import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.welratro.client.Config;
import com.welratro.client.R;
import com.welratro.client.adapter.CommentAdapter;
import com.welratro.client.api.WelratroAsyncHttpClient;
import com.welratro.client.model.Comment;
import com.welratro.client.model.Commodity;
import com.welratro.client.util.ImageLoaderCached;
import com.welratro.client.view.XListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import greendroid.widget.QuickActionWidget;

import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the XListView listener for all four lists, so every load-more event arrives at one
 * method, and the field sentiment decides which tab it serves.
 */
@SuppressWarnings("deprecation")
public class ShowCommentsActivity extends BaseActivity implements XListView.IXListViewListener{
	private static String HOST = Config.getHost();
	/**
	 * Built once when the class loads, from the configured host; geneItems appends the query
	 * string.
	 */
	private static final String FETCH_MORE_COMMENTS_URI = HOST+"fetch_more_comments";
	private CommentAdapter allAdapter, posAdapter, normalAdapter, negAdapter;
	private XListView allListView, posListView, normalListView, negListView;
	/**
	 * Replaced in initView by the commodity's own comment list before any adapter is built, so the
	 * all adapter wraps that list and later appends show up in it.
	 */
	private ArrayList<Comment> allComments = new ArrayList<Comment>();
	private ArrayList<Comment> posComments = new ArrayList<Comment>();
	private ArrayList<Comment> normalComments = new ArrayList<Comment>();
	private ArrayList<Comment> negComments = new ArrayList<Comment>();

	
	public ImageLoaderCached imageLoader;
	private ProgressDialog progressDialog = null;
	LocalActivityManager mlam;
	private QuickActionWidget mGrid;
	
	/**
	 * Counts the pages already received per tab; a fetch asks for offset page*PAGE_SIZE, so with
	 * PAGE_SIZE 10 a counter of 2 requests offset 20.
	 */
	private int ALL_PAGE = 0;
	private int POS_PAGE = 0;
	private int NORMAL_PAGE = 0;
	private int NEG_PAGE = 0;
	private int PAGE_SIZE = 10;

	/**
	 * Holds the tab id of the comment tab last selected; onLoadMore passes it to geneItems.
	 */
	private String sentiment="all";
	
	private TabHost tabHost = null;
	/**
	 * Each Loading flag is true while the fetch started by a tab change is running. Each Loaded
	 * flag becomes true once the server answers status 1, after which selecting that tab no longer
	 * fetches.
	 */
	private Boolean loading = false;
	private Boolean allLoading = false;
	private Boolean posLoading = false;
	private Boolean normalLoading = false;
	private Boolean negLoading = false;
	private Boolean allLoaded = false;
	private Boolean posLoaded = false;
	private Boolean normalLoaded = false;
	private Boolean negLoaded = false;
	private Commodity commodity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_comments);
		initView(savedInstanceState);
	}

	@Override
	public void onResume(){
		super.onResume();
		// Forwards resume to the manager the tab host was set up with; initView creates it during
		// onCreate, so it exists by this point.
		mlam.dispatchResume();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// isFinishing tells the manager whether the parent activity is finishing.
		mlam.dispatchPause(isFinishing());
	}
	
	private void initView(Bundle savedInstanceState) {
		((TextView) findViewById(R.id.tvTopbarTitle)).setText("所有点评");
		
		FrameLayout layout =  (FrameLayout) findViewById(R.id.flComment);
		Bundle bundle = getIntent().getExtras();
		// The intent must carry a Commodity under this key. Its comments count as page 0, so
		// ALL_PAGE starts at 1 and the next fetch for all asks for offset 10.
		commodity = (Commodity) bundle.getSerializable("commodity_detail");
		allComments = commodity.getComments();
		ALL_PAGE = 1;
		allAdapter = new CommentAdapter(this, R.layout.comment_row, allComments);
		posAdapter = new CommentAdapter(this, R.layout.comment_row, posComments);
		normalAdapter = new CommentAdapter(this, R.layout.comment_row, normalComments);
		negAdapter = new CommentAdapter(this, R.layout.comment_row, negComments);
		
		allListView = (XListView) findViewById(R.id.allXListView);
		// All four lists have pull-to-load on and pull-to-refresh off, which is why onRefresh can
		// stay empty.
		allListView.setPullLoadEnable(true);
    	allListView.setPullRefreshEnable(false);
		allListView.setAdapter(allAdapter);
  		allAdapter.notifyDataSetChanged();
    	allListView.setXListViewListener(this);
    	
    	// The other three lists get no adapter here; onTabChanged attaches one on their first
    	// load.
    	posListView = (XListView) findViewById(R.id.posXListView);
    	posListView.setPullLoadEnable(true);
    	posListView.setPullRefreshEnable(false);
    	posListView.setXListViewListener(this);
    	
    	normalListView = (XListView) findViewById(R.id.normalXListView);
    	normalListView.setPullLoadEnable(true);
    	normalListView.setPullRefreshEnable(false);
    	normalListView.setXListViewListener(this);
    	
    	negListView = (XListView) findViewById(R.id.negXListView);
    	negListView.setPullLoadEnable(true);
    	negListView.setPullRefreshEnable(false);
    	negListView.setXListViewListener(this);

    	/**
		 * set listener of button
		 */

		
    	Button btnTopbarBack = (Button) findViewById(R.id.btnBack);
 		btnTopbarBack.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				finish();
 			}
 		});
		
		// The manager must be created and given dispatchCreate before tabHost.setup uses it and
		// before onResume forwards to it.
		mlam = new LocalActivityManager(this,false);
		mlam.dispatchCreate(savedInstanceState);
		
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(mlam);

		// Each tab id is the sentiment string that onTabChanged matches. The last argument is the
		// count shown in the tab label, and the pie tab passes the string null to get an image
		// indicator instead.
		setupTab(new TextView(this), "全部", "all", commodity.getCommentCnt().toString());
		setupTab(new TextView(this), "推荐", "pos", commodity.getPosCnt().toString());
		setupTab(new TextView(this), "一般", "normal", commodity.getNormalCnt().toString());
		setupTab(new TextView(this), "不推荐", "neg", commodity.getNegCnt().toString());
		setupTab(new TextView(this), "pie", "pie", "null");
		
		// The listener is added after the tabs, so the first tab, which becomes current during
		// addTab, fires no fetch and the all list starts with the intent's comments only.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				if(tabId.equals("all")){
					// onLoadMore fetches whichever tab last set this field, so it has to name
					// the tab being shown, on every visit.
					sentiment="all";
					// Fetches only when no request for this tab is running and the server has not
					// yet reported the end of its comments.
					if(allLoading==false && allLoaded == false){
						allLoading = true;
						allListView.setAdapter(allAdapter);
				  	geneItems("all");
					}
				}
				else if(tabId.equals("pos")){
					sentiment="pos";
					if(posLoading==false && posLoaded == false){
						posLoading = true;
						posListView.setAdapter(posAdapter);
						geneItems("pos");
					}
				}
				else if(tabId.equals("normal")){
					sentiment="normal";
					if(normalLoading==false && normalLoaded == false){
						normalLoading = true;
						normalListView.setAdapter(normalAdapter);
						geneItems("normal");
					}
				}
				else if(tabId.equals("neg")){
					sentiment="neg";
					if(negLoading==false && negLoaded == false){
						negLoading = true;
						negListView.setAdapter(negAdapter);
						geneItems("neg");
					}
				}
				else{
					// pie chart of the positive / normal / negative comment counts
					LinearLayout layout = (LinearLayout) findViewById(R.id.pie_layout);
					// Counts go in the order positive, normal, negative, which the color array and
					// buildCategoryDataset also follow, so each slice gets the color at the same
					// index.
					double[] values = {commodity.getPosCnt().intValue(), commodity.getNormalCnt().intValue(), commodity.getNegCnt().intValue()};
					int[] color = {Color.parseColor("#ff9137"),Color.parseColor("#5ab7ff"),Color.parseColor("#8b8b8b")};
					
					DefaultRenderer defaultRenderer = buildCategoryRenderer(color);
					
					CategorySeries categorySeries = buildCategoryDataset("评论:", values);

					View pie = ChartFactory.getPieChartView(ShowCommentsActivity.this, categorySeries, defaultRenderer);
					// a later visit replaces the chart instead of adding another below it
					layout.removeAllViews();
					layout.addView(pie);
					
				}
				
			}
			
			 // Adds one SimpleSeriesRenderer per color. The pie chart takes them by category
			 // index, so colors must line up with the dataset's categories.
			 private DefaultRenderer buildCategoryRenderer(int[] colors) {
				  DefaultRenderer renderer = new DefaultRenderer();
				  renderer.setLabelsTextSize(25);
				  renderer.setLegendTextSize(25);
				  renderer.setMargins(new int[] { 10, 10, 10, 10 });
				  renderer.setZoomRate(10);
				  renderer.setZoomEnabled(true);
				  for (int color : colors) {
				    SimpleSeriesRenderer r = new SimpleSeriesRenderer();
				    r.setColor(color);
				    renderer.addSeriesRenderer(r);
				  }
				  return renderer;
				}

			// Reads values[0] to values[2] only, so the caller must pass at least three counts.
			private CategorySeries buildCategoryDataset(String title, double[] values) {
				  CategorySeries series = new CategorySeries(title);

				  
				  series.add("推荐", values[0]);
				  series.add("一般", values[1]);
				  series.add("不推荐", values[2]);
				  return series;
				}
		});
	}

	/**
	 * A tag of pie selects the chart layout. Otherwise the sentiment picks which layout in the
	 * content view becomes the tab body, and that sentiment is also the tab id.
	 */
	private void setupTab(final View view, final String tag, String sentiment, String number) {
		View tabView = createTabView(tabHost.getContext(), tag, number);
		TabHost.TabSpec setContent = null;
		if("pie".equals(tag)){
			setContent = tabHost.newTabSpec(sentiment).setIndicator(tabView).setContent(new TabHost.TabContentFactory() {
				public View createTabContent(String tag) {
					return findViewById(R.id.pie_layout);
				}
			});
		}else if ("all".equals(sentiment)) {
			setContent = tabHost.newTabSpec(sentiment).setIndicator(tabView).setContent(new TabHost.TabContentFactory() {
				public View createTabContent(String tag) {
					return findViewById(R.id.all_comment_layout);
				}
			});
		} else if ("pos".equals(sentiment)) {
			setContent = tabHost.newTabSpec(sentiment).setIndicator(tabView).setContent(new TabHost.TabContentFactory() {
				public View createTabContent(String tag) {
					return findViewById(R.id.pos_comment_layout);
				}
			});
		} else if ("normal".equals(sentiment)) {
			setContent = tabHost.newTabSpec(sentiment).setIndicator(tabView).setContent(new TabHost.TabContentFactory() {
				public View createTabContent(String tag) {
					return findViewById(R.id.normal_comment_layout);
				}
			});
		} else if ("neg".equals(sentiment)) {
			setContent = tabHost.newTabSpec(sentiment).setIndicator(tabView).setContent(new TabHost.TabContentFactory() {
				public View createTabContent(String tag) {
					return findViewById(R.id.neg_comment_layout);
				}
			});
		}

		tabHost.addTab(setContent);
	}
	/**
	 * The string null, not a null reference, selects the image indicator. Any other number is
	 * shown in brackets after the label, so 12 becomes (12条).
	 */
	private static View createTabView(final Context context, final String text, final String number) {
		View view = null;
		if(!number.equals("null")){
			view = LayoutInflater.from(context).inflate(R.layout.comment_tabs_bg, null);
				
			TextView tv = (TextView) view.findViewById(R.id.tabsText);
			TextView tvNumber = (TextView) view.findViewById(R.id.tabsNumber);
				
			tvNumber.setText("("+number+"条)");
			tv.setText(text);
       }else{
    		view = LayoutInflater.from(context).inflate(R.layout.comment_tabs_image_bg, null);
    		ImageView view1 = (ImageView) view.findViewById(R.id.ivPie);
    		
    	}
		return view;
	}
	
		/**
		 * Expects a JSON body with a status field. Status 0 means data.comments holds a page to
		 * append, and status 1 means the tab has no more comments. Any other status, or a parse
		 * error, leaves the lists and counters unchanged.
		 */
		private void loadComments(final String sentiment, String url) {
		WelratroAsyncHttpClient.get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String result) {
				ArrayList<Comment> commentList = new ArrayList<Comment>();
				if(result!=null){
					
					try {
						String status = new JSONObject(result).getString("status");
						if(status.equals("0")){
							JSONArray commentsJSON = new JSONObject(result).getJSONObject("data").getJSONArray("comments");
							for(Integer i=0; i<commentsJSON.length();i++){
								Comment c = new Comment(commentsJSON.getJSONObject(i));
								commentList.add(c);
							}
							// Each counter advances only after the comments are appended, so the
							// next offset follows what was received.
							if(sentiment.equals("all")){
								allComments.addAll(commentList);
								allAdapter.notifyDataSetChanged();
								ALL_PAGE++;
							}else if(sentiment.equals("pos")){
								posComments.addAll(commentList);
								posAdapter.notifyDataSetChanged();
								POS_PAGE++;
							}else if(sentiment.equals("normal")){
								normalComments.addAll(commentList);
								normalAdapter.notifyDataSetChanged();
								NORMAL_PAGE++;
							}else if(sentiment.equals("neg")){
								negComments.addAll(commentList);
								negAdapter.notifyDataSetChanged();
								NEG_PAGE++;
							}
						}else if(status.equals("1")){
							// no more comments: stop loading more for this tab
							if(sentiment.equals("all")){
								allListView.setPullLoadEnable(false);
								allAdapter.notifyDataSetChanged();
								ALL_PAGE++;
								// Marks the tab done so that onTabChanged skips it on later
								// visits; the list keeps the rows it already shows.
								allLoaded=true;
							}else if(sentiment.equals("pos")){
								posListView.setPullLoadEnable(false);
								posAdapter.notifyDataSetChanged();
								POS_PAGE++;
								posLoaded=true;
							}else if(sentiment.equals("normal")){
								normalListView.setPullLoadEnable(false);
								normalAdapter.notifyDataSetChanged();
								NORMAL_PAGE++;
								normalLoaded=true;
							}else if(sentiment.equals("neg")){
								negListView.setPullLoadEnable(false);
								negAdapter.notifyDataSetChanged();
								NEG_PAGE++;
								negLoaded=true;
							}
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Runs after every onSuccess, even for a null body or a parse failure, so the
				// loading flags and the list's footer state are reset each time.
				onLoad(sentiment);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// A failed request clears the same flags, so the tab can fetch again.
				onLoad(sentiment);
			}
		});
	}
	
	private void geneItems(String sentiment) {
		// Defaults to ALL_PAGE, so a sentiment outside the four known ones uses the all counter
		// but is still sent to the server as given.
		Integer page = ALL_PAGE;
		if(sentiment.equals("all")){
			page = ALL_PAGE;
		}else if(sentiment.equals("pos")){
			page = POS_PAGE;
		}else if(sentiment.equals("normal")){
			page = NORMAL_PAGE;
		}else if(sentiment.equals("neg")){
			page = NEG_PAGE;
		}
		// With POS_PAGE at 0, the first positive request asks for offset 0. After one successful
		// page it asks for offset 10.
		String url = String.format(FETCH_MORE_COMMENTS_URI + "?id=%s&pagesize=%d&offset=%d&sentiment=%s", commodity.getId(), PAGE_SIZE, page*PAGE_SIZE, sentiment);
		Log.e("dddddddddddd", url);
		loadComments(sentiment, url);
	}
	
	/**
	 * Called after each response, whether it succeeded or failed. It clears the shared flag and
	 * the named tab's Loading flag, stops that list's pull animations and stamps its refresh time.
	 */
	private void onLoad(String s) {
    loading = false;
    if(progressDialog != null)
    	progressDialog.dismiss();
    if(s.equals("all")){
    	allLoading = false;
    	allListView.stopRefresh();
       allListView.stopLoadMore();
       allListView.setRefreshTime("刚刚");
    }else if(s.equals("pos")){
    	posLoading = false;
    	posListView.stopRefresh();
    	posListView.stopLoadMore();
    	posListView.setRefreshTime("刚刚");
    }else if(s.equals("normal")){
    	normalLoading = false;
    	normalListView.stopRefresh();
    	normalListView.stopLoadMore();
    	normalListView.setRefreshTime("刚刚");
    }else if(s.equals("neg")){
    	negLoading = false;
    	negListView.stopRefresh();
    	negListView.stopLoadMore();
    	negListView.setRefreshTime("刚刚");
    }
	}

  
	@Override
	public void onRefresh() {
	}
	
	@Override
	public void onLoadMore() {
		// Fetches the next page for whichever tab onTabChanged last recorded in sentiment.
		geneItems(sentiment);
	}
}
