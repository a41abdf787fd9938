/* Stand-in for AChartEngine (not served by any registry): a view drawing a pie chart, one slice
 * per category in proportion to its value, labelled with the category and value. */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * Unlike AChartEngine's pie chart, which draws its labels outside the pie joined by short lines,
 * this one writes each label in white inside its slice, at six tenths of the radius on the slice's
 * middle angle.
 */
public class GraphicalView extends View {
	private final CategorySeries mDataset;
	private final DefaultRenderer mRenderer;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	GraphicalView(Context context, CategorySeries dataset, DefaultRenderer renderer) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = mDataset.getItemCount();
		double total = 0;
		for (int i = 0; i < count; i++) {
			if (mDataset.getValue(i) > 0)
				total += mDataset.getValue(i);
		}
		if (total <= 0)
			return;
		// margins are top, left, bottom, right
		int[] margins = mRenderer.getMargins();
		float left = margins[1];
		float top = margins[0];
		float width = getWidth() - margins[1] - margins[3];
		float height = getHeight() - margins[0] - margins[2];
		float radius = Math.min(width, height) / 2;
		if (radius <= 0)
			return;
		float cx = left + width / 2;
		float cy = top + height / 2;
		RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

		mPaint.setTextSize(mRenderer.getLabelsTextSize());
		mPaint.setTextAlign(Paint.Align.CENTER);
		float start = -90;
		for (int i = 0; i < count; i++) {
			double value = mDataset.getValue(i);
			if (value <= 0)
				continue;
			float sweep = (float) (value * 360 / total);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(i < mRenderer.getSeriesRendererCount()
					? mRenderer.getSeriesRendererAt(i).getColor() : Color.GRAY);
			canvas.drawArc(oval, start, sweep, true, mPaint);

			// the label sits inside the slice, on its middle angle
			double middle = Math.toRadians(start + sweep / 2);
			float x = cx + (float) (Math.cos(middle) * radius * 0.6);
			float y = cy + (float) (Math.sin(middle) * radius * 0.6);
			mPaint.setColor(Color.WHITE);
			canvas.drawText(mDataset.getCategory(i) + " " + format(value), x, y, mPaint);
			start += sweep;
		}
	}

	private static String format(double value) {
		if (value == Math.rint(value))
			return String.valueOf((long) value);
		return String.valueOf(value);
	}
}
