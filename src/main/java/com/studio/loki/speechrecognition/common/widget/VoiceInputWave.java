/*
 * Custom view that redraws a sine curve across its full width, shifting the curve's phase on each
 * frame so the wave appears to travel. start() and stop() only set the running flag and request a
 * redraw, and onDraw does the animation work.
 */
package com.studio.loki.speechrecognition.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a moving sine wave between start() and stop().
 */
public final class VoiceInputWave extends View
{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path  path  = new Path();
	private boolean running;
	private float   phase;

	public VoiceInputWave(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4f);
		paint.setColor(Color.parseColor("#1E88E5"));
	}

	public void start() {
		running = true;
		invalidate();
	}

	public void stop() {
		running = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float middle = getHeight() / 2f;
		path.reset();
		path.moveTo(0, middle);
		for (int x = 0; x <= getWidth(); x += 4) {
			// The amplitude is 0.8 of half the height, so a 100 px tall view swings 40 px each
			// way. One period spans about 251 px (2π·40), and the curve is sampled every 4 px.
			path.lineTo(x, middle + (float) (middle * 0.8 * Math.sin(x / 40.0 + phase)));
		}
		canvas.drawPath(path, paint);
		// Only while running does each draw advance the phase by 0.3 rad and schedule the next
		// frame. After stop() the last curve stays on screen, frozen.
		if (running) {
			phase += 0.3f;
			postInvalidateOnAnimation();
		}
	}
}
