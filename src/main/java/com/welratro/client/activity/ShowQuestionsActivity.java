/*
 * Shows two paged lists of questions in tabs, one with every question and one with the logged-in
 * user's own, and handles yes/no voting, answering and asking from them. initView builds both
 * lists and tabs, then tab switches and the list's load-more callback both reach geneItems, which
 * builds a boundary-id URL, appends the parsed page to allQuestions or myQuestions and then calls
 * onLoad. Vote types and counts are mirrored in a local table through QuestionController: fetches
 * write them, votes and posted answers update them, and onResume reads them back into both lists
 * so a question shown in both tabs agrees. Per-tab loading and loaded flags stop a second request
 * for a tab from starting until the first ends or the server reports there is nothing more.
 */
package com.welratro.client.activity;

import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.welratro.client.AppContext;
import com.welratro.client.AppException;
import com.welratro.client.R;
import com.welratro.client.adapter.IOnCustomClickListener;
import com.welratro.client.adapter.QuestionAdapter;
import com.welratro.client.api.ApiClient;
import com.welratro.client.api.WelratroAsyncHttpClient;
import com.welratro.client.controller.QuestionController;
import com.welratro.client.model.Question;
import com.welratro.client.model.URLs;
import com.welratro.client.util.ImageLoaderCached;
import com.welratro.client.util.UIHelper;
import com.welratro.client.view.XListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowQuestionsActivity extends BaseActivity implements XListView.IXListViewListener {

	private QuestionAdapter allAdapter;
	private QuestionAdapter myAdapter;
	private XListView allListView;
	private XListView myListView;
	private TextView allLoadMore;
	private TextView myLoadMore;
	private ProgressBar allProgressBar;
	private ProgressBar myProgressBar;
	private AppContext context;
	public ImageLoaderCached imageLoader;
	Button btnTopbarBack=null;
	Button btnAskByScak=null;
	Button btnAskByPhoto=null;
	/**
	 * fetch_type sent to the server: "now" for a first page, and set to "old" after any successful
	 * response so later pages continue past the last shown question.
	 */
	private String allDirection="now";
	private String myDirection="now";
	/**
	 * Boundary question id sent with each request; -1 is used whenever the list is still empty.
	 */
	private Integer allBoundaryQuestionId=-1;
	private Integer myBoundaryQuestionId=-1;
	private Integer userId=0;
	private TabHost tabHost=null;
	/**
	 * Set only when the server answers status "1"; once true, geneItems returns at once for that
	 * tab, so no further pages are requested.
	 */
	private Boolean allLoaded = false;
	private Boolean myLoaded=false;
	/**
	 * True from the moment geneItems starts a request for the tab until onLoad runs for it.
	 */
	private Boolean allLoading=false;
	private Boolean myLoading=false;
	/**
	 * Either "all" or "my", matching the tab tags; it decides which list onLoadMore, vote and the
	 * comment listener act on.
	 */
	private String  currentTab = "all";
	/**
	 * Index of the question whose answer screen was opened last; onActivityResult reads it once
	 * the answer is posted.
	 */
	private Integer currentPosition = 0;
	/**
	 * Becomes true the first time the "my" tab starts a fetch, so its footer is set up only once.
	 */
	private Boolean myListViewTabClicked=false;
	private ArrayList<Question> allQuestions=new ArrayList<Question>();
	private ArrayList<Question> myQuestions=new ArrayList<Question>();
	private ProgressDialog progressDialog=null;
	private int PAGE=0;
	/**
	 * Sent to the server as pagesize, so each page asks for up to 10 questions.
	 */
	private int PAGE_SIZE=10;
	private Question questionClicked=null;
	/**
	 * Set when the activity is started with a NOTIFICATION extra; both back paths then open the
	 * home screen before finishing.
	 */
	private Boolean fromNotification=false;
	/**
	 * Backs tabHost.setup(mlam); the activity forwards its own create, resume and pause calls to
	 * it.
	 */
	LocalActivityManager mlam ;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions);
        context=(AppContext) getApplication();
        initView(savedInstanceState);
    }
	
	 @Override
	 public void onBackPressed (){
		 // Same choice as the top-bar back button that initView sets up.
		 if(fromNotification){
			 UIHelper.showHome(this);
			 finish();
		 }else{
			 finish();
		 }
	 }
	 
	 @Override
	 public void onResume(){
		 super.onResume();
		 // Forwards the resume to the local activity manager that the tab host was set up with.
		 mlam.dispatchResume();
		 
		 /*
		  * Update vote info
		  */
		   String voteType="none";
		   Integer yesCnt = 0;
		   Integer noCnt = 0;
		   Integer answerCnt = 0;		   
		   // A question with no local row keeps the vote and counts it came with.
		   for(Integer i=0;i<allQuestions.size();i++){		   
			  QuestionController qc = new QuestionController(this);
			  Cursor cursor=qc.questionById(allQuestions.get(i).getId().toString());
			  if(cursor!=null&&cursor.moveToFirst()){
				   voteType = cursor.getString(cursor.getColumnIndex("vote_type"));
				   yesCnt=cursor.getInt(cursor.getColumnIndex("yes_cnt"));
				   noCnt=cursor.getInt(cursor.getColumnIndex("no_cnt"));
				   answerCnt=cursor.getInt(cursor.getColumnIndex("answer_cnt"));
				   allQuestions.get(i).setVoteType(voteType); 
				   allQuestions.get(i).setYesCnt(yesCnt); 
				   allQuestions.get(i).setNoCnt(noCnt); 
				   allQuestions.get(i).setAnswerCnt(answerCnt); 
				}
			  cursor.close();
		   }
		   
		   for(Integer i=0;i<myQuestions.size();i++){		   
			  QuestionController qc = new QuestionController(this);
			  Cursor cursor=qc.questionById(myQuestions.get(i).getId().toString());
			  if(cursor!=null&&cursor.moveToFirst()){
				   voteType = cursor.getString(cursor.getColumnIndex("vote_type"));
				   yesCnt=cursor.getInt(cursor.getColumnIndex("yes_cnt"));
				   noCnt=cursor.getInt(cursor.getColumnIndex("no_cnt"));
				   answerCnt=cursor.getInt(cursor.getColumnIndex("answer_cnt"));
				   myQuestions.get(i).setVoteType(voteType); 
				   myQuestions.get(i).setYesCnt(yesCnt); 
				   myQuestions.get(i).setNoCnt(noCnt); 
				   myQuestions.get(i).setAnswerCnt(answerCnt); 
				}
			  cursor.close();
		   }
		   
		   // Both adapters are notified in either case, because a question can sit in both lists.
		   if("all".equals(currentTab)){
			   allAdapter.notifyDataSetChanged();
			   myAdapter.notifyDataSetChanged();
		   }else if("my".equals(currentTab)){
			   myAdapter.notifyDataSetChanged();
			   allAdapter.notifyDataSetChanged();
		   }
	 }
	 @Override
     public void onPause() {		
		 super.onPause();
		 // The finishing state is passed on so the local activity manager knows whether this pause
		 // ends the activity.
		 mlam.dispatchPause(this.isFinishing());
	 }	
	private void initView(Bundle savedInstanceState){
		btnTopbarBack = (Button)findViewById(R.id.btnBack);
		btnMore = (Button) findViewById(R.id.btnMore);
        // The more button is optional in the layout; without it no listener is attached.
        if (btnMore != null) {
            btnMore.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mGrid.show(v, true);
                }
            });
        }
		((TextView)this.findViewById(R.id.tvTopbarTitle)).setText("问朋友");
		btnAskByScak=(Button)this.findViewById(R.id.btnAskByScan);
		// Both ask buttons need a login; when not logged in they show a toast and open the login
		// screen instead.
		btnAskByScak.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){				
				if(!context.isLogin()){
					UIHelper.ToastMessage(ShowQuestionsActivity.this, "您需要登陆后才能发表提问!");
					UIHelper.showLogin(ShowQuestionsActivity.this);	
				}else{
				  // The "ASK_QUESTION" tag is passed to the barcode scan screen.
				  UIHelper.showScanBarcode(ShowQuestionsActivity.this,"ASK_QUESTION");
				}				
			}
		});
		
		btnAskByPhoto=(Button)this.findViewById(R.id.btnAskByPhoto);
		btnAskByPhoto.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){				
				if(!context.isLogin()){
					UIHelper.ToastMessage(ShowQuestionsActivity.this, "您需要登陆后才能发表提问!");
					UIHelper.showLogin(ShowQuestionsActivity.this);	
				}else{
				  UIHelper.askQuestion(ShowQuestionsActivity.this,"PICTURE",null);
				}				
			}
		});
		
		// The "all" list starts with pull-up loading on and pull-down refresh off, since onRefresh
		// does nothing.
		allListView = (XListView)this.findViewById(R.id.allListView);
		allListView.setPullLoadEnable(true);
		allListView.setPullRefreshEnable(false);
		allAdapter = new QuestionAdapter(this,R.layout.question_row,allQuestions,yesOrNoClickListener,commentClickListener,allItemClickListener);		
		allListView.setAdapter(allAdapter);	
		allAdapter.notifyDataSetChanged();
		allListView.setXListViewListener(this);
		
		myListView = (XListView)this.findViewById(R.id.myListView);
		// Pull-up loading on the "my" list stays off until its tab is first opened.
		myListView.setPullLoadEnable(false);
		myListView.setPullRefreshEnable(false);
		myAdapter = new QuestionAdapter(this,R.layout.question_row,myQuestions,yesOrNoClickListener,commentClickListener,myItemClickListener);
		myListView.setAdapter(myAdapter);	
		myListView.setXListViewListener(this);
		
		// The hint text and progress bar live in each list's footer; the "all" spinner shows at
		// once because that list loads on start, while the "my" spinner stays hidden until its tab
		// opens.
		allLoadMore = (TextView) allListView.findViewById(R.id.xlistview_footer_hint_textview);		
		allLoadMore.setVisibility(View.GONE);
		allProgressBar =  (ProgressBar) allListView.findViewById(R.id.xlistview_footer_progressbar);
		allProgressBar.setVisibility(View.VISIBLE);	
		
		myLoadMore = (TextView) myListView.findViewById(R.id.xlistview_footer_hint_textview);		
		myLoadMore.setVisibility(View.GONE);
		myProgressBar =  (ProgressBar) myListView.findViewById(R.id.xlistview_footer_progressbar);
		myProgressBar.setVisibility(View.GONE);		
		
		allListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				// Positions are offset by one here, so the first row is position 1 and maps to
				// allQuestions index 0.
				questionClicked=allQuestions.get(position-1);
				UIHelper.showQuestionDetail(ShowQuestionsActivity.this,questionClicked);			
			}			
		});
		
		// The manager must be created and given dispatchCreate before tabHost.setup(mlam) uses it.
		mlam = new LocalActivityManager (this, false);
        mlam.dispatchCreate(savedInstanceState);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);        
        tabHost.setup(mlam);		
		// Tab "all" gets index 0 and "my" gets index 1; setCurrentTab(0/1) in onActivityResult and
		// in the notification path depends on this order.
		setupTab(new TextView(this), "所有提问","all","3");
		setupTab(new TextView(this), "我的提问","my","2");
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {	
                // A tab that is loading or fully loaded is left alone on switch.
                currentTab=tabId;
                if (tabId.equals("all"))
					if(allLoading){
					}else {
						if(allLoaded){
						}else{
							// A tab not yet loading or loaded gets its adapter set again and
							// starts a fetch.
							allListView.setAdapter(allAdapter);
							currentTab="all";
							geneItems("all");
						}
					}
				 else if (tabId.equals("my"))
					 if(myLoading){
						}else {
							if(myLoaded){
							}else{								
							    myListView.setAdapter(myAdapter);
							    if(!myListViewTabClicked){//First time the 'my' tab is opened
							      myListView.setPullLoadEnable(true);
							      myProgressBar.setVisibility(View.VISIBLE);
							      myLoadMore.setVisibility(View.GONE);								     
							    }
							    myListViewTabClicked=true;
							    currentTab="my";
							    // If nobody is logged in, geneItems shows the login screen and
							    // returns before myLoading is set, so the next switch to this tab
							    // tries again.
							    geneItems("my");
				            }
					  }
            }
		});
		
		if (getIntent().hasExtra("NOTIFICATION")){
			fromNotification=true;
			Integer notificationId=getIntent().getExtras().getInt("NOTIFICATION");
			// Switching from the default tab 0 to tab 1 fires onTabChanged, which starts the "my"
			// fetch; the "all" list is fetched only when its tab is chosen.
			tabHost.setCurrentTab(1);
			btnTopbarBack.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					UIHelper.showHome(ShowQuestionsActivity.this);
					ShowQuestionsActivity.this.finish();
				}
			});
		}else{
			btnTopbarBack.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					ShowQuestionsActivity.this.finish();
				}
			});
		  // The normal start path loads the first "all" page, since currentTab is still "all".
		  onLoadMore();
		}		
	}

	 /**
	  * The label comes from tag, while sentiment becomes the tab id and picks the content view.
	  * Only "all" and "my" are handled, each mapped to a layout that already exists in the
	  * activity's view.
	  */
	 private void setupTab(final View view, final String tag, String sentiment, String number) {
	        View tabview = createTabView(tabHost.getContext(), tag,number);
	        TabHost.TabSpec setContent = null;	      
	        if("all".equals(sentiment)){
	        	setContent = tabHost.newTabSpec(sentiment).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {
		            public View createTabContent(String tag) {
		                return findViewById(R.id.llAllQuestionLayout);
		            }
		        });
	        }else if("my".equals(sentiment)){
	        	setContent = tabHost.newTabSpec(sentiment).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {
		            public View createTabContent(String tag) {
		                return findViewById(R.id.llMyQuestionLayout);
		            }
		        });
	        }
	        tabHost.addTab(setContent);
	    
	 }	 
	 
	 /**
	  * The string "null" picks an image layout; any other value picks the text layout with its
	  * number view hidden. Both callers pass "3" or "2", so the text layout is used.
	  */
	 private static View createTabView(final Context context, final String text, final String number) {
		    View view;
		    if(!number.equals("null")){
		    view = LayoutInflater.from(context).inflate(R.layout.question_tabs_bg, null);
		    TextView tv = (TextView) view.findViewById(R.id.tabsText);
		    TextView tvn = (TextView) view.findViewById(R.id.tabsNumber);
		    tvn.setVisibility(View.GONE);
		    tv.setText(text);
		    }
		    else{
		    	view = LayoutInflater.from(context).inflate(R.layout.comment_tabs_image_bg, null);
		    	ImageView pieView=(ImageView)view.findViewById(R.id.ivPie);
		    }
		    return view;
	}	
	
	/**
	 * For example, a first "all" call on an empty list sends boundary_question_id=-1, pagesize=10,
	 * fetch_type=now and user_id=0. After that page returns, the direction is "old", so the next
	 * call sends the id of the last of the ten shown questions. The "my" tab sends the login uid
	 * instead of "0".
	 */
	private void geneItems(String tab) {
		String url = null;		
		if("all".equals(tab)){			
			// Returning here keeps a load-more gesture during a running request, or after the end
			// was reached, from sending a duplicate request.
			if(allLoading||allLoaded){
				return;
			}else{
				allLoading=true;
			}
			if(allQuestions.size()==0){
				allBoundaryQuestionId=-1;
				allDirection="now";
			}else if("old".equals(allDirection)){
				//Fetch older question
				allBoundaryQuestionId=allQuestions.get(allQuestions.size()-1).getId();
			}else if("new".equals(allDirection)){
				allBoundaryQuestionId=allQuestions.get(0).getId();
			}		
			url = String.format(URLs.FETCH_QUESTIONS+"?boundary_question_id=%s&pagesize=%s&fetch_type=%s&user_id=%s",allBoundaryQuestionId,PAGE_SIZE,allDirection,"0");
	    }else if("my".equals(tab)){
	    	// The login check comes before myLoading is set, so a refused request leaves no flag
	    	// for onLoad to clear.
	    	if(!this.context.isLogin()||this.context.getLoginUid()<=0){
				UIHelper.showLogin(this);
				UIHelper.ToastMessage(this, "尚未登录, 请登陆");
				return;
	    	}
	    	if(myLoading||myLoaded){
				return;
			}else{
				myLoading=true;
			}
	    	if(myQuestions.size()==0){
				myBoundaryQuestionId=-1;
				myDirection="now";
			}else if("old".equals(myDirection)){
				//Fetch older question
				myBoundaryQuestionId=myQuestions.get(myQuestions.size()-1).getId();
			}else if("new".equals(myDirection)){
				myBoundaryQuestionId=myQuestions.get(0).getId();
			}
	    	url = String.format(URLs.FETCH_QUESTIONS+"?boundary_question_id=%s&pagesize=%s&fetch_type=%s&user_id=%s",myBoundaryQuestionId,PAGE_SIZE,myDirection,context.getLoginUid());	    	
	    }
		// url stays null only for a tab value other than "all" or "my".
		if(url==null){
			return;
		}
		Log.e("ffffffffff",url);
		WelratroAsyncHttpClient.get(url, null,new AsyncHttpResponseHandler(){
 			public void onSuccess(String result){ 
 				// Both directions turn "old" after any success; a list that is still empty is
 				// reset to "now" and -1 by the size check on its next call.
 				allDirection="old";
 				myDirection="old";
 				ArrayList<Question> questionsList=new ArrayList<Question>();
 				if(result!=null){
				try {
					// Status "0" carries a page of questions, "1" means there are no more, and
					// anything else shows a toast and the footer hint.
					String status = new JSONObject(result).getString("status");
					 if(status.equals("0")){
						 JSONArray questions = new JSONObject(result).getJSONObject("data").getJSONArray("questions");
						 for(Integer i=0;i<questions.length();i++){
						 	   Question question = new Question(questions.getJSONObject(i));
						 	  QuestionController qc = new QuestionController(ShowQuestionsActivity.this);
						 	  // The vote stored on this device replaces the server's. If that vote
						 	  // is "yes" but the server's yes count is 0, the count becomes 1 so
						 	  // the list shows at least this vote. The result is then written back
						 	  // to the table.
						 	  String voteType=qc.voteTypeById(question.getId().toString());
						 	  if("yes".equals(voteType)&&question.getYesCnt()==0){
						 		 question.setYesCnt(1);
						 	  }else if("no".equals(voteType)&&question.getNoCnt()==0){
						 		 question.setNoCnt(1);
						 	  }
						 	  question.setVoteType(voteType); 
						 	  //Update local db
						 	  qc.update(question.getId().toString(),voteType,question.getYesCnt(),question.getNoCnt(),question.getAnswerCnt());
						 	  questionsList.add(question);						 	  
						  }
						 if("all".equals(tab)){
							 allQuestions.addAll(questionsList);
							 allAdapter.notifyDataSetChanged();							 
							  // An empty page turns off pull-up loading, but it does not set the
							  // loaded flag.
							  if(questions.length()==0){
								  allListView.setPullLoadEnable(false);
							  }							
						 }else if("my".equals(tab)){
							 myQuestions.addAll(questionsList);
							 myAdapter.notifyDataSetChanged();
							  if(questions.length()==0){
								  myListView.setPullLoadEnable(false);
							  }    
						  }  
					}else if("1".equals(status)){
						if("all".equals(tab)){
							// From here on, geneItems returns at once for this tab.
							allLoaded=true;
						 }else if("my".equals(tab)){
							 myLoaded=true;
						 }
						 if("all".equals(tab)){
							 allListView.setPullLoadEnable(false);
						  }else if("my".equals(tab)){
							 myListView.setPullLoadEnable(false);
						  }    
					}else{
						if("all".equals(tab)){
						UIHelper.ToastMessage(ShowQuestionsActivity.this, "查询内容不存在, 请更换关键词重试~");
						allLoadMore.setVisibility(View.VISIBLE);
						}else if("my".equals(tab)){
							myLoadMore.setVisibility(View.VISIBLE);
						}
					}
					PAGE++;
				} catch (JSONException e) {
					Toast.makeText(ShowQuestionsActivity.this.getApplicationContext(), "加载失败, 请稍后重试..", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				} catch (Exception e) {	
					Toast.makeText(ShowQuestionsActivity.this.getApplicationContext(), "加载失败, 请稍后重试..", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				}else{
					Toast.makeText(ShowQuestionsActivity.this.getApplicationContext(), "加载失败, 请稍后重试..", Toast.LENGTH_SHORT).show();
				}	
				// onLoad runs after every success response, whether parsing worked or not, and
				// onFailure calls it too, so the loading flag is cleared on each path.
				onLoad(tab);
			}
			public void onFailure(Throwable error, String content){
				Toast.makeText(ShowQuestionsActivity.this.getApplicationContext(), "加载失败, 请稍后重试..", Toast.LENGTH_SHORT).show();
				onLoad(tab);
			}
		});
	}
	
	 /**
	  * Clears the tab's loading flag, stops the list's refresh and load-more animations and hides
	  * the footer spinner. The dialog is dismissed only if one exists.
	  */
	 private void onLoad(String tab) {
		  if(progressDialog!=null){
		     progressDialog.dismiss();	  
		    }
		  if("all".equals(tab)){
			  allLoading=false;
			  allListView.stopRefresh();
			  allListView.stopLoadMore();
			  allListView.setRefreshTime("刚刚");
			  allProgressBar.setVisibility(View.GONE);
		  }else if("my".equals(tab)){
			  myLoading=false;
			  myListView.stopRefresh();
			  myListView.stopLoadMore();
			  myListView.setRefreshTime("刚刚");
			  myProgressBar.setVisibility(View.GONE);
		  }
	 }

	@Override
	public void onRefresh() {
	}

	/**
	 * Called both by the list on pull-up and by initView on start.
	 */
	@Override
	public void onLoadMore() {
		//Use the current tab
		geneItems(currentTab);	
	}
	
	/**
	 * The adapter passes the button that was tapped, and vote tells yes from no by its id.
	 */
	IOnCustomClickListener yesOrNoClickListener = new IOnCustomClickListener(){
		public void onCustomClick(View aView,Integer position){
			vote(position,(Button)aView);
		}
	};
	
	IOnCustomClickListener commentClickListener = new IOnCustomClickListener(){
		public void onCustomClick(View aView,Integer position){
			// The position is kept so that onActivityResult can find the question once the answer
			// screen returns OK.
			currentPosition=position;
			if("all".equals(currentTab)){
				UIHelper.submitAnswer(ShowQuestionsActivity.this,allQuestions.get(position));
			}else if("my".equals(currentTab)){
				UIHelper.submitAnswer(ShowQuestionsActivity.this,myQuestions.get(position));
			}			
		}
	};
	
	IOnCustomClickListener allItemClickListener = new IOnCustomClickListener(){
		public void onCustomClick(View aView,Integer position){
			questionClicked=allQuestions.get(position);
			UIHelper.showQuestionDetail(ShowQuestionsActivity.this,questionClicked);	
		}
	};
	
	IOnCustomClickListener myItemClickListener = new IOnCustomClickListener(){
		public void onCustomClick(View aView,Integer position){
			questionClicked=myQuestions.get(position);
			UIHelper.showQuestionDetail(ShowQuestionsActivity.this,questionClicked);	
		}
	};

	/**
	 * Toggles the vote and adjusts the counts first in memory, then sends before and after values
	 * to the server. For example, with voteType "no", yesCnt 5 and noCnt 2, tapping yes gives
	 * noCnt 1, yesCnt 6 and voteType "yes", with noAddUp -1 and yesAddUp 1. A decrement applies
	 * only while the count is above 0, and its add-up then stays 0.
	 */
	private void vote(Integer position,Button btn) {
		Question question;
		if("all".equals(currentTab)){
			question=allQuestions.get(position);
		}else{
			question=myQuestions.get(position);
		}
		String beforeVote=null;
		String afterVote=null;
		int yesAddUp=0;
		int noAddUp=0;
		// Any button other than btnYes is handled as a no vote.
		if(btn.getId()==R.id.btnYes){
			if("yes".equals(question.getVoteType())){
				question.setVoteType("none");
				if(question.getYesCnt()>0){
					question.setYesCnt(question.getYesCnt()-1);
					yesAddUp=-1;
				}				
				beforeVote="yes";
				afterVote="none";
			}else if("no".equals(question.getVoteType())){
				if(question.getNoCnt()>0){
					question.setNoCnt(question.getNoCnt()-1);
					noAddUp=-1;
				}
				question.setYesCnt(question.getYesCnt()+1);
				yesAddUp=1;
				question.setVoteType("yes");
				beforeVote="no";
				afterVote="yes";
				
			}else{
				question.setYesCnt(question.getYesCnt()+1);
				yesAddUp=1;
				 question.setVoteType("yes");
				 beforeVote="none";
				 afterVote="yes";
			}
		}else{
			if("yes".equals(question.getVoteType())){
				if(question.getYesCnt()>0){
				   question.setYesCnt(question.getYesCnt()-1);
				   yesAddUp=-1;
				}
				question.setNoCnt(question.getNoCnt()+1);
				noAddUp=1;
				question.setVoteType("no");
				beforeVote="yes";
				afterVote="no";
			}else if("no".equals(question.getVoteType())){
				if(question.getNoCnt()>0){
				   question.setNoCnt(question.getNoCnt()-1);
				   noAddUp=-1;
				}
				question.setVoteType("none");
				beforeVote="no";
				afterVote="none";
			}else{
				question.setNoCnt(question.getNoCnt()+1);
				noAddUp=1;
				question.setVoteType("no");
				beforeVote="none";
				afterVote="no";
			}
		}
				
		// userId stays null when nobody is logged in; the app id is sent as the unique id either
		// way.
		Integer userId = null;
		if(context.isLogin()){
			userId=context.getLoginUid();
		}
        String questionId = question.getId().toString();
        String voteType= question.getVoteType();
        String uniqueId=context.getAppId();
        try {
        // voteQuestion returns the response body to this method. If the status is not 0 or an
        // exception is caught, the in-memory change stays, while the table and the other list are
        // not updated.
        String result=ApiClient.voteQuestion(context,URLs.VOTE_QUESTION,questionId,uniqueId,beforeVote,afterVote,userId);
		
			try {
				if(new JSONObject(result).getInt("status")==0){
					//Update local vote info					
					QuestionController qc = new QuestionController(this);
					qc.vote(questionId,beforeVote,afterVote);
					// The other tab's copy of the question is found by id and gets the same vote
					// type and the same add-ups; only the first match is changed.
					if("all".equals(currentTab)){//ALL list view clicked							
					  //Update my question list view	
						 for(int i=0;i<myQuestions.size();i++){
						 	  if(questionId.equals(myQuestions.get(i).getId().toString())){
						 	  myQuestions.get(i).setVoteType(afterVote);   
						  	   myQuestions.get(i).setYesCnt(myQuestions.get(i).getYesCnt()+yesAddUp);   
							   myQuestions.get(i).setNoCnt(myQuestions.get(i).getNoCnt()+noAddUp);
							   break;
						  }
						}
					  //Refresh the UI
						myAdapter.notifyDataSetChanged();
						allAdapter.notifyDataSetChanged();											
					}else{
					  for(int i=0;i<allQuestions.size();i++){
						  if(questionId.equals(allQuestions.get(i).getId().toString())){
							  allQuestions.get(i).setVoteType(afterVote);   
							  allQuestions.get(i).setYesCnt(allQuestions.get(i).getYesCnt()+yesAddUp);   
							  allQuestions.get(i).setNoCnt(allQuestions.get(i).getNoCnt()+noAddUp);
							  break;
						  }
						}
					 //Refresh the UI
						allAdapter.notifyDataSetChanged();
						myAdapter.notifyDataSetChanged();
					}
				}
			} catch (JSONException e) {				
				e.printStackTrace();
			}			
		} catch (AppException e) {	
			e.printStackTrace();
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 // A cancelled or failed result leaves the lists as they are.
		 if (resultCode != RESULT_OK) { 
			 return; 
		 }
		 if(requestCode==UIHelper.REQUEST_ANSWER){//An answer was posted
			   // The question's answer count rises in the local table; onResume then shows it in both tabs.
			   Question question=("all".equals(currentTab)?allQuestions:myQuestions).get(currentPosition);
			   new QuestionController(this).update(question.getId().toString(),question.getVoteType(),question.getYesCnt(),question.getNoCnt(),question.getAnswerCnt()+1);
		 }else if(requestCode==UIHelper.REQUEST_QUESTION){//A new question was posted
			   // A new question goes to the front of the current tab's list only, and that tab is
			   // selected again; the other list is left unchanged.
			   if(data.hasExtra("question")){
				  Question question = (Question)data.getExtras().getSerializable("question");
				  if("all".equals(currentTab)){
					  this.allQuestions.add(0, question);
					  allAdapter.notifyDataSetChanged();
					  tabHost.setCurrentTab(0); 
				  }else if("my".equals(currentTab)){
					  this.myQuestions.add(0, question);
					  myAdapter.notifyDataSetChanged();
					  tabHost.setCurrentTab(1); 
				  }
				 
			 }
		 }
	}
}
