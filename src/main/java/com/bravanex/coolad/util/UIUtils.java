/*
 * Size and bitmap helpers for the ad views: dip to pixel conversion, plain and center-crop
 * scaling, and the platform's checkbox drawable.
 */
package com.bravanex.coolad.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;

public final class UIUtils {

    private UIUtils() {
    }

    public static int convertDiptoPix(Context context, int dip) {
        // Adding 0.5 rounds to the nearest pixel for positive values, e.g. 3 dip at density 1.5
        // gives 4.5 + 0.5 = 5.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 缩放图片到指定宽高
     */
    public static Bitmap zoomImage(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * 等比缩放图片以填满指定宽高，居中裁去多出的部分
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        // The larger ratio makes the image cover both sides. Example: a 200x100 source into
        // 100x100 gives scale max(0.5, 1.0) = 1.0, left = (100 - 200) / 2 = -50 and top = 0, so
        // the rect (-50, 0, 150, 100) is drawn and the overflow is clipped. Note that height comes
        // before width in the parameters.
        float scale = Math.max((float) newWidth / source.getWidth(), (float) newHeight / source.getHeight());
        int left = (int) ((newWidth - scale * source.getWidth()) / 2);
        int top = (int) ((newHeight - scale * source.getHeight()) / 2);
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        new Canvas(dest).drawBitmap(source, null,
                new Rect(left, top, newWidth - left, newHeight - top), null);
        return dest;
    }

    /**
     * 系统复选框的按钮图片（含选中状态）
     */
    public static Drawable getDefaultCheckBoxDrawable(Context context) {
        // The attribute is resolved against Theme_Light whatever the context's own theme is; the
        // array is recycled once the drawable is read.
        TypedArray array = new ContextThemeWrapper(context, android.R.style.Theme_Light).getTheme().obtainStyledAttributes(new int[]{android.R.attr.listChoiceIndicatorMultiple});
        Drawable drawable = array.getDrawable(0);
        array.recycle();
        return drawable;
    }
}
