/*
 * Downloads an advertised APK on the calling thread while showing a progress notification, then
 * attaches the saved file to the advertisement. A URL keeps its notification id for the life of
 * the process, so a repeat download of the same URL reuses one notification. Each running
 * downloader is registered under its ad id so other code can find it while this thread waits. The
 * method polls until the downloader reports it has finished, so the caller is held for the whole
 * download.
 */
package com.bravanex.coolad.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.bravanex.coolad.bean.Advertisement;
import com.bravanex.coolad.service.DownloadService;
import com.bravanex.coolad.util.download.DownloadCallback;
import com.bravanex.coolad.util.download.Downloader;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class NotifyUtils {
    /**
     * Last id handed out; the pre-increment in getNotifyId makes the first assigned id 100000.
     */
    private static volatile int notifyIdCounter = 99999;
    /**
     * Maps download URL to notification id; nothing removes entries, so an id stays bound to its
     * URL.
     */
    private static volatile Map<String, Integer> notifyIdMap = new HashMap<String, Integer>();
    /**
     * Maps ad id to the downloader in progress; filled after start and cleared in the finally of
     * downloadApkWithNotify.
     */
    private static volatile Map<String, Downloader> downloadMap = new HashMap<String, Downloader>();

    private NotifyUtils() {
    }

    /**
     * Returns the cached id for the URL, else increments the counter and caches it; synchronized
     * so two callers never get the same new id. Example: URL A gets 100000, URL B gets 100001, and
     * A again gets 100000.
     */
    public static synchronized int getNotifyId(String url) {
        if (notifyIdMap.containsKey(url)) {
            return notifyIdMap.get(url);
        }
        notifyIdMap.put(url, ++notifyIdCounter);
        return notifyIdCounter;
    }

    private static synchronized void putDownloader(String adId, Downloader downloader) {
        downloadMap.put(adId, downloader);
    }

    public static synchronized Downloader getDownloader(String adId) {
        return downloadMap.get(adId);
    }

    // 线程安全的
    public static synchronized void removeDownloader(String adId) {
        downloadMap.remove(adId);
    }

    /**
     * Returns true only when the APK is at savePath and has been set on the advertisement; every
     * failure path returns false.
     */
    public static boolean downloadApkWithNotify(Context context, Advertisement advertisement) {
        // Hashing the URL maps the same URL to the same path every time, which lets the
        // isDownloaded check skip a repeat download.
        String apkName = Sha1Utils.sha1(advertisement.getDownloadURL()) + ".apk";
        String savePath = Constants.APK_PATH + apkName;

        try {
            // Already downloaded: only the icon and APK file are attached and no notification is
            // shown; an IOException from the check counts as failure.
            if (Downloader.isDownloaded(advertisement.getDownloadURL(), savePath)) {
                try {
                    ADUtils.setImgFile(advertisement);
                    File file = FileUtils.getFile(savePath);
                    advertisement.setApkFile(file);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        final int notifyId = getNotifyId(advertisement.getDownloadURL());
        Bitmap bitmap = null;
        try {
            // Icon failures are ignored, leaving bitmap null so the notification shows without an
            // image.
            ADUtils.setImgFile(advertisement);
            bitmap = BitmapFactory.decodeFile(advertisement.getIconFile().getAbsolutePath());
        } catch (Exception exception) {
        }

        final RemoteViews pushNotifyView = new RemoteViews(context.getPackageName(), Constants.push_notify_download_progress_view());
        pushNotifyView.setImageViewBitmap(Constants.push_notify_download_progress_image(), bitmap);
        pushNotifyView.setTextViewText(
                Constants.push_notify_download_progress_text(),
                advertisement.getAppName() + "\r\n下载进度：1%");
        // Max 100 matches the percentage written into the text; the bar starts at 1 before any
        // progress arrives.
        pushNotifyView.setProgressBar(Constants.push_notify_download_progress_progress(), 100, 1, false);

        Notification notification = new Notification(
                android.R.drawable.stat_sys_download,
                advertisement.getAppName() + "开始下载",
                System.currentTimeMillis());

        final Intent intent = new Intent(context, DownloadService.class);
        // The action carries the ad id so DownloadService can tell which download a tap on the
        // notification refers to.
        intent.setAction(Constants.ACTION_DOWNLOAD_PAUSE + advertisement.getId());
        PendingIntent pi = PendingIntent.getService(context, 0, intent, 0);

        notification.contentView = pushNotifyView;
        notification.contentIntent = pi;
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        // NO_CLEAR keeps it on screen until cancelled below; ONLY_ALERT_ONCE stops each progress
        // re-post from repeating sound and lights.
        notification.flags = Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        notification.when = System.currentTimeMillis();

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifyId, notification);

        try {
            // An existing downloader for this ad id is reused instead of starting a second
            // download.
            Downloader downloader = getDownloader(advertisement.getId());
            if (downloader == null) {
                downloader = Downloader.downloadBySingleThread(advertisement.getDownloadURL(), savePath, new DownloadCallback() {
                    @Override
                    public void onDownload(long fileSize, long downloadSize, int downloadSpeed) {
                        // Skips unknown size, zero bytes and completion. Example: 2,500,000 of
                        // 10,000,000 bytes gives 100 * 2,500,000 / 10,000,000 = 25; multiplying
                        // first in long arithmetic keeps the integer division from truncating to
                        // 0.
                        if (fileSize > 0 && downloadSize > 0 && downloadSize < fileSize) {
                            final int progress = (int) (100 * downloadSize / fileSize);
                            pushNotifyView.setTextViewText(
                                    Constants.push_notify_download_progress_text(),
                                    advertisement.getAppName()
                                            + "\r\n下载进度：" + progress
                                            + "% 速度：" + downloadSpeed + "KB/s");

                            pushNotifyView.setProgressBar(Constants.push_notify_download_progress_progress(), 100, progress, false);
                            // Re-posting under the same id with the changed RemoteViews refreshes
                            // the shown notification.
                            notificationManager.notify(notifyId, notification);
                        }
                    }
                });
            }
            if (!downloader.isRunning()) {
                downloader.start();
            }
            LogUtils.downloadStart(advertisement.getPackageName(), advertisement.getShowType());

            putDownloader(advertisement.getId(), downloader);
            // Polls every 10 ms; an interrupted sleep stops the downloader and reports failure.
            while (!downloader.isFinish()) {
                try {
                    TimeUnit.MILLISECONDS.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                    downloader.stop();
                    return false;
                }
            }
            notificationManager.cancel(notifyId);
            if (downloader.isFinish()) {
                File file = FileUtils.getFile(savePath);
                advertisement.setApkFile(file);
                LogUtils.downloadFinish(advertisement.getPackageName(), advertisement.getShowType());
                return true;
            }
        } catch (Exception exception) {
            return false;
        } finally {
            // Runs on every exit from the try, so the notification is always removed and the
            // registry entry cleared.
            notificationManager.cancel(notifyId);
            removeDownloader(advertisement.getId());
        }
        return false;
    }
}
