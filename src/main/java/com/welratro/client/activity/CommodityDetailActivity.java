/*
 * Shows one commodity taken from the launching Intent, where it is stored as a Serializable under
 * "commodity_detail". The screen shows its average price, name, image, category, overall rating
 * with a text grade, up to five per-dimension progress bars and one randomly picked user comment.
 * All rendering happens once, in initView during onCreate. The bottom buttons and the comments
 * area hand the same commodity object to UIHelper screens for commenting, asking a question,
 * submitting a correction or listing comments.
 */
package com.welratro.client.activity;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welratro.client.AppContext;
import com.welratro.client.Config;
import com.welratro.client.R;
import com.welratro.client.model.Comment;
import com.welratro.client.model.Commodity;
import com.welratro.client.model.Dimension;
import com.welratro.client.util.ImageLoaderCached;
import com.welratro.client.util.UIHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CommodityDetailActivity extends BaseActivity {

	/**
	 * Set from the Intent extra in initView and read by every click handler below.
	 */
	private Commodity commodity = null;
	public ImageLoaderCached imageLoader;
	/**
	 * Multiplier applied to both a dimension bar's maximum and its progress, so with the default
	 * maximum of 5 the bar runs 0–30 and each whole point adds 6.
	 */
	private Integer progressScale = 6;// 进度条倍数
	
	// Events
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commodity_detail);
		initView();
	}
	
	private void initView(){
		Button btnTopbarBack = (Button) findViewById(R.id.btnBack);
		FrameLayout flMore = (FrameLayout) findViewById(R.id.flMore);
		flMore.setVisibility(View.GONE);
		Button btnBottom1 = (Button) findViewById(R.id.ibBottom1);
		Button btnBottom2 = (Button) findViewById(R.id.ibBottom2);
		Button btnBottom3 = (Button) findViewById(R.id.ibBottom3);
		
		View.OnClickListener onGoBack = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		
		TextView tvTitle = (TextView)findViewById(R.id.tvTopbarTitle);
		tvTitle.setText("商品详情");
		
		btnBottom1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				UIHelper.showComment(CommodityDetailActivity.this,commodity);
			}
		});
		
		btnBottom2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Logged-out users get a toast and the login screen; logged-in users go to the
				// question screen with the literal "SCAN" passed through.
				if(!context.isLogin()){
					UIHelper.ToastMessage(CommodityDetailActivity.this,"您需要登陆后才能发表提问!");
					UIHelper.showLogin(CommodityDetailActivity.this);
				}else{
					UIHelper.askQuestion(CommodityDetailActivity.this,"SCAN",commodity);
				}
			}
		});
		
		btnBottom3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				UIHelper.showCommodityCorrecting(CommodityDetailActivity.this,commodity);
			}
		});
		
		btnTopbarBack.setOnClickListener(onGoBack);

		// The commodity has to be read here, before the first use below; every later step
		// dereferences it.
		if( getIntent().hasExtra("commodity_detail") ){
 	        commodity = (Commodity) getIntent().getExtras().getSerializable("commodity_detail");		
		}
		
		TextView tvPriceAvg = (TextView) findViewById(R.id.tvPriceAvg);
 	    
 	    // Price is kept as a running total and a count, so the average is total / count: 300 over
 	    // 4 gives 75.0, shown as "￥75.0" after the label's existing text. A zero count skips the
 	    // division and appends " 暂无报价" instead.
 	    Dimension dimPrice = commodity.getPrice();
 	    if( dimPrice.getDimensionCnt() > 0){	        	
 	        Float priceAvg = dimPrice.getDimensionValue() / dimPrice.getDimensionCnt();
 	        tvPriceAvg.setText( tvPriceAvg.getText() + "￥" + priceAvg.toString() );
 	    }
 	    else{
 	    	tvPriceAvg.setText(tvPriceAvg.getText() + " 暂无报价" );
 	    }
 	    
 	    TextView fullname = (TextView) findViewById(R.id.tvFullname);
		fullname.setText(commodity.getFullname());
		
 	    ImageView picUrl = (ImageView) findViewById(R.id.ivPicUrl);

		imageLoader = new ImageLoaderCached((AppContext) getApplication());
 	    imageLoader.DisplayImage(commodity.getPicUrl(), picUrl,Config.SIZE_MIDDLE);
 	    // Tapping the image asks the same loader to display the same URL again, at the medium
 	    // size, into the tapped view.
 	    picUrl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
			    imageLoader.display(commodity.getPicUrl(),(ImageView)v,Config.SIZE_MIDDLE); 
			}
 	    	
 	    });
 	    
 	    TextView category = (TextView) findViewById( R.id.tvCategory );
 	    // Null, empty and the literal "None" all hide the category, and INVISIBLE keeps the row's
 	    // space in the layout. Otherwise "::" separators become commas, so "A::B" shows as "A,B".
 	    if( commodity.getCategory()!=null && !commodity.getCategory().equals("") && !commodity.getCategory().equals("None") ){
 	    	String cateText = commodity.getCategory().replaceAll( "::", "," );
 	    	category.setText( category.getText() + " " + cateText ); 		
 	    }
 	    else{
 	    	category.setVisibility( View.INVISIBLE );
 	    }
 	    
 	     
 	    RatingBar rateBar = (RatingBar) findViewById(R.id.rbGeneralRatingBar);
 	    TextView rateValue = (TextView) findViewById(R.id.tvGeneralRateValue);
 	     
 	    Dimension dimRating = commodity.getGeneralRating();
 	    Float grAvg;
 	    int grAvgInt;
 	    String gradeList = "未知";
 	    // The overall rating is total / count and feeds the star bar directly. The grade label
 	    // counts from the end of the comma-separated alias list: with five aliases and an average
 	    // of 3.2, ceil gives 4 and index 5-4 = 1 picks the second alias. An out-of-range index
 	    // (more points than aliases, or an average of 0) throws, is caught and leaves "未知".
 	    if( dimRating.getDimensionCnt() > 0 ){	        	
 	        grAvg = dimRating.getDimensionValue() / dimRating.getDimensionCnt();
 	        grAvgInt = (int) Math.ceil(grAvg);  
 	        rateBar.setRating(grAvg);
 	        
 	        try{		            
		        String[] gradeArray = dimRating.getDimensionAliasList().split(","); 
                gradeList = gradeArray[gradeArray.length-grAvgInt];
 	        }
 	        catch(Exception e){
 	        	e.printStackTrace();
 	        }
                
 	    }
 	    else{
 	        rateBar.setRating( 0f );
 	    }
 	    rateValue.setText( gradeList );
            
 	    
 	    TextView tvCommentHeader = (TextView) findViewById(R.id.tvCommentHeader);
 	    // Only a positive count rewrites the header; otherwise the layout's own text stays.
 	    if(commodity.getCommentCnt() > 0 ){
 	        tvCommentHeader.setText( Html.fromHtml(  "点评 <font color=\"#58bffb\">(共"+ commodity.getCommentCnt().toString() + "条)</font>" ) );
 	    }
 	   
 	    
        List<Dimension> dimensions = new ArrayList<Dimension>();
		dimensions = commodity.getDimensions();
        if( dimensions.size() > 0){
    	    // At most five dimensions are drawn. Slots are filled from the centre: items 0–2 go to
    	    // slots 2–4, item 3 to slot 1 and item 4 to slot 5, with view ids looked up by name at
    	    // runtime.
    	    for (int i=0 ; i < dimensions.size() && i<5; i++){   
    	    	
            	int dimensionLabelId=0;
            	int dimensionValueId = 0;
            	if(i == 0 || i == 1 || i == 2){                		
            		dimensionLabelId = getResources().getIdentifier("tvDimension"+(i+2), "id", getPackageName());
            		dimensionValueId = getResources().getIdentifier("pbDimension"+(i+2), "id", getPackageName());            		             		
            	}           		
            	else if(i == 3){
            		dimensionLabelId = getResources().getIdentifier("tvDimension1", "id", getPackageName());
            		dimensionValueId = getResources().getIdentifier("pbDimension1", "id", getPackageName());            		
            	}
            	
            	else if(i == 4){
            		dimensionLabelId = getResources().getIdentifier("tvDimension5", "id", getPackageName());
            		dimensionValueId = getResources().getIdentifier("pbDimension5", "id", getPackageName());            		
            	}
       
     	        TextView dimensonNameRow = (TextView) findViewById( dimensionLabelId );
     	        ProgressBar dimensionValueRow = (ProgressBar) findViewById( dimensionValueId );
            
     	        dimensonNameRow.setText( dimensions.get(i).getDimensionName());
     	        // A reported maximum of 0 falls back to 5; the bar's max is that value times
     	        // progressScale.
     	        Integer maximum = 5;
     	        if( dimensions.get(i).getDimension_maximum() !=0) {
     	        	maximum = dimensions.get(i).getDimension_maximum();
     	        }
     	        
     	        dimensionValueRow.setMax(progressScale * maximum);
     	        
     	        // With no ratings the bar shows 3, half a point on the scaled bar. Otherwise the
     	        // average is truncated to a whole number before scaling, so 3.7 becomes 3 and
     	        // progress is 18 of 30.
     	        int progressCnt = 3 ;
     	        
     	        if( dimensions.get(i).getDimensionCnt() > 0 ){
     	        	
     	        	progressCnt = progressScale * (int) (dimensions.get(i).getDimensionValue() / dimensions.get(i).getDimensionCnt());
     	        }

     	        
     	        dimensionValueRow.setProgress( progressCnt );
    	    }       	    
        }
        else{ 
        	Log.e("EEEEEEEEEEEEEdddddddddddddd", "fff");
        }
	     
    	// 隐藏未使用的维度行
    	for (int i=0; i < 5 - dimensions.size(); i++){    
	        // This loop runs 5 - size times, and not at all when there are five or more
	        // dimensions. It hides unused slots in the reverse of the fill order: i=0 hides slot
	        // 5, i=1 hides slot 1, and then 6-i gives slots 4, 3 and 2. With three dimensions,
	        // slots 2–4 were filled, so slots 5 and 1 are hidden.
	        int dimensionLabelId=0;
        	int dimensionValueId = 0;
        	if(i == 0){    
        		
        		dimensionLabelId = getResources().getIdentifier("tvDimension5", "id", getPackageName());
        		dimensionValueId = getResources().getIdentifier("pbDimension5", "id", getPackageName()); 
        	}           		
        	else if(i == 1){
        		dimensionLabelId = getResources().getIdentifier("tvDimension1", "id", getPackageName());
        		dimensionValueId = getResources().getIdentifier("pbDimension1", "id", getPackageName());        		
        	}
        	else{
        		dimensionLabelId = getResources().getIdentifier("tvDimension"+(6-i), "id", getPackageName());
        		dimensionValueId = getResources().getIdentifier("pbDimension"+(6-i), "id", getPackageName());             		             		
        	}
                          	
        	TextView dimensonNameRow = (TextView) findViewById( dimensionLabelId );
     	    ProgressBar dimensionValueRow = (ProgressBar) findViewById( dimensionValueId );
     	    
     	    dimensonNameRow.setVisibility( View.INVISIBLE );
     	    dimensionValueRow.setVisibility( View.INVISIBLE );
	    }
        
	    RelativeLayout rlShowComments = (RelativeLayout) findViewById(R.id.rlShowComments);
	    // The comment preview area doubles as the link to this commodity's full comment list.
	    rlShowComments.setOnClickListener( new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				UIHelper.showCommodityComment(CommodityDetailActivity.this,commodity);
			}
		});
	    
	   
    	    List<Comment> comments = new ArrayList<Comment>();
        	comments = commodity.getComments();
        	// One comment is picked uniformly at random each time the screen is built; an empty
        	// list inflates nothing.
        	if( comments.size() > 0 ){
        		
        		Random randomGenerator = new Random();
        		int randIdx = randomGenerator.nextInt( comments.size() );
        		Comment comment = comments.get(randIdx);
        	
                inflateComment( comment );
                
        	}
	} 
	
	/**
	 * Builds one row from comment_row_detail and appends it to the same rlShowComments container
	 * that opens the full list. Inflating with the parent but attachToRoot false gives the row the
	 * container's layout params, and addView then attaches it exactly once.
	 */
	private void inflateComment( Comment comment ){
		String commentedTime = comment.getCommentedTime();
	    
	    String content = comment.getContent();	    
	    // Highlighted spans are marked with {0} and {1}, which become an opening and a closing red
	    // font tag before Html.fromHtml, so "good {0}price{1}" renders "price" in red.
	    String formatedContent = content.replaceAll( "\\{0\\}", "<font color='red'>" );
	    formatedContent = formatedContent.replaceAll( "\\{1\\}", "</font>" );
	    
	    Integer commentRating = comment.getGeneralRating();
	    String  username = comment.getUsername();
	    String srcName = comment.getSourceName();
		
		RelativeLayout rlComments = (RelativeLayout) findViewById(R.id.rlShowComments);
	    
	    LayoutInflater inflater = getLayoutInflater();  
	    View rowView = inflater.inflate( R.layout.comment_row_detail, rlComments, false );

	        
	    TextView tvCommentedTime = (TextView) rowView.findViewById(R.id.tvCommentedTime);
	    TextView tvWebsiteUsername = (TextView) rowView.findViewById(R.id.tvWebsiteUsername);
	    TextView tvContent = (TextView) rowView.findViewById(R.id.tvContent);
	    
	    TextView tvPrice = (TextView) rowView.findViewById(R.id.tvPrice);

	    RatingBar rbCommentGeneralRatingBar = (RatingBar) rowView.findViewById(R.id.rbCommentGeneralRatingBar);
	    
	    
	    tvCommentedTime.setText( commentedTime );
	    // The byline joins the source name, the fixed " 网友 " label and the username.
	    tvWebsiteUsername.setText(  srcName + " 网友 " + username );
	    tvContent.setText( Html.fromHtml(  formatedContent   ));
	    rbCommentGeneralRatingBar.setRating(commentRating);
	    
	    rlComments.addView( rowView );

	}
	
	private void goHome(){
		UIHelper.showHome(this);
	}
	
	private void goComment(){
		
		UIHelper.showComment(this,commodity);
	}
	private void goSearch() {
		UIHelper.showSearchRecord(this);
	}

	private void goScan(){
		// Passes the same "COMMODITY_DETAIL" tag that the home screen's scan button uses.
		UIHelper.showScanBarcode(this, "COMMODITY_DETAIL");
	}

}
