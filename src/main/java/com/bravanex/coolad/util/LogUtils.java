/*
 * Reports ad events to the server as GET requests to serverUrl + "log?...". Each public method
 * names an event and passes a package and type to log, which queues the request on one background
 * thread, so requests go out in call order. The server URL and host package are read from ADUtils
 * when the event is logged, so ADUtils.init must have run first.
 */
package com.bravanex.coolad.util;

import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 向广告服务器记录事件，按调用顺序在后台线程中发送
 */
public final class LogUtils {

    /**
     * Null until the first event and again after release; always read and written under the class
     * lock.
     */
    private static ExecutorService logExecutorService = null;

    private LogUtils() {
    }

    public static void appOpen() {
        // Empty strings give "package=&type=" in the request.
        log("appOpen", "", "");
    }

    public static void showAd(String packageName, String showType) {
        log("showAd", packageName, showType);
    }

    public static void shortcutClick(String packageName, String kind) {
        log("shortcutClick", packageName, kind);
    }

    public static void downloadStart(String packageName, String showType) {
        log("downloadStart", packageName, showType);
    }

    public static void downloadFinish(String packageName, String showType) {
        log("downloadFinish", packageName, showType);
    }

    public static void install(String packageName, String installType) {
        log("install", packageName, installType);
    }

    /**
     * 发送完已记录的事件后停止，之后的记录会重新开始
     */
    public static synchronized void release() {
        // shutdown lets queued requests finish rather than dropping them; the next log call
        // creates a new executor.
        if (logExecutorService != null) {
            logExecutorService.shutdown();
            logExecutorService = null;
        }
    }

    private static synchronized void log(final String event, final String packageName, final String type) {
        // Captured at call time, so an ADUtils.release after this call does not change a request
        // already queued.
        final String server = ADUtils.getServerUrl();
        final String app = ADUtils.getAppPackageName();
        if (logExecutorService == null) {
            logExecutorService = Executors.newSingleThreadExecutor();
        }
        logExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    // For example, appOpen sends
                    // "log?event=appOpen&package=&type=&app=com.bravanex.coolad". Null package or
                    // type become "null" through String.valueOf, event and app are not encoded,
                    // the response is not read, and a failure is only printed.
                    httpClient.execute(new HttpGet(server + "log?event=" + event
                            + "&package=" + URLEncoder.encode(String.valueOf(packageName), "UTF-8")
                            + "&type=" + URLEncoder.encode(String.valueOf(type), "UTF-8")
                            + "&app=" + app));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        });
    }
}
