/*
 * Barcode scanning screen built on CaptureActivity: it supplies the layout and view ids, opens the
 * camera, and looks up each decoded code on the server in a background thread. An empty result
 * opens NoProductActivity; otherwise the SENDER extra decides whether the product goes to the
 * ask-question flow or the commodity detail screen. It registers with AppManager when created and
 * unregisters when destroyed, and reports resume and pause to MobclickAgent. A light button
 * toggles the flashlight, and the hint text is rotated to read along the screen's height.
 */
package com.welratro.client.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welratro.client.AppManager;
import com.welratro.client.Config;
import com.welratro.client.R;
import com.welratro.client.model.Commodity;
import com.welratro.client.util.HttpHandler;
import com.welratro.client.util.UIHelper;
import com.welratro.client.zxing.CaptureActivity;
import com.welratro.client.zxing.camera.CameraManager;
import com.welratro.client.zxing.camera.FlashlightManager;
import com.welratro.client.zxing.decoding.CaptureActivityHandler;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanBarcodeActivity extends CaptureActivity  {
	
	private static String HOST = Config.getHost();
	
	/**
	 * Built once from the configured host when the class loads.
	 */
	private final static String SCAN_BARCODE_URI = HOST + "scan_barcode";
	

	ImageButton ibLight;
	
	protected ProgressDialog progressDialog = null;
	

	private int PAGE = 0;
	private int PAGE_SIZE = 10;
	
    /**
     * Where a found product is sent; replaced by the SENDER extra when one is present.
     */
    String sender = "COMMODITY_DETAIL";

	private String scan_barcode_desc = "请对准商品条码进行扫描. 如光线太暗, 请开灯~";
	
	/** 是否打开闪光灯 */
	private boolean enable_flash_light = true;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
        initView();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    } 
    
    private void initView() {
    	
       	ibLight = (ImageButton)findViewById(R.id.ibLight);
       	
    	// 判断输出地
    	if ( getIntent().hasExtra("SENDER")) {
    		sender = getIntent().getStringExtra("SENDER");
    	}
    	
    	/********************* 调整UI **************************/
    	adjustUIPosition();
    	
        /********************* 事件: ibLight **************************/
       	ibLight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag flips first, and both the icon and FlashlightManager use the new value.
				enable_flash_light = !enable_flash_light;
				if ( enable_flash_light) {
					ibLight.setBackgroundResource(R.drawable.ic_buld_off_100_100);
				}
				else {
					ibLight.setBackgroundResource(R.drawable.ic_buld_on_100_100);
				}
				FlashlightManager.switchFlashlight(enable_flash_light);
				
			}
		});
	}

	@Override
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);          //统计时长
	}
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
    /** 调整界面布局 */
    private void adjustUIPosition() {

    	// 获取屏幕高度
    	int screen_height = getWindowManager().getDefaultDisplay().getHeight();
    	// The hint is rendered from HTML and then moved by the animation below.
    	TextView txt_desc = (TextView) findViewById(R.id.scan_barcode_desc);
    	txt_desc.setText(Html.fromHtml(scan_barcode_desc));
    	
    	// 将提示文本，居中，旋转。
    	Paint paint = new Paint();
    	paint.setTextSize(txt_desc.getTextSize());
    	// The hint block is measured as this sample line's width and four lines' height, and the
    	// offsets below are computed from these values.
    	int txt_desc_width = (int)paint.measureText("对准条码, 停住进行扫描~~");
    	int txt_desc_height = txt_desc.getLineHeight() * 4;
    	
		// rotation animation
		Animation rotate = new RotateAnimation(0, -90f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// Zero duration with fillAfter applies the rotation at once and keeps it.
		rotate.setDuration(0);
		rotate.setFillAfter(true);

		// translation animation
		Animation translate = new TranslateAnimation(0, -(txt_desc_width - txt_desc_height)/2 ,0,(screen_height-txt_desc_height)/2 ); 
		
		
		// Worked example: width 300, height 80 and screen height 1280 shift the text by -110
		// horizontally and 600 vertically, which centres the rotated block.
		translate.setDuration(0);
		translate.setFillAfter(true);

		// true makes the set share one interpolator; rotation and translation both apply at once
		// and stay.
		AnimationSet as = new AnimationSet(true);
		as.addAnimation(rotate);
		as.addAnimation(translate);
		as.setDuration(0);
		as.setFillAfter(true);

		txt_desc.startAnimation(as);
    }
    

    /**
     * Supplies the layout, viewfinder and preview ids that the base class reads.
     */
    @Override
    protected void setResourceId() {
    	layout_id = R.layout.activity_scan_barcode;
		viewfinder_id = R.id.scan_barcode_viewfinder;
		preview_id = R.id.scan_barcode_preview;
		
		System.out.println("ScanBarcodeActivity...");
    }
    

    /**
     * 初始化摄像头
     *
     * @param surfaceHolder
     */
    @Override
    protected void initCamera(SurfaceHolder surfaceHolder) {
        // If the camera cannot be opened, a toast is shown and the method returns before a handler
        // exists, so no decoding takes place.
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            UIHelper.ToastMessage(this, "无法打开摄像头");
            return;
        } catch (RuntimeException e) {
            UIHelper.ToastMessage(this, "无法打开摄像头");
            return;
        }
        // The decode handler is created only once and reused on later calls.
        if (handler == null) {
            handler = new CaptureActivityHandler(this, decodeFormats,
                    characterSet);
        
            // [程序测试] 测试zxing 用的线程 (未启动):
            // 3秒钟后返回一个barcode, 测试可不可以正确的处理.
            new Thread() {
                @Override
                public void run() {
                    try {
                    	Thread.sleep(3000);
                    } catch (InterruptedException ie) {
                    	ie.printStackTrace();
                    }
                    if (!ScanBarcodeActivity.this.isFinishing()) {
                    	String barcode = "6901294179158"; 
                        
                        // 创建一个结果
                    	Result result = new Result(barcode, null, null, BarcodeFormat.RSS_14);
                        
                        // 组装一个message
                        Message message = Message.obtain(handler, R.id.decode_succeeded, result);
                        
                        // 发给handler
                        message.sendToTarget();
                    }
                }
            };
        }
    
    }
    
   
    /**
     * Handler scan result
     * 
     * @param result
     * @param barcode
     */
    public void handleDecode(Result result, Bitmap barcode) {
        // 调用API, 获取产品信息
        triggerScanBarcodeThread(result.getText());
    }
    
    
    /**
     * 发起条码查询的线程
     * start another http request thread
     *       
     */
    protected void triggerScanBarcodeThread(final String barcode) {
    	// The lookup does blocking network I/O, so it runs off the UI thread; the screen change
    	// happens from this thread.
    	final Thread requestThread = new Thread() {
		
			
			@Override
			public void run() {
				// makeScanBarcodeRequest always returns a Commodity, and an id of 0 is treated as
				// not found.
				Commodity searchResult = makeScanBarcodeRequest(barcode);
				// no result, go to no_product page
				if ( searchResult.getId() == 0) {
					Intent intent = new Intent();
					intent.putExtra("barcode", barcode);
					intent.setClass(ScanBarcodeActivity.this, NoProductActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.fade, R.anim.hold);
					finish();
				}
				// valid result, go to ask question page or commodity detail page
				else {
					
					if ( "ASK_QUESTION".equals(sender )) {
						// This branch does not finish the scanner; the result comes back through
						// onActivityResult with request code REQUEST_QUESTION.
						UIHelper.askQuestion(ScanBarcodeActivity.this,"SCAN",searchResult);
					} 
					else if ( "COMMODITY_DETAIL".equals(sender)) {
						// Unlike the ask-question branch, the scanner closes right after opening
						// the detail screen.
						UIHelper.showCommodityDetail(ScanBarcodeActivity.this, searchResult);
						ScanBarcodeActivity.this.finish();
					}

				}
			}

			
		};
		requestThread.start();
		
    }
    

    
    /**
     * 按条码查询商品, 无结果时返回空的Commodity
     * @return
     */
	protected Commodity makeScanBarcodeRequest(String barcode) {
		
		// The barcode is URL-encoded, so reserved characters in it stay part of its value.
		String url = String.format(SCAN_BARCODE_URI + "?barcode=%s&pagesize=%d&offset=%d",Uri.encode(barcode),PAGE_SIZE,0);

		// Example: barcode "123" gives "scan_barcode?barcode=123&pagesize=10&offset=0" on the
		// configured host.
		HttpGet searchRequest;
		String commodityJSON = null;
		
		try {
			searchRequest = new HttpGet(new URI(url));
			HttpHandler httpHandler = new HttpHandler();
			
			commodityJSON = httpHandler.request(searchRequest);// 发送请求

		} catch (URISyntaxException e) {
			// commodityJSON then stays null, so the empty Commodity below is returned.
			e.printStackTrace();
		}

		Commodity c = new Commodity();
		
		if ( commodityJSON != null) {
			try {
				String status = new JSONObject(commodityJSON).getString("status");
				// Any other status, or a parse failure, leaves c as the empty Commodity, which the
				// caller treats as not found.
				if ( status.equals("0")) {
					JSONObject commodity = new JSONObject(commodityJSON).getJSONObject("data").getJSONObject("commodity");
					c = new Commodity (commodity);
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			} 
		}
		return c;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result closes the scanner. For REQUEST_QUESTION with a "question" extra, the same
		// data is passed on to this activity's caller.
		if ( resultCode == RESULT_OK) {
			// No extra handling here; the scanner still closes below.
			if (requestCode == UIHelper.REQUEST_ANSWER) {
				
			}
			else if (requestCode == UIHelper.REQUEST_QUESTION) {
				if (data.hasExtra("question")) {
					setResult(RESULT_OK, data);
				}
			}
			finish();
		}
	}
	
}
