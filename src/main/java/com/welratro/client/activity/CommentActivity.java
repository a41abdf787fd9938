/*
 * Lets the user rate a commodity received as the serialized "commodity" extra and post the review.
 * initview wires the views: the comment field refuses line breaks, each dimension row opens a
 * dialog whose choice is stored as a float on its Dimension object, and the list adapter renders
 * that stored value as option text. The submit handler validates the overall rating, the comment
 * length and every dimension, builds a JSON body and posts it. On status 0 it fetches the first
 * page of comments and opens the commodity detail view. A loading flag blocks a second submit
 * while one runs.
 */
package com.welratro.client.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welratro.client.AppContext;
import com.welratro.client.AppException;
import com.welratro.client.Config;
import com.welratro.client.R;
import com.welratro.client.adapter.IListItemRender;
import com.welratro.client.adapter.ListItemAdapter;
import com.welratro.client.api.ApiClient;
import com.welratro.client.model.Comment;
import com.welratro.client.model.Commodity;
import com.welratro.client.model.Dimension;
import com.welratro.client.model.URLs;
import com.welratro.client.util.HttpHandler;
import com.welratro.client.util.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity  {
	private static String HOST = Config.getHost();
    RatingBar rbGeneralRatingBar;
    Commodity commodity = new Commodity();
    ArrayList<Dimension> dimensions = new ArrayList<Dimension>();
	/**
	 * Holds the last split option list and is reassigned by each row render; the click dialog uses
	 * its own local copy instead.
	 */
	CharSequence[] items = {};
	private ListView dimenList=null;
	private ListItemAdapter adapter=null; 
	private FrameLayout flSubmit = null;
	TextView tvDimensionName = null, tvDimensionValue = null;
	EditText etComment = null, etPrice = null;
	String SUBMIT_COMMENT_URL = HOST + "submit_comment";
    /**
     * Re-entry guard for the submit handler; each exit path of onClick sets it back to false.
     */
    private Boolean loading = false;
    private int PAGE_SIZE = 10;
    /**
     * Incremented once, after the first page of comments is loaded following a successful submit.
     */
    private int PAGE = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        initview();
    }
    
    private void initview(){
		flSubmit = (FrameLayout) findViewById(R.id.flSubmit);
		flSubmit.setVisibility(View.VISIBLE);
		Button btnTopbarBack = (Button) findViewById(R.id.btnBack);
		btnTopbarBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CommentActivity.this.finish();
			}
		});
		TextView tvTopbarTitle = (TextView) findViewById(R.id.tvTopbarTitle);
		tvTopbarTitle.setText("写点评");
  
        rbGeneralRatingBar=(RatingBar)findViewById(R.id.rbGeneralRatingBar);
        RatingBar.OnRatingBarChangeListener onRating = new RatingBar.OnRatingBarChangeListener(){

    		public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
    		}
        };
        rbGeneralRatingBar.setOnRatingBarChangeListener(onRating);
        // Expects the intent to carry a Commodity under "commodity"; the same dimensions list is
        // handed to the adapter and read by the submit handler, so values picked in the dialog are
        // the ones submitted.
        commodity = (Commodity) this.getIntent().getExtras().getSerializable("commodity");
        dimensions = commodity.getDimensions();
        
        etComment = (EditText) findViewById(R.id.etComment);
        // Reject line breaks in the comment text
        etComment.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
					int dend) {
				// A typed "\n" and a pasted text that contains one are both refused.
				boolean isEnter = source.toString().contains("\n");
				if (!isEnter) {
					// dest.subSequence(dstart, dstart) is empty, so this returns the whole source
					// as a plain String and drops any spans it carried.
					return dest.subSequence(dstart, dstart) + source.toString();
				} else {
					UIHelper.ToastMessage(context,"不能输入回车键，谢谢合作^_^");
					// Returning the replaced range of dest keeps the field text as it was.
					return dest.subSequence(dstart, dend);
				}
				}}
        });
        etPrice = (EditText) findViewById(R.id.etPrice);

        final View.OnClickListener onSubmit = new View.OnClickListener(){

			public void onClick(View v) {
				if ( loading) {
					return;
				}
				loading = true;
				// Checks run in order: rating, comment length, then each dimension; a failure
				// shows a toast, clears loading and stops before any request is made.
				if (rbGeneralRatingBar.getRating() == 0) {
					Toast.makeText(CommentActivity.this, "请选择总体推荐度~", Toast.LENGTH_SHORT).show();
					loading = false;
					return;
				}
				if (etComment.getText().length() < 10) {
					Toast.makeText(CommentActivity.this, "请输入最少10个字的点评~", Toast.LENGTH_SHORT).show();
					loading = false;
					return;
				}
				String uniqueId = ((AppContext) getApplication()).getAppId();
				Integer commodityId = commodity.getId();
				JSONArray dimensionArray = new JSONArray();
				if (dimensions.size() > 0) {
					for (int i = 0; i < dimensions.size(); i ++) {
						// A value of 0 means no option was picked for this dimension, since the
						// dialog only stores values from 1 upward.
						if (dimensions.get(i).getDimensionValue() == 0) {
							Toast.makeText(CommentActivity.this, "请选择各个必填项!",Toast.LENGTH_SHORT).show();
							loading = false;
							return;
						}
						JSONObject dimensionJSON = new JSONObject();
						try {
							dimensionJSON.put("dimension_id", dimensions.get(i).getId());
							dimensionJSON.put("dimension_value", dimensions.get(i).getDimensionValue());
							dimensionArray.put(dimensionJSON);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// Price is optional; when given it becomes one more dimension entry keyed by the
				// commodity's price dimension id, and text that Float.parseFloat rejects aborts
				// the submit.
				if (etPrice.getText().toString().length() > 0) {
					JSONObject priceJSON = new JSONObject();
					try {
						priceJSON.put("dimension_id", commodity.getPrice().getId());
						priceJSON.put("dimension_value", Float.parseFloat(etPrice.getEditableText().toString()));
						dimensionArray.put(priceJSON);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						Toast.makeText(CommentActivity.this, "请输入正确的价格~", Toast.LENGTH_SHORT).show();
						loading = false;
						return;
					}
				}
				// A zero rating was already rejected above, so the overall rating is always
				// appended as the last entry.
				if (rbGeneralRatingBar.getRating() > 0) {
					JSONObject ratingJSON = new JSONObject();
					try {
						ratingJSON.put("dimension_id", commodity.getGeneralRating().getId());
						ratingJSON.put("dimension_value", rbGeneralRatingBar.getRating());
						dimensionArray.put(ratingJSON);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Builds a body such as
				// {"comment_content":"...","id":"42","unique_id":...,"dimensions":[{"dimension_id":3,"dimension_value":4.0}]},
				// with the commodity id sent as a string.
				HashMap<String, Object> paramMap = new HashMap<String, Object>();  
				paramMap.put("comment_content", etComment.getEditableText().toString());  
				paramMap.put("id", commodityId.toString());  
				paramMap.put("unique_id", uniqueId);  
				paramMap.put("dimensions", dimensionArray);
				
				JSONObject params = new JSONObject(paramMap);
            	HttpHandler httpHandler = new HttpHandler();
            	try {
					// The post runs inside this click handler, so the handler continues only after
					// a response string or an exception comes back.
					String response = httpHandler.postRequest(SUBMIT_COMMENT_URL, params);
					if (response != null) {
						JSONObject responJson = new JSONObject(response);
						// Status 0 means success; any other status, or a null response, ends in
						// the same failure toast.
						if (responJson.getInt("status") == 0) {
							Log.e("SSS", response.toString());
							// finish() only schedules this activity to close, so the code below
							// still runs and can open the detail view.
							CommentActivity.this.finish();
							ArrayList<Comment> comments = new ArrayList<Comment>();
							// Fetches one page of PAGE_SIZE at offset 0, which is the newest page.
							String url = String.format(URLs.FETCH_MORE_COMMENTS + "?id=%s&pagesize=%d&offset=%d", commodityId.toString(), PAGE_SIZE, PAGE_SIZE * 0);
				        	try {
				        		String result = ApiClient.getComments(context, url);
				        		if (result != null) {
									try {
										// The result is parsed twice, once for status and once for
										// data.comments; on a non-zero status the commodity keeps
										// its old comments but the detail view still opens.
										String status = new JSONObject(result).getString("status");
										if (status.equals("0")) {
											JSONObject data = new JSONObject(result).getJSONObject("data");
											JSONArray commentsJSON = data.getJSONArray("comments");
											for (Integer i =0; i < commentsJSON.length(); i++) {
												Comment comment = new Comment(commentsJSON.getJSONObject(i));
												comments.add(comment);
											}
											commodity.setComments(comments);
										}
										if (progressDialog != null) {
											progressDialog.dismiss();
										}
				    					// Passes the updated commodity so the detail view shows
				    					// the freshly fetched comments; the return below skips the
				    					// success toast.
				    					UIHelper.showCommodityDetail(CommentActivity.this, commodity);
										loading = false;
										PAGE++;
										return;
									} catch (JSONException e2) {
										e2.printStackTrace();
									} catch (Exception e2) {
										System.out.println("soment sdfaasdf");
										e2.printStackTrace();
									}
				        		}
							} catch (AppException e2) {
								e2.printStackTrace();
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										e2.makeToast(CommentActivity.this);
									}
								});
								loading = false;
								return;
							} catch (Exception e2) {
								e2.printStackTrace();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(getApplicationContext(),
												"加载失败, 请稍后重试..", Toast.LENGTH_SHORT).show();
									}
								});
							}
							// Reached only when the fetch result is null, its parsing throws, or a
							// fetch error other than AppException occurs.
							Toast.makeText(CommentActivity.this, "点评成功!",Toast.LENGTH_SHORT).show();
						} else if (responJson.getInt("status") == 1) {
							Log.e("SSS", response.toString());
							Toast.makeText(CommentActivity.this, "点评失败, 请稍后重试..", Toast.LENGTH_SHORT).show();
						} else {
							Log.e("SSS", response.toString());
							Toast.makeText(CommentActivity.this, "点评失败, 请稍后重试..", Toast.LENGTH_SHORT).show();
						}
					} else {
						Log.e("SSS", "fdfdf");
						Toast.makeText(CommentActivity.this, "点评失败, 请稍后重试..", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(CommentActivity.this, "点评失败, 请稍后重试..", Toast.LENGTH_SHORT).show();
				}
            	// Covers every path that reaches the end of the handler; the early returns reset
            	// the flag themselves.
            	loading = false;
			}
        	
        };
        Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(onSubmit);
        
        dimenList = (ListView) findViewById(android.R.id.list);
        // Each render overwrites the shared TextView fields, so after a pass they point at the
        // last row built.
        adapter=new ListItemAdapter(dimensions,new IListItemRender() {
			public View renderListItemView(Object item, ViewGroup parent) {
				Dimension dimension = (Dimension) item;
				View view = getLayoutInflater().inflate(R.layout.dimension_row, parent, false);
				tvDimensionName = (TextView) view.findViewById(R.id.tvDimensionName);
				tvDimensionValue = (TextView) view.findViewById(R.id.tvDimensionValue);
				tvDimensionName.setText(dimension.getDimensionName());
				// An unset value of 0 leaves the row's default text; otherwise value v shows
				// option 5 - v, e.g. value 5 shows the first option and value 1 the fifth.
				if (dimension.getDimensionValue() != 0) {
					Integer value = (int)dimension.getDimensionValue();
					items = dimension.getDimensionOptionList().split(",");
					tvDimensionValue.setText(items[5 - value]);
				}
				return view;
			}
		});
        dimenList.setAdapter(adapter);
        dimenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, final View view, int position, long id) {
				final Dimension dimension = dimensions.get(position);
				// Hides the keyboard for both text fields before the option dialog opens.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(etPrice.getWindowToken(), 0);
				// kept apart from the items field, which each row render overwrites
				final CharSequence[] items = dimension.getDimensionOptionList().split(",");
				final CharSequence[] items2 = dimension.getDimensionOptionList().split(",");
				// Labels get a number counting down from 4, e.g. "a,b,c" becomes "a(4)", "b(3)",
				// "c(2)"; the unlabeled items array supplies the text written back to the row.
				for (int i =0; i< items2.length; i++) {
					items2[i] = items2[i] + "(" + Integer.toString(4 - i) + ")";
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(CommentActivity.this);  
		        builder.setTitle(dimension.getDimensionName());  
		        builder.setItems(items2, new DialogInterface.OnClickListener() {  
		            public void onClick(DialogInterface dialogInterface, int item) {  
		            	tvDimensionValue = (TextView) view.findViewById(R.id.tvDimensionValue);
						tvDimensionValue.setText(items[item]);
						// The stored value counts down from the option count: with five options,
						// index 0 stores 5.0 and index 4 stores 1.0, which matches the renderer's
						// 5 - value lookup.
						float value = (float)(items.length - item);
						dimensions.get(position).setDimensionValue(value);
						// Re-rendering the rows redraws each value text from the stored number
						// rather than from the TextView set just above.
						adapter.notifyDataSetChanged();
		            }  
		        });  
		        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});		  
		        AlertDialog alert = builder.create();  
		        alert.show(); 
			}
		});
	}
}
