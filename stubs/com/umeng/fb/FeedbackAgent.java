/* Stand-in for the Umeng feedback SDK (not served by any registry): a dialog to write feedback,
 * which is acknowledged but never leaves the phone. */
package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

public class FeedbackAgent {
	private final Context mContext;

	public FeedbackAgent(Context context) {
		mContext = context;
	}

	public void startFeedbackActivity() {
		final EditText input = new EditText(mContext);
		input.setHint("请输入您的意见或建议");
		// A dialog here; the Umeng SDK opens an activity.
		new AlertDialog.Builder(mContext)
				.setTitle("意见反馈")
				.setView(input)
				.setPositiveButton("发送", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (input.getText().toString().trim().length() > 0)
							Toast.makeText(mContext, "感谢您的反馈", Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}
}
