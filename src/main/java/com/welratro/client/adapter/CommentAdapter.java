/*
 * Fills list rows for Comment objects, read by position from the list shared with ArrayAdapter.
 * Each row shows a friendly commented time, a label joining the source name and username, the
 * content parsed as HTML, and the general rating on a star bar. The row layout is inflated only
 * when no recycled view is supplied, and its child views are cached in a ViewHolder stored as the
 * view's tag.
 */
package com.welratro.client.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welratro.client.R;
import com.welratro.client.model.Comment;
import com.welratro.client.util.ImageLoaderCached;
import com.welratro.client.util.StringUtils;

import java.util.ArrayList;

public class CommentAdapter extends ArrayAdapter<Comment> {
		
	private Activity activity;
	private ArrayList<Comment> comments;
    private int resourceId;
    public ImageLoaderCached imageLoader;

	public static class ViewHolder {
		private TextView tvCommentedTime, tvWebsiteUsername, tvPrice, tvContent;
		private RatingBar rbGeneralRatingBar;
	}

	public CommentAdapter(Activity activity, int resourceId, ArrayList<Comment> comments) {
		super(activity, resourceId, comments);
		this.comments = comments;
		this.resourceId = resourceId;
		this.activity = activity;
		this.imageLoader = new ImageLoaderCached(this.activity.getApplicationContext());
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		// Lookups happen only on inflation; a recycled row returns its cached holder through
		// getTag.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(resourceId, null);
			holder = new ViewHolder();
			holder.tvCommentedTime = (TextView) v.findViewById(R.id.tvCommentedTime);
			holder.tvWebsiteUsername = (TextView) v.findViewById(R.id.tvWebsiteUsername);
			holder.tvContent = (TextView) v.findViewById(R.id.tvContent);
			holder.rbGeneralRatingBar = (RatingBar) v.findViewById(R.id.rbGeneralRatingBar);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		Comment comment = comments.get(position);
		if (comment != null) {

			holder.tvCommentedTime.setText(StringUtils.friendly_time(comment.getCommentedTime()))
			;
			holder.tvWebsiteUsername.setText(comment.getSourceName() + " 网友: " + comment.getUsername());
			
			String content = comment.getContent();
			// The content is treated as HTML, so any markup in it is rendered as styled text
			// rather than shown literally.
			holder.tvContent.setText(Html.fromHtml(content));

			// If the rating has a fractional part, intValue() drops it before display, so 3.7
			// would show as 3 stars.
			holder.rbGeneralRatingBar.setRating(comment.getGeneralRating().intValue());
		}

		return v;
	}

}
