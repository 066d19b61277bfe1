/*
 * Builds a full-screen guide page with a background image from the app's assets, an ad card, and a
 * bottom button that ends the page through an OnFinishListener. As in the exit view, an AsyncTask
 * fetches one advertisement off the main thread and publishes it twice. The Advertisement comes
 * first; it fills the card text, reveals the card and rewires the button. The scaled icon Bitmap
 * comes second. The card holds the icon, name, description and a preset checked box. While the box
 * stays checked, finishing through the button after the ad has loaded also starts DownloadService
 * for that ad; before the ad arrives the button only calls the listener.
 */
package com.bravanex.coolad.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravanex.coolad.bean.Advertisement;
import com.bravanex.coolad.listener.OnFinishListener;
import com.bravanex.coolad.service.DownloadService;
import com.bravanex.coolad.util.ADUtils;
import com.bravanex.coolad.util.Constants;
import com.bravanex.coolad.util.LogUtils;
import com.bravanex.coolad.util.UIUtils;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("deprecation")
@SuppressLint({ "ViewConstructor", "ResourceAsColor" })
public class CoolADGuideView extends LinearLayout {

	private final Context context;

	private ImageView iconImage;

	private TextView appNameText;

	private TextView descText;

	// Set to checked and non-clickable in initView. Each download path starts the service only
	// while it is checked.
	private WonCheckBox agreeCheckBox;

	private Button submitButton;

	private IconAndDescAndCheckView iconAndDescAndCheckView;

	// Written by the background task in the constructor and read by the submitLayout click
	// handler, which does nothing while it is still null.
	private Advertisement ad = null;

	// Optional; every finish path checks it for null before calling it.
	private OnFinishListener onFinishListener = null;

