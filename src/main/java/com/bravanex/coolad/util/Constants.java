/*
 * Fixed strings and storage paths shared by the download service, icon cache and guide, plus
 * accessors for the download notification's resource ids.
 */
package com.bravanex.coolad.util;

import android.os.Environment;

import com.bravanex.coolad.R;

/**
 * Both storage paths are built once, when the class loads, and end in a slash so file names are
 * appended directly, e.g. APK_PATH + sha1(url) + ".apk".
 */
public final class Constants {

    /**
     * DownloadService的action前缀：后接广告json开始下载
     */
    public static final String ACTION_DOWNLOAD = "com.bravanex.coolad.action.DOWNLOAD:";
    /**
     * DownloadService的action前缀：后接广告id暂停或继续下载
     */
    public static final String ACTION_DOWNLOAD_PAUSE = "com.bravanex.coolad.action.PAUSE:";
    /**
     * APK的保存目录
     */
    public static final String APK_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/coolad/apk/";
    /**
     * 广告图片的保存目录
     */
    public static final String IMG_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/coolad/img/";
    /**
     * 引导页背景图片（assets中）
     */
    public static final String BACKGROUND_IMG_PATH = "coolad/guide_bg.png";

    private Constants() {
    }

    /**
     * The layout used as the download notification's content view; the tests compare the
     * notification's contentView layout id with it.
     */
    public static int push_notify_download_progress_view() {
        return R.layout.push_notify_download_progress_view;
    }

    /**
     * These accessors return ids from R exactly as declared, for views inside that layout.
     */
    public static int push_notify_download_progress_image() {
        return R.id.push_notify_download_progress_image;
    }

    public static int push_notify_download_progress_text() {
        return R.id.push_notify_download_progress_text;
    }

    public static int push_notify_download_progress_progress() {
        return R.id.push_notify_download_progress_progress;
    }
}
