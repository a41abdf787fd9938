/*
 * Shows the stored search history as a list and starts keyword searches from it. onResume loads
 * all records through SearchRecordController into a cursor and wraps it in
 * SearchRecordCursorAdapter, and onPause closes that cursor. Because of this, the list is rebuilt
 * on every resume. Typing a keyword and tapping the search button, image button or search frame,
 * or tapping a history row, passes the keyword to UIHelper.showSearchKeyword. A footer button
 * calls the controller's delete. The class also holds paging and comment-fetch helpers that build
 * query URLs and parse JSON replies checked by their "status" field.
 */
package com.welratro.client.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welratro.client.R;
import com.welratro.client.controller.SearchRecordController;
import com.welratro.client.model.Comment;
import com.welratro.client.model.Commodity;
import com.welratro.client.model.URLs;
import com.welratro.client.util.Encryptor;
import com.welratro.client.util.HttpHandler;
import com.welratro.client.util.ImageLoaderCached;
import com.welratro.client.util.UIHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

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
public class SearchRecordActivity extends BaseActivity {

    private ArrayList items = new ArrayList<Commodity>();

    private ProgressDialog progressDialog = null;

    private String keyword = null;
    /**
     * Zero-based page index. The search offset is PAGE * PAGE_SIZE, so PAGE 3 gives offset 30. It
     * is incremented after any reply that parses, whatever its status.
     */
    private int PAGE = 0;
    private int PAGE_SIZE = 10;
    /**
     * Guard flag for triggerFetchCommentThread. It is set before the thread starts and cleared
     * inside it.
     */
    private Boolean loading = false;
    private Commodity commodityClicked = null;

    private ListView mListView;
    /**
     * A new adapter is created over a new cursor in each onResume. The row-click and clear
     * handlers use whichever pair is current.
     */
    SearchRecordCursorAdapter mAdapter;
    private ProgressBar mProgressBar;
    private TextView mLoadMore;

    public ImageLoaderCached imageLoader;

