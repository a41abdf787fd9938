/*
 * Renders Commodity rows showing the name, an average general rating, an average price and a
 * mid-size picture. Both averages come from a Dimension that carries a summed value and a count.
 * Each is divided only when the count is positive; otherwise the row shows a zero rating or a
 * no-price text. Rows are inflated once, and their child views are cached in a ViewHolder tag for
 * reuse.
 */
package com.welratro.client.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welratro.client.Config;
import com.welratro.client.R;
import com.welratro.client.model.Commodity;
import com.welratro.client.model.Dimension;
import com.welratro.client.util.ImageLoaderCached;

import java.util.ArrayList;

public class CommodityAdapter extends ArrayAdapter<Commodity> {
		
	private Activity activity;
	private ArrayList<Commodity> commodities;
    private int resourceId;
    public ImageLoaderCached imageLoader;

	public static class ViewHolder {
		public TextView fullname;
		public RatingBar generalRating;
		public ImageView image;
		public TextView price;
	}

	public CommodityAdapter(Activity activity, int resourceId, ArrayList<Commodity> commodities) {
		super(activity, resourceId, commodities);
		this.commodities = commodities;
		this.resourceId = resourceId;
		this.activity = activity;
		this.imageLoader = new ImageLoaderCached(this.activity.getApplicationContext());
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(resourceId, null);
			holder = new ViewHolder();
			holder.fullname = (TextView) v.findViewById(R.id.tvFullname);
			holder.generalRating = (RatingBar) v.findViewById(R.id.rbGeneralRatingBar);
			holder.image = (ImageView) v.findViewById(R.id.ivPicUrl);
			holder.price = (TextView) v.findViewById(R.id.tvPriceAvg);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		Commodity commodity = commodities.get(position);
		if (commodity != null) {
			holder.fullname.setText(commodity.getFullname());
			Dimension dimGeneralRating = commodity.getGeneralRating();
			// The average is the summed value divided by the count; for example, a value of 9 with
			// a count of 2 gives 4.5 stars. A count of zero skips the division and shows zero
			// stars.
			if (dimGeneralRating.getDimensionCnt().intValue() > 0) {
				holder.generalRating.setRating(dimGeneralRating.getDimensionValue() / dimGeneralRating.getDimensionCnt().intValue());
			} else {
				holder.generalRating.setRating((float) 0);
			}
			
			Dimension dimPrice = commodity.getPrice();
			if (dimPrice.getDimensionCnt().intValue() > 0) {
				// The price uses the same averaging. For example, a value of 300 over a count of 4
				// gives 75.0, which Float.toString prints with its trailing ".0".
				Float commodityPrice = dimPrice.getDimensionValue() / dimPrice.getDimensionCnt().intValue();
				holder.price.setText("人均购买价格: ￥" + commodityPrice.toString());
			} else {
				holder.price.setText("人均购买价格:  暂无报价");
			}
			
			holder.image.setTag(commodity.getPicUrl());
			imageLoader.DisplayImage(commodity.getPicUrl(), holder.image, Config.SIZE_MIDDLE);
		}
		return v;
	}

}
