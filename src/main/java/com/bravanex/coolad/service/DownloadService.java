/*
 * Runs ad APK downloads and pause or resume toggles off the main thread, driven by the start
 * intent's action string. An action starting with the download prefix carries an Advertisement's
 * JSON after the prefix, which is parsed and handed to ADUtils.downloadApk on a pool thread. An
 * action starting with the pause prefix carries an ad id, whose Downloader is looked up through
 * NotifyUtils. Without a "pause" extra, a confirmation activity is opened and given the original
 * action. With a non-blank "pause" extra, the downloader is stopped or started.
 */
package com.bravanex.coolad.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bravanex.coolad.activity.DownloadPauseActivity;
import com.bravanex.coolad.bean.Advertisement;
import com.bravanex.coolad.util.ADUtils;
import com.bravanex.coolad.util.Constants;
import com.bravanex.coolad.util.NotifyUtils;
import com.bravanex.coolad.util.StringUtils;
import com.bravanex.coolad.util.download.Downloader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 下载service
 * 使用intent的action传递参数：
 * Constants.ACTION_DOWNLOAD后接Advertisement对象的json串，用于开始下载；
 * Constants.ACTION_DOWNLOAD_PAUSE后接广告id，用于暂停或继续下载。
 */
public class DownloadService extends Service {
    /**
     * A cached pool creates threads on demand, so several downloads and toggles can run at once,
     * each on its own thread.
     */
    private final ExecutorService downloadExecutorService = Executors.newCachedThreadPool();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so commands arrive only through start intents.
        return null;
    }

    @Override
    public void onStart(final Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent != null) {
            // The download test comes first, so if the pause prefix ever began with the download
            // prefix, pause actions would be taken as downloads.
            if (StringUtils.startsWith(intent.getAction(), Constants.ACTION_DOWNLOAD)) {
                final String json = StringUtils.substringAfter(intent.getAction(), Constants.ACTION_DOWNLOAD);
                if (!StringUtils.isBlank(json)) {
                    try {
                        final DownloadService service = this;
                        // The JSON is parsed on the calling thread; malformed text throws and is
                        // caught below, so nothing is queued.
                        final Advertisement ad = new Advertisement(new JSONObject(json));
                        downloadExecutorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Failures inside the task are caught and printed, so they
                                    // never leave the run method.
                                    ADUtils.downloadApk(service, ad);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } else if (StringUtils.startsWith(intent.getAction(), Constants.ACTION_DOWNLOAD_PAUSE)) {
                final String adId = StringUtils.substringAfter(intent.getAction(), Constants.ACTION_DOWNLOAD_PAUSE);
                // When no downloader is registered for the id, the intent is dropped without any
                // feedback.
                final Downloader downloader = NotifyUtils.getDownloader(adId);
                if (downloader != null) {
                    String pause = intent.getStringExtra("pause");
                    if (StringUtils.isBlank(pause)) {
                        Intent pauseIntent = new Intent(getBaseContext(), DownloadPauseActivity.class);                  //启动转换对话框
                        // This flag is required because the activity is started from a
                        // non-activity context.
                        pauseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        pauseIntent.putExtra("action", intent.getAction());
                        // The label, "pause download" or "resume download", reflects the state at
                        // this moment only.
                        if (downloader.isRunning()) {
                            pauseIntent.putExtra("order", "暂停下载");
                        } else {
                            pauseIntent.putExtra("order", "继续下载");
                        }
                        getApplication().startActivity(pauseIntent);
                    } else {
                        downloadExecutorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The running state is read again when the task runs, so the
                                    // toggle follows the state at that time rather than the label
                                    // shown earlier.
                                    if (downloader.isRunning()) {
                                        downloader.stop();
                                    } else {
                                        downloader.start();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

}
