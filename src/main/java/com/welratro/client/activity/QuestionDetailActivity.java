/*
 * Shows one question, passed in through the "question" extra, as a header with its picture,
 * author, content and time, with vote and answer buttons, above a paged list of its answers.
 * Answers come from the answers endpoint PAGE_SIZE at a time, and direction and boundaryAnswerId
 * carry the list position from one request to the next. A vote changes the question's counts and
 * vote type on screen first, then sends the change to the server through ApiClient and to the
 * local store through QuestionController. onResume redraws the buttons from the question, so
 * initView must already have read the question and created the buttons.
 */
package com.welratro.client.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welratro.client.AppContext;
import com.welratro.client.AppException;
import com.welratro.client.Config;
import com.welratro.client.R;
import com.welratro.client.adapter.AnswerAdapter;
import com.welratro.client.api.ApiClient;
import com.welratro.client.api.WelratroAsyncHttpClient;
import com.welratro.client.controller.QuestionController;
import com.welratro.client.model.Answer;
import com.welratro.client.model.Commodity;
import com.welratro.client.model.Question;
import com.welratro.client.model.URLs;
import com.welratro.client.util.ImageLoaderCached;
import com.welratro.client.util.StringUtils;
import com.welratro.client.util.UIHelper;
import com.welratro.client.view.XListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionDetailActivity extends BaseActivity 
		implements XListView.IXListViewListener {

	
	
	/**
	 * Pull-to-load list; the question header is its first row and the fetched answers follow it.
	 */
	private XListView mListView;
	
	private AnswerAdapter mAdapter;
	
	public ImageLoaderCached imageLoader ;
	
	// arguments
	private Commodity commodity = null;
	private Question question = null;
	
	private Integer progressScale = 6;
	
	// components
	private Button btnYes = null;
	private Button btnNo = null;
	private Button btnAnswer = null;

	private ImageView ivPicUrl = null;
	private ImageView ivAvatar = null;
	private TextView tvUsername = null;
	private TextView tvCreatedDate = null;
	private TextView tvContent = null;
	
	
    /** 当前投票状态 */
	private String currentType = "none"; // yes / no / none
	
	/**
	 * Sent as fetch_type: "now" for the first request, and set to "old" after every successful
	 * reply so later pages continue from the end of the list.
	 */
	private String direction = "now";
	/**
	 * Sent as boundary_answer_id: -1 while the list is empty, otherwise the id of the answer at
	 * the list edge given by direction.
	 */
	private Integer boundaryAnswerId = -1;

	private TextView mLoadMore;
	private ProgressBar mProgressBar;
	private RelativeLayout xlistview_footer;
	/**
	 * Backing list shared with mAdapter: fetched pages are appended, and an answer returned by the
	 * answer screen is inserted at index 0.
	 */
	private ArrayList<Answer> items = new ArrayList<Answer>();
	private ProgressDialog progressDialog = null;
	/**
	 * Counts replies whose status could be parsed.
	 */
	private int PAGE = 0;
	private int PAGE_SIZE = 10;
	/**
	 * Becomes true only on status "1"; after that geneItems sends no more requests.
	 */
	private Boolean loaded = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_question_detail);
         initView();
    }
 
 
/**
 * Binds the header to the question, wires the buttons and footer, and ends by fetching the first
 * page of answers.
 */