	public CoolADGuideView(Context context) {
		super(context);
		this.context = context;
		initView();
		new AsyncTask<Boolean, Object, Advertisement>() {

			@Override
			protected Advertisement doInBackground(Boolean... params) {
				try {
					ad = ADUtils
							.getAdvertisement(context);
					if (ad != null) {
						// Unlike the exit view, the show type is set and logged before the ad is
						// published to the UI.
						ad.setShowType(ADUtils
								.getShowGuardADType());
						LogUtils.showAd(ad.getPackageName(),
								ad.getShowType());
						publishProgress(ad);
						ADUtils.setImgFile(ad);
						Bitmap bitmap = BitmapFactory.decodeFile(ad
								.getIconFile().getAbsolutePath());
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

			// Runs on the UI thread and dispatches by type: the Advertisement fills and reveals
			// the card, and the Bitmap becomes the icon. A null or empty update is ignored.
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
		setPadding(UIUtils.convertDiptoPix(context, 20), 0,
				UIUtils.convertDiptoPix(context, 20), 0);
		// If the asset cannot be opened or read, the trace is printed and the page gets no
		// background image, but the rest of the layout is still built.
		try {
			// 通过管理器打开文件并读取
			InputStream in = context.getAssets().open(Constants.BACKGROUND_IMG_PATH);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// Passed through UIUtils.scaleCenterCrop with the sizes from ADUtils.getPhoneHeight
			// and getPhoneWidth before it becomes the background.
			bitmap = UIUtils.scaleCenterCrop(bitmap, ADUtils.getPhoneHeight(),
					ADUtils.getPhoneWidth());
			BitmapDrawable bd = new BitmapDrawable(bitmap);
			bd.setAntiAlias(true);
			setBackgroundDrawable(bd);
		} catch (IOException e) {
			e.printStackTrace();
		}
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

		agreeCheckBox = new WonCheckBox(context);
		// WonCheckBox.setHeight also scales its check image and its left padding to this 12-unit
		// height.
		agreeCheckBox.setHeight(UIUtils.convertDiptoPix(context, 12));
		agreeCheckBox.setChecked(true);
		agreeCheckBox.setText("  下载并安装该应用              ");
		agreeCheckBox.setTextSize(8);
		agreeCheckBox.setTextColor(Color.rgb(100, 100, 100));
		// With clicks turned off, a tap cannot toggle the box, so it stays at its preset checked
		// state.
		agreeCheckBox.setClickable(false);

		submitButton = new Button(context);
		submitButton.setText("进入程序，开启神奇之旅");
		submitButton.setTextSize(16);
		submitButton.setTextColor(Color.BLACK);
		submitButton.setBackgroundColor(Color.argb(120, 150, 150, 180));
		submitButton.setGravity(Gravity.CENTER);
		// This first handler is used until an ad arrives. It only finishes the page and starts no
		// download; initData replaces it.
		submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getOnFinishListener() != null)
					onFinishListener.onFinish();
			}
		});

		iconAndDescAndCheckView = new IconAndDescAndCheckView(context);
		// INVISIBLE rather than GONE keeps the card's space in the layout, so the button row does
		// not move when initData shows the card.
		iconAndDescAndCheckView.setVisibility(View.INVISIBLE);

		LinearLayout submitLayout = new LinearLayout(context);
		submitLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		submitLayout.setPadding(0, 0, 0, UIUtils.convertDiptoPix(context, 20));
		submitLayout.setGravity(Gravity.BOTTOM);
		submitLayout.addView(submitButton, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Taps on the row outside the button start the download and finish the page only when the
		// box is checked and an ad has loaded; otherwise they do nothing.
		submitLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (agreeCheckBox != null && agreeCheckBox.isChecked()) {
					if (ad != null) {
						Intent service = new Intent(context,
								DownloadService.class);
						service.setAction(Constants.ACTION_DOWNLOAD
								+ ad.getJson().toString());
						context.startService(service);
						if (getOnFinishListener() != null)
							onFinishListener.onFinish();
					}
				}
			}
		});
		addView(iconAndDescAndCheckView);
		addView(submitLayout);
	}

	/**
	 * 初始化数据
	 */
	private void initData(final Advertisement ad) {
		appNameText.setText(ad.getAppName());
		descText.setText(ad.getDescription());
		iconAndDescAndCheckView.setVisibility(View.VISIBLE);
		// Replaces the first handler. The page now always finishes, and when the box is checked it
		// first starts DownloadService with the ad's JSON appended to the action.
		submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (agreeCheckBox != null && agreeCheckBox.isChecked()) {
					Intent service = new Intent(context, DownloadService.class);
					service.setAction(Constants.ACTION_DOWNLOAD
							+ ad.getJson().toString());
					context.startService(service);
				}
				if (getOnFinishListener() != null)
					onFinishListener.onFinish();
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

	public OnFinishListener getOnFinishListener() {
		return onFinishListener;
	}

	public void setOnFinishListener(OnFinishListener onFinishListener) {
		this.onFinishListener = onFinishListener;
	}

	// A vertical stack under an 80-unit top padding: the icon card, then a one-pixel blue Line,
	// then the checkbox row on a faint white background.
	private class IconAndDescAndCheckView extends LinearLayout {

		public IconAndDescAndCheckView(Context context) {
			super(context);
			setOrientation(VERTICAL);
			setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
			setPadding(0, UIUtils.convertDiptoPix(context, 80), 0,
					UIUtils.convertDiptoPix(context, 5));
			// Only this one IconAndDescView is created per page. A second one would try to give
			// iconImage, appNameText and descText another parent, and addView rejects that.
			IconAndDescView iconAndDescView = new IconAndDescView(context);
			LinearLayout agreeCheckLayout = new LinearLayout(context);
			agreeCheckLayout.setBackgroundColor(Color.argb(30, 255, 255, 255));
			agreeCheckLayout.setPadding(UIUtils.convertDiptoPix(context, 5), 0,
					0, 0);
			agreeCheckLayout.addView(agreeCheckBox);
			addView(iconAndDescView);
			addView(new Line(context, Color.rgb(0, 0, 200), 1));
			addView(agreeCheckLayout);
		}
	}

	private class IconAndDescView extends LinearLayout {

		public IconAndDescView(Context context) {
			super(context);
			setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
			// 设置背景色
			setBackgroundColor(Color.argb(30, 255, 255, 255));

			LinearLayout desc = new LinearLayout(context);
			desc.setOrientation(LinearLayout.VERTICAL);
			desc.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
			desc.addView(appNameText);
			desc.addView(descText);
			// The icon gets a fixed 72-unit square beside the text column.
			addView(iconImage, UIUtils.convertDiptoPix(context, 72),
					UIUtils.convertDiptoPix(context, 72));
			addView(desc);
		}
	}

	/**
	 * 分割线条
	 */
	private class Line extends LinearLayout {

		/**
		 * The colored strip is a plain child View spanning the full width at the given height in
		 * pixels.
		 */
		public Line(Context context, int color, int height) {
			super(context);
			this.setOrientation(HORIZONTAL);
			View line = new View(context);
			line.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					height));
			line.setBackgroundColor(color);
			this.addView(line);
		}
	}
}
