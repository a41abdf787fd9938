/*
 * Runs as an unbound background service. It keeps a Deacon push connection open on a per-user
 * channel and turns each push into a status-bar notification. onCreate subscribes using the uid
 * stored in the app config, and onDestroy unregisters the receiver and the observer. If a push
 * carries a question id, the service fetches that question synchronously and the notification
 * opens its detail screen. Otherwise, or when the fetch fails, the notification opens the question
 * list. All notifications share one id, so a new one replaces the last.
 */
package com.welratro.client.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.welratro.client.AppConfig;
import com.welratro.client.AppContext;
import com.welratro.client.AppException;
import com.welratro.client.Config;
import com.welratro.client.R;
import com.welratro.client.activity.QuestionDetailActivity;
import com.welratro.client.activity.ShowQuestionsActivity;
import com.welratro.client.api.ApiClient;
import com.welratro.client.model.Question;
import com.welratro.client.util.StringUtils;

import org.deacon.Deacon;
import org.deacon.DeaconError;
import org.deacon.DeaconObserver;
import org.deacon.DeaconResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidDeaconService extends Service implements DeaconObserver {
	private static final int NOTIFICAION_ID=1;
	private Deacon deacon;
	private TextView textView1;
	private Button button1; 
	private final String pushServerAddress=Config.getPushServerIP(); 
	/**
	 * This is only a prefix. onCreate appends the uid, so uid 42 subscribes to answer_counts42.
	 */
	private final String pushServerSubscribitionChannel = "answer_counts";
	private final int pushServerPort = Config.getPushServerPort();
	private final String NOTE="亲，您有新的回复"; 
	private Question question = null; 
	@Override
	public IBinder onBind(Intent arg0) {    
		return null;
	}    
	@Override 
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override    
	public void onDestroy() {
		Log.e("deacon", String.valueOf(deacon));
		System.out.println("愉快……");
		// deacon stays null if construction failed in onCreate, and this guard then skips both
		// unregister calls.
		if(deacon != null) {
			unregisterReceiver(deacon.getBroadcastReceiver());
			deacon.unregister(this);   
			System.out.println("deacon is unregister..");
		}  
		super.onDestroy();
	}


	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("fffffffffffffffffff", "service");
		// 0 is the default passed to toInt. With it, the channel joined is answer_counts0.
		Integer uid = StringUtils.toInt(getProperty("user.uid"), 0);
		Log.e("fffffffffffffffffff", uid.toString());
        if (deacon == null || "''".equals(deacon)) {  
			try {
				// The channel, catch-up timeout and observer are all set before start() is called.
				// Any exception is only printed, and the service keeps running in whatever state
				// it reached.
				deacon = new Deacon(pushServerAddress, pushServerPort,this);
				// 每个用户订阅自己的频道
				deacon.joinChannel(pushServerSubscribitionChannel+uid,0);  
				deacon.catchUpTimeOut(60); 
				deacon.register(this);
				deacon.start(); 
				System.out.println(deacon); 
			}
			catch(Exception e) {
				e.printStackTrace();
			}		
		}

	}
 
	@Override
	public void onError(DeaconError arg0) {    
	}    

	@Override
	public void onPush(DeaconResponse response) {    
		stausBarNotificaion(response.getPayload(), response.getChannel());
	}
 
	@Override
	public void onReconnect() {
	}
 	//状态栏通知推送---消息内容
	private void stausBarNotificaion(String message,String Channel) {

        Log.i("messsssssssssssssssssage",message);

        String status,data=null;
        String counts = null;
        String question_id = null;
        try {
            // The expected payload has a top-level status and question_id plus a data object with
            // answer_count. For example, "data":{"answer_count":"3"} gives the text 您有3条新的回复. A
            // missing data becomes {} and a missing answer_count becomes "". A missing status or
            // question_id throws, which leaves question_id null.
            status = new JSONObject(message).getString("status");
            data = new JSONObject(message).optString("data", "{}");
            counts = new JSONObject(data).optString("answer_count");
            Log.e("aaaaaaaaaa",counts);
            question_id = new JSONObject(message).getString("question_id");
            Log.e("sdfsdfsdf",question_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
		String ns = Context.NOTIFICATION_SERVICE;

		NotificationManager notfManager = (NotificationManager) getSystemService(ns);

		CharSequence tickerText = "有朋友回答了您的问题~";
		long when = System.currentTimeMillis();

		int icon = R.drawable.ic_launcher;

		Notification notificaion = new Notification(icon, tickerText, when);

		Context context = getApplicationContext();

		CharSequence contentTitle = NOTE;

		CharSequence contentText = "您有"+counts+"条新的回复";
		// A null question_id goes straight to the question-list notification, which carries the
		// count as the NOTIFICATION extra.
		if(question_id == null){
			Log.e("asd", "shit");
			Intent notificaionIntent = new Intent(this, ShowQuestionsActivity.class);
			notificaionIntent.putExtra("NOTIFICATION",counts.toString());
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificaionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notificaion.setLatestEventInfo(context, contentTitle, contentText,
					contentIntent);
			notificaion.defaults|=Notification.DEFAULT_SOUND;
			notificaion.flags|=Notification.FLAG_AUTO_CANCEL;
			notfManager.notify(NOTIFICAION_ID, notificaion);
		}else{
			try {
				// The fetch runs synchronously, before any notification is posted. Reply status 0
				// means the question object is found at data.question.
				String response = ApiClient.fetch_single_question((AppContext)getApplication(),question_id);
				Log.e("ffffffff",response);
				JSONObject responseJSON;
				try {
					responseJSON = new JSONObject(response);
					if (responseJSON.getInt("status") == 0) {
						JSONObject data1 = responseJSON.getJSONObject("data");
						JSONObject questionJSON = data1.getJSONObject("question");
						question = new Question(questionJSON);

			        	Intent notificaionIntent = new Intent(this, QuestionDetailActivity.class);
						if (notificaionIntent.hasExtra("question"))  
						{  
							System.out.println("has Extra question,so remove");  
							notificaionIntent.removeExtra("question");	
						}

						notificaionIntent.putExtra("question",question);
						// FLAG_UPDATE_CURRENT with request code 0 makes a matching existing
						// PendingIntent take these new extras.
						PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificaionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						notificaion.setLatestEventInfo(context, contentTitle, contentText,
								contentIntent);
						notificaion.defaults|=Notification.DEFAULT_SOUND;
						notificaion.flags|=Notification.FLAG_AUTO_CANCEL;
						notfManager.notify(NOTIFICAION_ID, notificaion);
						// The return skips the list fallback below. Statuses 1 and 2 only log the
						// server message and then fall through to it.
						return;
					} else if (1 == responseJSON.getInt("status")) {
						String message1 = responseJSON.getString("message");
						Log.e("message",message1);

					} else if (2 == responseJSON.getInt("status")) {
						String message1 = responseJSON.getString("message");
						Log.e("message",message1);

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}    
			} catch (AppException e) {
				e.printStackTrace();
			}
			// 取不到问题详情时，退回到问题列表
			Intent notificaionIntent = new Intent(this, ShowQuestionsActivity.class);
			notificaionIntent.putExtra("NOTIFICATION",counts.toString());
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificaionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notificaion.setLatestEventInfo(context, contentTitle, contentText,
					contentIntent);
			notificaion.defaults|=Notification.DEFAULT_SOUND;
			notificaion.flags|=Notification.FLAG_AUTO_CANCEL;
			notfManager.notify(NOTIFICAION_ID, notificaion);
		}

	} 
	public String getProperty(String key)
	{
		// Reads a value from the app-wide config, using this service as the context. onCreate uses
		// it for user.uid.
		return AppConfig.getAppConfig(this).get(key);
	}
}