    /**
     * Cursor over the search records. It is opened in onResume and closed in onPause and by the
     * clear button. Row clicks read the "keyword" column from it.
     */
    Cursor mCursor;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_record);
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

        //隐藏更多图标
        FrameLayout flMore = (FrameLayout) findViewById(R.id.flMore);
        // The null check lets this run against a layout that lacks the frame.
        if (flMore != null) {
            flMore.setVisibility(View.GONE);
        }

        //adjust search layout
        FrameLayout flSearch = (FrameLayout) findViewById(R.id.flSearch);
        if(flSearch != null) {
            flSearch.setVisibility(View.VISIBLE);
        }
        final ImageButton ibSearch = (ImageButton) findViewById(R.id.ibSearch);
        final Button btnSearch = (Button) findViewById(R.id.btnSearch);
        final EditText edSearchKeyowrd = (EditText) findViewById(R.id.edSearchKeyword);
        // When the inserted text equals "\n", the filter shows a toast and returns dest from
        // dstart to dend, which is the text being replaced, so the field stays unchanged.
        // Otherwise it returns dest.subSequence(dstart, dstart), which is always empty, followed
        // by src, so the typed text goes in as is. For example, typing "a" yields "a", while
        // pressing enter yields the replaced range, which is usually empty.
        edSearchKeyowrd.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence src, int start, int end, Spanned dest, int dstart, int dend) {
                CharSequence cs = "";
                if (src.equals("\n")) {
                    UIHelper.ToastMessage(context, "不能输入回车键，谢谢合作^_^");
                    cs = dest.subSequence(dstart, dend);
                } else {
                    cs = dest.subSequence(dstart, dstart) + src.toString();
                }
                return cs;
            }
        }});
        // One listener is shared by three views. A non-empty trimmed keyword opens the search
        // through UIHelper and hides the keyboard; an empty one shows a toast.
        View.OnClickListener onSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyword = edSearchKeyowrd.getEditableText().toString().trim();
                if (keyword.length() > 0) {
                    UIHelper.showSearchKeyword(SearchRecordActivity.this, keyword);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } else {
                    Toast.makeText(SearchRecordActivity.this, "请输入商品关键字!", Toast.LENGTH_SHORT).show();
                }
            }
        };
        btnSearch.setOnClickListener(onSearch);
        flSearch.setOnClickListener(onSearch);
        ibSearch.setOnClickListener(onSearch);

        if (this.getIntent().hasExtra("keyword")) {
            // The extra is only stored in keyword; the text box is not filled with it.
            keyword = this.getIntent().getExtras().getString("keyword");
        }

        edSearchKeyowrd.setVisibility(View.VISIBLE);
        mListView = (ListView) findViewById(R.id.xListView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view,
                                    int position, long id) {
                // Rows map one to one onto cursor rows because the list has no header view, so
                // position is also the cursor row.
                mCursor.moveToPosition(position);
                // This local shadows the field, so the field keyword is not changed by a row
                // click.
                String keyword = new String();
                keyword = mCursor.getString(mCursor.getColumnIndex("keyword"));
                UIHelper.showSearchKeyword(SearchRecordActivity.this, keyword);
            }
        });

        // The clear button is added as the list footer and handles its own clicks.
        Button clearButton = new Button(this);
        clearButton.setBackgroundResource(R.drawable.welratro_blue_bg_gray);

        clearButton.setText("清空搜索记录");
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Calls the controller's delete, closes the current cursor and notifies the
                // adapter. Fresh data arrives when onResume opens a new cursor.
                SearchRecordController src = new SearchRecordController(SearchRecordActivity.this);
                src.delete();
                mCursor.close();
                mAdapter.notifyDataSetChanged();
            }

        });
        
        mListView.addFooterView(clearButton);
    }


    /**
     * commodityClicked must be non-null when this runs. The offset is always 0 and, unlike the
     * search URL, no digest is sent. PAGE is incremented when the reply parses. The toasts are
     * shown directly, so the calling thread must be able to show them.
     */
    private ArrayList<Comment> makeFetchCommentRequest() {

        ArrayList<Comment> commentsList = new ArrayList<Comment>();
        String url = String.format(URLs.FETCH_MORE_COMMENTS
                        + "?id=%s&pagesize=%d&offset=%d",
                commodityClicked.getId().toString(),
                PAGE_SIZE,
                PAGE_SIZE * 0);
        Log.e("eeeeeeeee", url);
        String result = null;
        try {
            HttpGet searchRequest = new HttpGet(new URI(url));

            HttpHandler httpHandler = new HttpHandler();
            result = httpHandler.request(searchRequest);
        } catch (URISyntaxException e1) {
            Toast.makeText(getApplicationContext(), "加载失败, 请稍后重试..",
                    Toast.LENGTH_SHORT).show();
            e1.printStackTrace();
        } catch (Exception e1) {
            Toast.makeText(getApplicationContext(), "加载失败, 请稍后重试..",
                    Toast.LENGTH_SHORT).show();
        }

        if(result != null) {
            try {
                if(new JSONObject(result).getString("status").equals("0")) {
                    JSONArray comments = new JSONObject(result).getJSONObject("data").getJSONArray("comments");
                    // Each element of data.comments becomes a Comment. A parse error is printed
                    // and the comments read so far are returned.
                    for(Integer i = 0; i < comments.length(); i++) {
                        Comment comment = new Comment(comments.getJSONObject(i));
                        commentsList.add(comment);
                    }
                }
                PAGE += 1;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return commentsList;
    }

    /**
     * Does nothing while loading is set. Otherwise it sets loading and starts a thread whose only
     * work is to clear it again.
     */
    public void triggerFetchCommentThread(final Integer position) {

        if(loading) {
            // if is now is loading more comments, we do not have to trigger to load more;
        }else {
            loading = true;

            Thread requestThread = new Thread(){
                public void run() {
                    loading = false;
                }
            };

            requestThread.start();
        }

    }

    /**
     * Builds the search URL from keyword, PAGE and a digest of the raw keyword, then fetches it
     * asynchronously. If URL encoding fails, url stays null and nothing is sent.
     */
    private void geneItems() {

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

        if(url != null) {
            Log.e("ffffffffff", url);
            AsyncHttpClient client = new AsyncHttpClient();
            // On status "0", the commodities are parsed into a local list and the adapter is
            // notified. Any other status shows a toast and toggles mProgressBar and mLoadMore. A
            // reply that parses advances PAGE. A null body or parse error shows a toast instead.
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
                                mAdapter.notifyDataSetChanged();
                            }else {
                                UIHelper.ToastMessage(SearchRecordActivity.this, "查询内容不存在, 请更换关键词重试~");
                                System.out.println("内容不存在fuck you");
                                mProgressBar.setVisibility(View.INVISIBLE);
                                System.out.println("sadfad");
                                mLoadMore.setVisibility(View.VISIBLE);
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
                        Toast.makeText(getApplicationContext(), "加载失败, 请稍后重试..",
                                Toast.LENGTH_SHORT).show();
                    }

                    System.out.println("onload()");
                    // onLoad runs at the end of every onSuccess, whatever the outcome.
                    onLoad();//结束动画
                }
            });
        }

    }

    /**
     * Dismisses progressDialog only when one has been assigned.
     */
    private void onLoad() {
        if (progressDialog != null)
            progressDialog.dismiss();
        ;

    }


    /**
     * Renders one history row per cursor row. newView inflates search_record_row and binds it at
     * once, and bindView puts the "keyword" column into tvSearchKeyword. CursorAdapter also
     * expects the cursor to carry an "_id" column.
     */
    public class SearchRecordCursorAdapter extends CursorAdapter{

        public SearchRecordCursorAdapter(Context context, Cursor c ) {

            super(context, c );

        }

        @Override
        public void bindView(View view, Context context, Cursor cursor){
            TextView tvKeyword=(TextView)view.findViewById(R.id.tvSearchKeyword);
            tvKeyword.setText(cursor.getString(cursor.getColumnIndex("keyword")));

        }

        @Override
        public View newView(Context context,Cursor cursor, ViewGroup parent) {
            View v = LayoutInflater.from(context).inflate(R.layout.search_record_row,parent,false);
            bindView(v, context, cursor );
            return v;
        }
    }

    /**
     * Opens a new history cursor and sets a new adapter on every resume. This pairs with onPause,
     * which closes the cursor.
     */
    @Override
    public void onResume() {

        super.onResume();
        // Umeng analytics resume call; it is paired with MobclickAgent.onPause in onPause.
        MobclickAgent.onResume(this);
        String[] from={"keyword"};
        SearchRecordController src = new SearchRecordController(SearchRecordActivity.this);
        Log.e("asdf", "fetchdateall");
        mCursor = src.fetchDateAll();

        mAdapter = new SearchRecordCursorAdapter(SearchRecordActivity.this, mCursor);
        Log.e("fff",Integer.valueOf(mAdapter.getCount()).toString());
        mAdapter.notifyDataSetChanged();
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onPause() {

        super.onPause();
        MobclickAgent.onPause(this);
        // Closes the cursor opened in onResume; the next resume replaces it.
        mCursor.close();
    }
}
