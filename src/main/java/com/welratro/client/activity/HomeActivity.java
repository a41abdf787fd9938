/*
 * Home screen whose three buttons open search, barcode scanning and the question list, plus a
 * "more" menu offering login or logout, settings, feedback, about and quit. The menu is rebuilt in
 * every onResume so its login/logout entry follows the current login state, and it is rebuilt
 * again after a logout finishes on a worker thread. On creation, a once-per-day gate stored in
 * SharedPreferences decides whether a background thread fetches update.xml. That thread compares
 * the fetched version with the installed one and, on the UI thread, offers to start
 * UpdateApkService.
 */
package com.welratro.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.welratro.client.AppException;
import com.welratro.client.Config;
import com.welratro.client.R;
import com.welratro.client.model.UpdateInfo;
import com.welratro.client.service.ParseXmlUtils;
import com.welratro.client.service.UpdateApkService;
import com.welratro.client.util.UIHelper;
import com.welratro.client.view.ActionItem;
import com.welratro.client.view.QuickAction;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HomeActivity extends BaseActivity {

	private Button btnSearch;
	private ImageButton btnScanBarcode;
	private ImageButton btnAskQuestion;
	
	/**
	 * Name of the preferences file that holds the check date, the update date and the stored
	 * version name under the three keys below.
	 */
	private static final String SETTING_UPDATE_APK_INFO = "setting_updateapkinfo"; // 软件更新信息
	private static final String UPDATE_DATE = "updatedate";
	private static final String CHECK_DATE = "checkdate";
	private static final String APK_VERSION = "apkversion";
	/**
	 * Day-level format; dates are compared as these strings, so any two moments on the same
	 * calendar day match.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Ids attached to menu items and matched in onItemClick to pick the action.
	 */
	private static final int ID_LOGIN = 1;
	private static final int ID_LOGOUT = 2;
	private static final int ID_PROFILE = 3;
	private static final int ID_SETTINGS = 4;
	private static final int ID_ABOUT = 5;
	private static final int ID_FEEDBACK = 6;
	private static final int ID_QUIT = 7;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		initView();
	}

	private void initView() {
		btnSearch = (Button)findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showSearchRecord(HomeActivity.this);
			}
		});
		
		btnScanBarcode = (ImageButton)findViewById(R.id.btnScanBarcode);
		btnScanBarcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showScanBarcode(HomeActivity.this, "COMMODITY_DETAIL");
			}
		});
		
		btnAskQuestion = (ImageButton) findViewById(R.id.btnAskQuestion);
		btnAskQuestion.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				UIHelper.showQuestions(HomeActivity.this, null);
			}
		});
		
		
		
		// When checkTodayUpdate returns true it has already stored today's date, and
		// alreadyTodayChecked writes the same value again before the thread starts.
		if (checkTodayUpdate() ) {// 只在当天第一次进入时检查更新
			//检查更新
			alreadyTodayChecked();			
			// the check reads from the network, so it runs off the UI thread
			new Thread() {
				@Override
				public void run() {
					try {
						checkVersion();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}		
	}
	
	private void initMoreBtn() {
		
		ViewGroup vgMore = (ViewGroup) findViewById(R.id.flMore);
		vgMore.invalidate();

		ActionItem itemLogin = new ActionItem(ID_LOGIN, "登陆/注册", getResources().getDrawable(R.drawable.ic_login_32_32));
		ActionItem itemLogout = new ActionItem(ID_LOGOUT, "注销", getResources().getDrawable(R.drawable.ic_logout_32_32));
		ActionItem itemSettings = new ActionItem(ID_SETTINGS, "设置", getResources().getDrawable(R.drawable.ic_setting_32_32));
		ActionItem itemFeedback = new ActionItem(ID_FEEDBACK, "意见反馈", getResources().getDrawable(R.drawable.ic_feedback_32_32));
		ActionItem itemQuit = new ActionItem(ID_QUIT, "退出程序", getResources().getDrawable(R.drawable.ic_power_off_32_32));
		ActionItem itemAbout = new ActionItem(ID_ABOUT, "关于", getResources().getDrawable(R.drawable.ic_about_32_32));
		
		// A new QuickAction is built on each call, and the click listeners set below replace the
		// earlier ones, so each resume gets a menu matching the current login state.
		final QuickAction quickAction = new QuickAction(this, 1);
		
		// Only one of login or logout is offered, chosen from the current state.
		if ( context.isLogin() ) {
			quickAction.addActionItem(itemLogout);
			
		} else {
			quickAction.addActionItem(itemLogin);
		}
		quickAction.addActionItem(itemSettings);
		quickAction.addActionItem(itemFeedback);
		
		quickAction.addActionItem(itemAbout);
		quickAction.addActionItem(itemQuit);
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, final int actionId) {
				if (actionId == ID_LOGIN) {
					UIHelper.showLogin(HomeActivity.this);
				} else if (actionId == ID_LOGOUT) {
					// logging out calls the server, so it runs off the UI thread
					new Thread() {
						@Override
						public void run() {
							// The exception is copied into a final local so the UI-thread runnable
							// can choose between the success toast and the exception's own toast;
							// initMoreBtn then rebuilds the menu so login replaces logout.
							AppException error = null;
							try{
								context.Logout();
							} catch (AppException e){
								e.printStackTrace();
								error = e;
							}
							final AppException failed = error;
							runOnUiThread(new Runnable() {
								public void run() {
									initMoreBtn();
									if (failed == null) {
										UIHelper.ToastMessage(context, "注销成功");
									} else {
										failed.makeToast(context);
									}
								}
							});
						}
					}.start();
							
				} else if (actionId == ID_ABOUT) {
					UIHelper.showAbout(HomeActivity.this);
				} else if (actionId == ID_FEEDBACK) {
					UIHelper.showFeedBack(HomeActivity.this);
				} else if (actionId == ID_SETTINGS) {
					UIHelper.showSettings(HomeActivity.this);
				} else if (actionId == ID_PROFILE) {
					
				} else if (actionId == ID_QUIT) {
					UIHelper.Exit(HomeActivity.this);
				}
			}
		});
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});

		btnMore = (Button) findViewById(R.id.btnMore);
		ImageButton ibMore = (ImageButton) findViewById(R.id.ibMore);
		
		// When btnMore is found, the button and the image button share one listener that anchors
		// the menu at whichever view was tapped.
		if (btnMore != null) {
			View.OnClickListener onMore = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					quickAction.show(v);
				}
			};
	
			btnMore.setOnClickListener(onMore);
			ibMore.setOnClickListener(onMore);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking is paired between onResume and onPause.
		MobclickAgent.onResume(this);
		initMoreBtn();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
    /**
     * The confirm button finishes only this activity; the cancel button just dismisses the dialog.
     */
    private void showTips(){
    	
    	//提示

    	AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this)
		.setTitle("退出程序")
		.setMessage("是否退出程序")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				  
			@Override
			public void onClick(DialogInterface dialog, int which) {
				HomeActivity.this.finish();
			}
		 })
		.setNegativeButton("取消",
			new DialogInterface.OnClickListener() {
				 
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
		.create();
		
		alertDialog.show();
    	
    }
    
 	
 	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press (repeat count 0) hands off to UIHelper.Exit, and repeats from a
		// held key are ignored. Returning false for every key leaves the event reported as
		// unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			UIHelper.Exit(this);
		}
		return false;
	}
    
    
	/**
	 * Returns the installed package's version name; a failed package lookup propagates as an
	 * exception.
	 */
	public String getCurrentVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageMgr = getPackageManager();
		String packagename = getPackageName();
		PackageInfo packInfo = packageMgr.getPackageInfo(packagename, 0);
		return packInfo.versionName;
	}
	
	private void checkVersion() throws Exception  { 
		UpdateInfo info = new UpdateInfo();
		try {
			// Fetches update.xml from the configured host, and disconnect sits in finally so the
			// connection is released even if parsing throws. URL and I/O errors are printed and
			// leave info as the freshly constructed UpdateInfo.
			URL url = new URL(Config.getHost() + "update.xml");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			try {
				InputStream inputStream = conn.getInputStream();
				info = ParseXmlUtils.parseXml(inputStream);
			} finally {
				conn.disconnect();
			}
			System.out.println("xml versionName is : "+info.getVersion());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Any difference counts as an update, whether newer or older, because the test is string
		// equality rather than ordering. The dialog is posted to the UI thread because this method
		// runs on the worker thread started in initView.
		if (!info.getVersion().equals(getCurrentVersionName())) {
			final UpdateInfo update = info;
			runOnUiThread(new Runnable() {
				public void run() {
					showUpdateDialog(update);
				}
			});
		}
	}
    
	
	/**
	 * The message is the description parsed from update.xml. "下载" starts UpdateApkService, and
	 * "下次吧" only dismisses the dialog.
	 */
	private void showUpdateDialog(UpdateInfo info) {
		AlertDialog alertdialog = new AlertDialog.Builder(HomeActivity.this)
				     .setTitle("更新提示")
				     .setMessage(info.getDescription())
				                // 设置内容
				     .setPositiveButton("下载",new DialogInterface.OnClickListener() {
     				           // 设置确定按钮
					             @Override
					             public void onClick(DialogInterface dialog,
							                   int which) {
						  startService(new Intent(HomeActivity.this, UpdateApkService.class));
					             }
				             })
				     .setNegativeButton("下次吧",
						    new DialogInterface.OnClickListener() {
						          @Override
						          public void onClick(DialogInterface dialog,
								                int which) {
						          }
					       })
				    .create();// 创建
			             // 显示对话框
		alertdialog.show();
	}
	
    /***
     * 
     *   每天检查一次更新，检查过后更新下次检查的日期
     */
    private void alreadyTodayChecked(){
    	// Stores today's date under CHECK_DATE; commit writes synchronously before returning.
    	String todayDate = sdf.format(new Date());
    	
    	SharedPreferences sharedPreference = getSharedPreferences(SETTING_UPDATE_APK_INFO,MODE_PRIVATE);
    	
    	sharedPreference.edit().putString(CHECK_DATE,todayDate).commit();
    }
    
	/**
	 * Decides whether today's update check should run and records the check. On first launch, with
	 * neither date stored, it saves today as both dates plus the version name and returns true.
	 * Later it returns false if the stored check date already equals today; otherwise it saves
	 * today and the version name and returns true. An exception while comparing dates or reading
	 * the version returns false without saving, so the next launch tries again.
	 */
	private boolean checkTodayUpdate() {
		// 获取配置文件
		SharedPreferences sharedPreference = getSharedPreferences(SETTING_UPDATE_APK_INFO,MODE_PRIVATE);
		String checkDate = sharedPreference.getString(CHECK_DATE, "");
		String updateDate = sharedPreference.getString(UPDATE_DATE, "");
		
		Log.i("-------------------checkDate------------","检查时间："+checkDate);
		Log.i("-------------------updateDate------------","最近更新软件时间："+updateDate);

		if ("".equals(checkDate) && "".equals(updateDate)) {// 第一次使用app时的时间
			// 获取当前版本名称
			String versionName = "";
			try {
				// A failed lookup leaves the version name empty; the dates are still saved and the
				// method still returns true.
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// 获取当前时间
			String currentDate = sdf.format(new Date());
			// 保存版本号，并且把当前时间存入checkDate下次检查
			sharedPreference.edit().putString(CHECK_DATE, currentDate).putString(UPDATE_DATE, currentDate).putString(APK_VERSION, versionName).commit();

		} else {
			try {
				// 从最近检查日期中比较，如果小于当前日期，就要检查
				String now = sdf.format(new Date());
				if (checkDate.equalsIgnoreCase(now)) {
			    	// These reads only feed the log lines; the stored values are unchanged.
			    	checkDate = sharedPreference.getString(CHECK_DATE, "");
			    	updateDate = sharedPreference.getString(UPDATE_DATE, "");
			    	 
			    	
			    	Log.i("-----$$$$$$$$------checkDate----$$$$$$$$--","检查时间："+checkDate);
			    	Log.i("-----$$$$$$$$------updateDate---$$$$$$$$--","最近更新软件时间："+updateDate);
			    	return false;
			   }
			 } catch (Exception e) {
				 e.printStackTrace();
		         return false;
			 }
			 
			// 获取当前版本
			 String versionName="";
			 try{
				 versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch(Exception e){
			    e.printStackTrace();
			    return false;
			}
			// 获取当前时间
			String currentDate = sdf.format(new Date());
			// 保存版本号，并且把当前时间存入checkDate下次检查
			sharedPreference.edit().putString(CHECK_DATE, currentDate).putString(UPDATE_DATE, currentDate).putString(APK_VERSION, versionName).commit();
		    
			// Re-reads the values just committed, only for logging.
			checkDate = sharedPreference.getString(CHECK_DATE, "");
	    	updateDate = sharedPreference.getString(UPDATE_DATE, "");
	    	
	    	Log.i("-----+++++++--------checkDate--+++++++---","检查时间："+checkDate);
	    	Log.i("-----+++++++-------updateDate--+++++++---","最近更新软件时间："+updateDate);

		}
		return true;
	}     
}