private void initView(){
    	Button btnTopbarBack = (Button)findViewById(R.id.btnBack);
    	
        imageLoader=new ImageLoaderCached(this);    	
    	
    	View.OnClickListener onGoBack =new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
    	};
    	
    	((TextView)findViewById(R.id.tvTopbarTitle)).setText("提问详情");
    	btnTopbarBack.setOnClickListener(onGoBack);
    	
		// question stays null without this extra, and the header lines below read it.
		if(getIntent().hasExtra("question")){
			question = (Question) getIntent().getExtras().getSerializable("question");
		}

		
		mListView = (XListView) findViewById(R.id.xListView);
		LayoutInflater inflater = getLayoutInflater();
		View header = inflater.inflate(R.layout.activity_question_detail_header, null);
		
		// The header is added before setAdapter, which older platform versions require for header
		// views.
		mListView.addHeaderView(header);
				
		ivPicUrl = (ImageView) header.findViewById(R.id.ivPicUrl);
		ivAvatar = (ImageView) header.findViewById(R.id.ivAvatar);
		tvUsername = (TextView) header.findViewById(R.id.tvUsername);
		tvContent = (TextView) header.findViewById(R.id.tvContent);
		tvCreatedDate = (TextView) header.findViewById(R.id.tvCreatedTime);
		
		imageLoader.DisplayImage(question.getPicUrl("middle"), ivPicUrl, Config.SIZE_ORIGIN);
		// Without a user, the avatar and username keep their layout defaults.
		if ( question.getUser() != null)
			imageLoader.DisplayImage(question.getUser().getAvatar(),ivAvatar, Config.SIZE_THUMB);
		if ( question.getUser() != null)
			tvUsername.setText(question.getUser().getUsername());
		
		tvContent.setText(question.getContent());

		tvCreatedDate.setText(StringUtils.friendly_time(question.getCreatedDate()));
		
		
		

		btnYes = (Button)findViewById(R.id.btnYes);
		btnNo = (Button)findViewById(R.id.btnNo);
		btnAnswer = (Button)findViewById(R.id.btnAnswer);
		
        
		btnYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    vote((Button)v);
			}
		});
		
		btnNo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    vote((Button)v);
			}
		});
		
		btnAnswer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    UIHelper.submitAnswer(QuestionDetailActivity.this, question);
			    
			}
		});
		
        mAdapter = new AnswerAdapter(this, R.layout.answer_row, items);
        
        mListView.setAdapter(mAdapter);
        // Only loading more at the bottom is used, so onRefresh stays empty.
        mListView.setPullRefreshEnable(false);
        mListView.setXListViewListener(this);
        

        
        // These footer views are looked up by id, and a click on the footer fetches the next page
        // and shows the spinner until onLoad hides it.
        mLoadMore = (TextView)findViewById(R.id.xlistview_footer_hint_textview);
        mLoadMore.setVisibility(View.VISIBLE);
        mProgressBar = (ProgressBar) findViewById(R.id.xlistview_footer_progressbar);
        mProgressBar.setVisibility(View.GONE);
        xlistview_footer = (RelativeLayout) findViewById(R.id.xlistview_footer_content);
        
        xlistview_footer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				geneItems();
				mProgressBar.setVisibility(View.VISIBLE);
				mLoadMore.setVisibility(View.VISIBLE);
			}
		});
        
        // First fetch: items is empty, so geneItems sends boundary -1 with direction "now".
        onLoadMore();
        
	}
    @Override
    public void onResume() {
        // A null count and a zero count both show as "(0)".
        if ( question.getYesCnt() != null && question.getYesCnt() > 0) {
			btnYes.setText("值 (" + question.getYesCnt() + ")");
		} else {
			btnYes.setText("值 (0)");
		}
		
		if ( question.getNoCnt() != null && question.getNoCnt() > 0) {
			btnNo.setText("不值 (" + question.getNoCnt() + ")");
		} else {
			btnNo.setText("不值 (0)");
		}
		
		if ( question.getAnswerCnt() != null && question.getAnswerCnt() > 0) {
			btnAnswer.setText("说两句 (" + question.getAnswerCnt() + ")");
		} else {
			btnAnswer.setText("说两句 (0)");
		}
		
		// The button backgrounds and currentType follow the vote type that vote() stores on the
		// question, so the state is restored after returning from another screen.
		if("yes".equals(question.getVoteType())){
			btnYes.setBackgroundResource(R.drawable.bg_btn_buy_voted_125_47);
			btnNo.setBackgroundResource(R.drawable.welratro_blue_btn_no);
			// currentType mirrors the question's vote type, which vote() keeps, and is the state
			// vote() switches from, so it must be set here before any vote click.
			currentType = "yes";
		}else if ("no".equals(question.getVoteType())){
			btnYes.setBackgroundResource(R.drawable.welratro_blue_btn_yes);
			btnNo.setBackgroundResource(R.drawable.bg_btn_nobuy_voted_125_47);
			currentType = "no";
		}else{
			btnYes.setBackgroundResource(R.drawable.welratro_blue_btn_yes);
			btnNo.setBackgroundResource(R.drawable.welratro_blue_btn_no);
			currentType = "none";
		}
        super.onResume();
    }
    
	private void goHome()
	{
		UIHelper.showHome(this);
	} 
	
	private void goComment()
	{
		UIHelper.showComment(this,commodity);
	} 
	
	private void goSearch()
	{
		UIHelper.showSearchRecord(this);
	} 
	
	private void goScan()
	{
		UIHelper.showScanBarcode(this,"COMMODITY_DETAIL");
	}
	
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		geneItems();		
	}
	
	/**
	 * 加载回答列表
	 */
	private void geneItems() {
		// Boundary choice, traced: an empty list gives -1. After one success, direction is "old"
		// and the boundary is the id of the last answer. If an answer was inserted at the top
		// before any fetch succeeded, direction is still "now" and that first answer's id is used.
		if(!loaded){
			
			if  (items.size()==0) {
				boundaryAnswerId = -1;
				
				direction = "now";
				System.out.println("asdf ="+direction);
			}
			else if("old".equals(direction)){
				boundaryAnswerId = items.get(items.size() - 1).getId();
			}else if("now".equals(direction)){
				boundaryAnswerId = items.get(0).getId();
			}
			
			String url;
			
			// With question id 42 and an empty list, the query is
			// "?question_id=42&boundary_answer_id=-1&pagesize=10&fetch_type=now".
			url = String.format(URLs.FETCH_ANSWERS + "?question_id=%s&boundary_answer_id=%s&pagesize=%s&fetch_type=%s",question.getId(),boundaryAnswerId,PAGE_SIZE,direction);
			
			if(url != null){
				Log.e("ffffffffff", url);
				WelratroAsyncHttpClient.get(url, null, new AsyncHttpResponseHandler(){
	
		          
					@Override
					public void onSuccess(String response) {
						// Set on every reply that reaches onSuccess, whatever its status.
						direction = "old";
						ArrayList<Answer> answersList = new ArrayList<Answer>();
						
						if ( response != null ) {
							try {
								String status = new JSONObject(response).getString("status");
								// Status "0" appends the answers. Status "1" turns off loading and
								// sets loaded. Any other status hides the hint and makes the
								// footer unclickable, but leaves loaded false, so the list can
								// still ask for more.
								if ( status.equals( "0"))
								{
									JSONArray answers = new JSONObject(response).getJSONObject("data").getJSONArray("answers");
									for (Integer i=0;i<answers.length();i++) {
										Answer a = new Answer(answers.getJSONObject(i));
										answersList.add(a);
									}
									items.addAll(answersList);
									mAdapter.notifyDataSetChanged();
								}
								else if ( status.equals("1"))
								{
									UIHelper.ToastMessage(QuestionDetailActivity.this, "没有更多了~");
									mListView.setPullLoadEnable(false);
									mLoadMore.setVisibility(View.GONE);
									xlistview_footer.setClickable(false);
									loaded = true;
								} else {
									UIHelper.ToastMessage(QuestionDetailActivity.this, "没有更多了~");
									mLoadMore.setVisibility(View.GONE);
									xlistview_footer.setClickable(false);
								}
								PAGE ++;
							} catch (JSONException e) {
								
								Toast.makeText(getApplicationContext(), "加载失败, 请稍后重试..", Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
							catch (Exception e) {
								
								Toast.makeText(getApplicationContext(), "加载失败, 请稍后重试..", Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						} else {
							
							Toast.makeText(getApplicationContext(), "加载失败, 请稍后重试..", Toast.LENGTH_SHORT).show();
						}
						
						// Reached on every onSuccess path, so the list's loading indicators always
						// stop.
						onLoad();
					}

					@Override
					public void onFailure(Throwable error, String content) {
						Toast.makeText(getApplicationContext(), "加载失败, 请稍后重试..", Toast.LENGTH_SHORT).show();
						onLoad();
					}
				});
				
			}
		}
	}
	
	
	/**
	 * Also dismisses the voting dialog that vote() keeps in progressDialog.
	 */
	private void onLoad() {
		
		if ( progressDialog != null) 
			progressDialog.dismiss();
		mProgressBar.setVisibility(View.INVISIBLE);
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}
	
	
	/**
	 * Tapping the button for the current vote withdraws it, and tapping the other one moves the
	 * vote. Example: currentType "no" with yes 3 and no 5; tapping yes gives no 4, yes 4,
	 * currentType "yes", and sends before "no", after "yes". Decrements happen only when a count
	 * is above zero, so counts do not go below zero.
	 */
	private void vote(Button btn) {
		// Kept in a field so that onLoad can also dismiss it.
		progressDialog = ProgressDialog.show(this, "正在投票", "请稍后...");
		
		String beforeVote;
		String afterVote;

		if ( btn.getId() == R.id.btnYes) {
			if ( "yes".equals(currentType)) {
				if (question.getYesCnt() > 0 )
				question.setYesCnt(question.getYesCnt() - 1);
				
				btnYes.setBackgroundResource(R.drawable.welratro_blue_btn_yes);
				currentType = "none";
				beforeVote = "yes";
				afterVote = "none";
					
			} else if ("no".equals(currentType)) {
				if (question.getNoCnt() > 0) 
					question.setNoCnt( question.getNoCnt() - 1);
				
				question.setYesCnt( question.getYesCnt() + 1);
				
				btnYes.setBackgroundResource(R.drawable.bg_btn_buy_voted_125_47);
				btnNo.setBackgroundResource(R.drawable.welratro_blue_btn_no);
				currentType = "yes";
				beforeVote = "no";
				afterVote = "yes";
			} else {
				btnYes.setBackgroundResource(R.drawable.bg_btn_buy_voted_125_47);
				question.setYesCnt( question.getYesCnt() + 1);
				currentType = "yes";
				beforeVote = "none";
				afterVote = "yes";
			}
		} else {
			if ( "yes".equals(currentType)) {
				if (question.getYesCnt() > 0 ) 
					question.setYesCnt( question.getYesCnt() - 1);
				question.setNoCnt( question.getNoCnt() + 1);
				
				btnYes.setBackgroundResource(R.drawable.welratro_blue_btn_yes);
				btnNo.setBackgroundResource(R.drawable.bg_btn_nobuy_voted_125_47);
				currentType = "no";
				beforeVote = "yes";
				afterVote = "no";
			} else if ("no".equals(currentType)) {
				if (question.getNoCnt() > 0 )
					question.setNoCnt( question.getNoCnt() - 1);
				btnNo.setBackgroundResource(R.drawable.welratro_blue_btn_no);
				currentType = "none";
				beforeVote = "no";
				afterVote = "none";
			} else {
				btnNo.setBackgroundResource(R.drawable.bg_btn_nobuy_voted_125_47);
				question.setNoCnt( question.getNoCnt() + 1);
				currentType = "no";
				beforeVote = "none";
				afterVote = "no";
			}
			
		}
        
        // onResume is not called after a vote, so the labels are refreshed here.
        btnYes.setText("值 (" + question.getYesCnt() + ")");
        btnNo.setText("不值 (" + question.getNoCnt() + ")" );
        // The new vote type is stored on the question so that onResume restores the same button
        // state.
        question.setVoteType(afterVote);
				
		
		String questionId = question.getId().toString();
		String uniqueId = ((AppContext)getApplication()).getAppId();


		// If voteQuestion throws AppException, the local store update is skipped, but the counts
		// on screen have already changed.
		try {
			ApiClient.voteQuestion( (AppContext) getApplication(), URLs.VOTE_QUESTION, questionId, uniqueId, beforeVote, afterVote,context.getLoginUid());
			QuestionController qc = new QuestionController(this);
			qc.vote(questionId, beforeVote, afterVote);
		} catch (AppException e) {
			e.printStackTrace();
		}
		
		mAdapter.notifyDataSetChanged();
				
		if ( progressDialog != null) 
			progressDialog.dismiss();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// REQUEST_ANSWER is the answer screen's result: the new answer goes to the top of the
		// list and the answer count rises by one, and onResume then shows the new count. The
		// local table keeps it for the questions list.
		if ( requestCode == UIHelper.REQUEST_ANSWER && resultCode == RESULT_OK) {
			Answer answer = (Answer) data.getExtras().getSerializable("answer");
			items.add(0, answer);
			mAdapter.notifyDataSetChanged();
			question.setAnswerCnt(question.getAnswerCnt() + 1 );
			QuestionController qc = new QuestionController(this);
			String questionId = question.getId().toString();
			// Writes the local row with its stored vote type and the question's current three
			// counts.
			qc.update(questionId, qc.voteTypeById(questionId), question.getYesCnt(), question.getNoCnt(), question.getAnswerCnt());
		}
	}
	
	

}
