package com.raldanex.client.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image button without a picture of its own: it writes its content description (a word from
 * the strings) in white over its plain background, and stays an ImageView for the code that finds it.
 */
public class WordImageView extends ImageView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WordImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawText(getContentDescription().toString(), getWidth() / 2f,
				(getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
	}
}
