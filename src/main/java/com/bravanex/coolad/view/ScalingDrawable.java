/*
 * Wraps one drawable as the only layer of a LayerDrawable and reports that drawable's intrinsic
 * width and height multiplied by separate scale factors; WonCheckBox uses it to resize its check
 * image.
 */
package com.bravanex.coolad.view;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class ScalingDrawable extends LayerDrawable {

	float scaleX, scaleY;

	ScalingDrawable(Drawable d, float sx, float sy) {
		super(new Drawable[] { d });
		setScale(sx, sy);
	}

	ScalingDrawable(Drawable d, float scale) {
		this(d, scale, scale);
	}

	void setScale(float sx, float sy) {
		scaleX = sx;
		scaleY = sy;
	}

	void setScale(float scale) {
		setScale(scale, scale);
	}

	public int getIntrinsicWidth() {
		// The cast truncates toward zero: a 32-pixel width with scaleX 0.5 reports 16, and with
		// 0.7 reports 22.
		return (int) (super.getIntrinsicWidth() * scaleX);
	}

	public int getIntrinsicHeight() {
		return (int) (super.getIntrinsicHeight() * scaleY);
	}

}
