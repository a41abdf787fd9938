/*
 * Builds the rows of a question feed that has voting and comment buttons. Each getView call fills
 * a reused row from the question at that position: the poster name or an anonymous label, a
 * friendly time, the content, counts on the three buttons, backgrounds marking the current vote,
 * and a large picture plus a thumbnail avatar. The three constructor callbacks are wrapped with
 * the row position in fresh click listeners on every bind. The yes and no buttons share one
 * callback, the comment button uses another, and the whole row a third.
 */
package com.welratro.client.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welratro.client.Config;
import com.welratro.client.R;
import com.welratro.client.model.Question;
import com.welratro.client.util.ImageLoaderCached;
import com.welratro.client.util.StringUtils;

import java.util.ArrayList;

public class QuestionAdapter extends ArrayAdapter<Question> {
		
	private Activity activity;
	private ArrayList<Question> questions;
    private int resourceId;
    public ImageLoaderCached imageLoader;
    /**
     * Given to both vote buttons, so one callback handles both yes and no clicks.
     */
    private IOnCustomClickListener yesOrNoCallback;
    private IOnCustomClickListener commentCallback;
    private IOnCustomClickListener itemCallback;

	public static class QuestionViewHolder {
		public TextView id;
		public TextView fullname;
		public TextView createdDate;
		public TextView content;
		public ImageView picUrl;
		public ImageView avatar;
		public Button btnYes;
		public Button btnNo;
		public Button btnComment;
	}

	public QuestionAdapter(Activity activity, int resourceId, ArrayList<Question> questions,
			IOnCustomClickListener yesOrNoCallback,
			IOnCustomClickListener commentCallback,
			IOnCustomClickListener itemCallback) {
		super(activity, resourceId, questions);
		this.questions = questions;
		this.resourceId = resourceId;
		this.yesOrNoCallback = yesOrNoCallback;
		this.commentCallback = commentCallback;
		this.itemCallback = itemCallback;
		this.activity = activity;
		this.imageLoader = new ImageLoaderCached(this.activity.getApplicationContext());
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		QuestionViewHolder holder;
		// Views are inflated and looked up only when no recycled row is supplied. A recycled row
		// brings its holder back through its tag.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(resourceId, null);
			holder = new QuestionViewHolder();
			
			holder.id = (TextView) v.findViewById(R.id.tvId);
			holder.fullname = (TextView) v.findViewById(R.id.tvFullname);
			holder.createdDate = (TextView) v.findViewById(R.id.tvCreatedDate);
			holder.content = (TextView) v.findViewById(R.id.tvContent);
			holder.picUrl = (ImageView) v.findViewById(R.id.ivPicUrl);
			holder.avatar = (ImageView) v.findViewById(R.id.ivAvatar);
			holder.btnNo = (Button) v.findViewById(R.id.btnNo);
			holder.btnYes = (Button) v.findViewById(R.id.btnYes);
			holder.btnComment = (Button) v.findViewById(R.id.btnComment);
			
			v.setTag(holder);
		} else {
			holder = (QuestionViewHolder) v.getTag();
		}
		Question question = questions.get(position);
		if (question != null) {
			// A user id above zero counts as a real poster; a zero or negative id gets the
			// anonymous label.
			if (question.getUser().getId() > 0) {
				holder.fullname.setText(question.getUser().getUsername().toString());
			} else {
				holder.fullname.setText("匿名用户");
			}
			
			holder.createdDate.setText(StringUtils.friendly_time(question.getCreatedDate()));
			holder.content.setText(question.getContent());

			
			// A null or non-positive count is shown as 0, so each button always carries a number.
			// For example, a yes count of 5 puts "(5)" on the yes label.
			if (question.getYesCnt() != null && question.getYesCnt() > 0) {
				holder.btnYes.setText("值 (" + question.getYesCnt() + ")");
			} else {
				holder.btnYes.setText("值 (0)");
			}
			
			if (question.getNoCnt() != null && question.getNoCnt() > 0) {
				holder.btnNo.setText("不值 (" + question.getNoCnt() + ")");
			} else {
				holder.btnNo.setText("不值 (0)");
			}
			
			if (question.getAnswerCnt() != null && question.getAnswerCnt() > 0) {
				holder.btnComment.setText("说两句 (" + question.getAnswerCnt() + ")");
			} else {
				holder.btnComment.setText("说两句 (0)");
			}
			
			// The vote type picks which button gets the voted background. "yes" or "no" highlights
			// that button, and any other value, null included, resets both to plain. Both
			// backgrounds are set every time because a recycled row may still show the previous
			// question's vote.
			if ("yes".equals(question.getVoteType())) {
				holder.btnYes.setBackgroundResource(R.drawable.bg_btn_buy_voted_125_47);
				holder.btnNo.setBackgroundResource(R.drawable.welratro_blue_btn_no);
			} else if ("no".equals(question.getVoteType())) {
				holder.btnYes.setBackgroundResource(R.drawable.welratro_blue_btn_yes);
				holder.btnNo.setBackgroundResource(R.drawable.bg_btn_nobuy_voted_125_47);
			} else {
				holder.btnYes.setBackgroundResource(R.drawable.welratro_blue_btn_yes);
				holder.btnNo.setBackgroundResource(R.drawable.welratro_blue_btn_no);				
			}

			// The listeners are recreated on every bind with the current position. A recycled row
			// would otherwise keep the listeners, and the position, of the question it showed
			// before.
			CustomOnClickListener noClickListener = new CustomOnClickListener(this.yesOrNoCallback,position);
			holder.btnNo.setOnClickListener(noClickListener);
			
			CustomOnClickListener yesClickListener = new CustomOnClickListener(this.yesOrNoCallback,position);
			holder.btnYes.setOnClickListener(yesClickListener);
			
			CustomOnClickListener commentClickListener = new CustomOnClickListener(this.commentCallback,position);
			holder.btnComment.setOnClickListener(commentClickListener);
			
			CustomOnClickListener itemClickListener = new CustomOnClickListener(this.itemCallback,position);
			v.setOnClickListener(itemClickListener);
			
			holder.picUrl.setTag(question.getPicUrl("middle"));
			imageLoader.DisplayImage(question.getPicUrl("middle"), holder.picUrl, Config.SIZE_LARGE);
            
			String avatarURL = "";
            // Anonymous posters leave the avatar URL empty, and that empty URL is still handed to
            // the loader.
            if (question.getUser().getId() > 0) {
            	avatarURL = question.getUser().getAvatar();
            	holder.avatar.setTag(avatarURL);
            }
			imageLoader.DisplayImage(avatarURL, holder.avatar, Config.SIZE_THUMB);
		}
		return v;
	}

}
