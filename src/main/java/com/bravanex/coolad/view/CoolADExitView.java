/*
 * Builds a full-screen light-gray panel that shows one advertisement's icon, app name and
 * description, and starts DownloadService for that ad when the panel is tapped. The constructor
 * lays out empty views first. An AsyncTask then fetches the ad off the main thread and publishes
 * it twice: first the Advertisement itself, which fills the text and installs the click listener,
 * and then the scaled icon Bitmap. onProgressUpdate tells the two apart by type and runs on the UI
 * thread, so all view changes happen there. The text and image views are fields shared with the
 * inner IconAndDescView, which places them on screen.
 */
package com.bravanex.coolad.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravanex.coolad.bean.Advertisement;
import com.bravanex.coolad.service.DownloadService;
import com.bravanex.coolad.util.ADUtils;
import com.bravanex.coolad.util.Constants;
import com.bravanex.coolad.util.LogUtils;
import com.bravanex.coolad.util.UIUtils;

@SuppressLint("ViewConstructor")
public class CoolADExitView extends LinearLayout {

	private final Context context;

	private ImageView iconImage;

	private TextView appNameText;

	private TextView descText;

	private IconAndDescView iconAndDescView;

	private Advertisement ad;

	@SuppressWarnings("deprecation")
	public CoolADExitView(Context context) {
		super(context);
		this.context = context;
		initView();
		// The task's result is unused; only the progress updates drive the UI. If the fetch or the
		// image step throws, the stack trace is printed and the panel keeps whatever earlier
		// updates already set.
		new AsyncTask<Boolean, Object, Advertisement>() {

			@Override
			protected Advertisement doInBackground(Boolean... params) {
				try {
					ad = ADUtils
							.getAdvertisement(context);
					if (ad != null) {
						// Published before the icon file is prepared and decoded, so the name and
						// description can appear while that work is still running.
						publishProgress(ad);
						ad.setShowType("exit");
						LogUtils.showAd(ad.getPackageName(),
								"exit");
						ADUtils.setImgFile(ad);
						Bitmap bitmap = BitmapFactory.decodeFile(ad
								.getIconFile().getAbsolutePath());
						// Both target sides come from UIUtils.convertDiptoPix(context, 72),
						// matching the 72-unit bounds given to iconImage in initView.
						bitmap = UIUtils.zoomImage(bitmap,
								UIUtils.convertDiptoPix(context, 72),
								UIUtils.convertDiptoPix(context, 72));
						publishProgress(bitmap);
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				return ad;
			}

			protected void onProgressUpdate(Object... values) {
				if (values == null || values.length == 0)
					return;
				Object obj = values[0];
				if (obj == null)
					return;
				if (obj instanceof Advertisement) {
					initData((Advertisement) obj);
				} else if (obj instanceof Bitmap) {
					setImg((Bitmap) obj);
				}
			}
		}.execute(true);
	}

	/**
	 * 初始化界面
	 */
	private void initView() {

		// 整体布局
		setOrientation(VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);

		iconImage = new ImageView(context);
		iconImage.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
		iconImage.setMaxHeight(UIUtils.convertDiptoPix(context, 72));
		iconImage.setMaxWidth(UIUtils.convertDiptoPix(context, 72));
		iconImage.setMinimumHeight(UIUtils.convertDiptoPix(context, 72));
		iconImage.setMinimumWidth(UIUtils.convertDiptoPix(context, 72));

		appNameText = new TextView(context);
		appNameText.setTypeface(Typeface.DEFAULT_BOLD);
		appNameText.setTextSize(18);
		appNameText.setTextColor(Color.BLACK);
		descText = new TextView(context);
		descText.setTextSize(16);
		descText.setTextColor(Color.BLACK);
		// This placeholder prompt stays until initData replaces it with the ad's description.
		descText.setText("是否确认退出程序？");

		// This must come after iconImage, appNameText and descText are built, because
		// IconAndDescView's constructor adds those fields as its own children.
		iconAndDescView = new IconAndDescView(context);

		addView(iconAndDescView);
	}

	/**
	 * 初始化数据
	 */
	private void initData(final Advertisement ad) {
		appNameText.setText(ad.getAppName());
		descText.setText(ad.getDescription());

		iconAndDescView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent service = new Intent(context, DownloadService.class);
				// The ad's JSON text is appended to the action string, so DownloadService receives
				// the ad data through the action itself.
				service.setAction(Constants.ACTION_DOWNLOAD
						+ ad.getJson().toString());
				context.startService(service);
			}
		});
	}

	/**
	 * 设置显示图片
	 * 
	 * @param img
	 */
	private void setImg(Bitmap img) {
		iconImage.setImageBitmap(img);
	}

	/**
	 * Uses LinearLayout's default horizontal orientation: the fixed-size icon sits on the left,
	 * and a vertical column holds the name above the description.
	 */
	private class IconAndDescView extends LinearLayout {

		public IconAndDescView(Context context) {
			super(context);
			setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));
			LinearLayout desc = new LinearLayout(context);
			desc.setOrientation(LinearLayout.VERTICAL);
			desc.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
			desc.addView(appNameText);
			desc.addView(descText);

			addView(iconImage, UIUtils.convertDiptoPix(context, 72),
					UIUtils.convertDiptoPix(context, 72));
			addView(desc);
		}

	}
}
