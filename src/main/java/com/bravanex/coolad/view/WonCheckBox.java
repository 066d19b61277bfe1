/*
 * A check box on a transparent background whose check image is the default check box drawable from
 * UIUtils, wrapped in a ScalingDrawable so that setHeight can resize it.
 */
package com.bravanex.coolad.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.CheckBox;

import com.bravanex.coolad.util.UIUtils;

@SuppressWarnings("deprecation")
public class WonCheckBox extends CheckBox {

	private ScalingDrawable checkImg;

	private float height;
	private int origHeight;
	private int origPadLeft;

	WonCheckBox(Context context) {
		// Built on the application context, while the context that was passed in is still used to
		// fetch the default drawable.
		super(context.getApplicationContext());
		setBackgroundColor(Color.TRANSPARENT);
		Drawable origImg = UIUtils.getDefaultCheckBoxDrawable(context);
		height = origImg.getIntrinsicHeight();
		origHeight = (int) height;
		origPadLeft = getPaddingLeft();
		checkImg = new ScalingDrawable(origImg, 1);
		setButtonDrawable(checkImg);
	}

	@Override
	public void setHeight(int pixels) {
		height = pixels;
		// The scale is relative to the image's intrinsic height. With a 32-pixel image,
		// setHeight(24) gives 0.75, so the image shrinks by a quarter and the original left
		// padding is multiplied by the same factor.
		float scale = (float) pixels / origHeight;
		checkImg.setScale(scale);
		setPadding((int) (origPadLeft * scale), 0, 0, 0);
		super.setHeight(pixels);
	}
}
