/*
 * Binds Answer objects to rows of a list, one row per position. The constructor keeps the same
 * list it hands to ArrayAdapter, so getView reads each answer by position and fills a row with a
 * display name chosen by source type, a friendly creation time, the content text and a thumbnail
 * avatar. The avatar is fetched through an ImageLoaderCached built from the application context.
 * Row views are inflated once, with their child views cached in a ViewHolder stored as the view's
 * tag, so later calls only rebind data.
 */
package com.welratro.client.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welratro.client.Config;
import com.welratro.client.R;
import com.welratro.client.model.Answer;
import com.welratro.client.util.ImageLoaderCached;
import com.welratro.client.util.StringUtils;

import java.util.ArrayList;

public class AnswerAdapter extends ArrayAdapter<Answer> {
		
	private Activity activity;
	private ArrayList<Answer> answers;
    private int resourceId;
    public ImageLoaderCached imageLoader;

	public static class ViewHolder {
		public TextView tvWebsiteUsername;
		public TextView tvAnsweredTime;
		public TextView tvAnswerContent;
		public ImageView ivAvatar;
	}

	public AnswerAdapter(Activity activity, int resourceId, ArrayList<Answer> answers) {
		super(activity, resourceId, answers);
		this.answers = answers;
		this.resourceId = resourceId;
		this.activity = activity;
		this.imageLoader = new ImageLoaderCached(this.activity.getApplicationContext());
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		// A null convertView means no row is available for reuse, so the layout is inflated and
		// its child views are looked up once. Otherwise the holder saved in the recycled row's tag
		// is reused and no lookups are repeated.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(resourceId, null);
			holder = new ViewHolder();
			holder.tvWebsiteUsername = (TextView) v.findViewById(R.id.tvWebsiteUsername);
			holder.tvAnsweredTime = (TextView) v.findViewById(R.id.tvAnsweredTime);
			holder.tvAnswerContent = (TextView) v.findViewById(R.id.tvAnswerContent);
			holder.ivAvatar = (ImageView) v.findViewById(R.id.ivAvatar);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		Answer answer = answers.get(position);
		if (answer != null) {
			String username = "";
			// Only "welratro" and "sina" sources take a username from the user; any other source
			// type falls through to the anonymous label.
			if ("welratro".equals(answer.getSourceType())) {
				if (answer.getUser() != null) {
					username = answer.getUser().getUsername();
				}
			} else if ("sina".equals(answer.getSourceType())) {
				if (answer.getUser() != null) {
					username = answer.getUser().getUsername();
				}
			}
			String createdTime = answer.getCreatedDate();

			// An empty name shows the anonymous label. This covers an unrecognised source type, an
			// answer with no user, and a user whose username is empty.
			if ("".equals(username)) {
				username = "匿名网友";
			}
			holder.tvWebsiteUsername.setText(username);
			holder.tvAnsweredTime.setText(StringUtils.friendly_time(createdTime));
			holder.tvAnswerContent.setText(answer.getContent());

			// With no user or an empty avatar, the URL stays empty and is still passed to the
			// loader, so every bound row goes through DisplayImage.
			String avatarURL = "";
			if (answer.getUser() != null && !"".equals(answer.getUser().getAvatar())) {
            	avatarURL = answer.getUser().getAvatar();
            	holder.ivAvatar.setTag(avatarURL);
            }
			imageLoader.DisplayImage(avatarURL, holder.ivAvatar, Config.SIZE_THUMB);
		}
		return v;
	}

}
