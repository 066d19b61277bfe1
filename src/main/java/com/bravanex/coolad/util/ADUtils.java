/*
 * Holds the SDK's static configuration and drives the ad flow. init reads the screen size, plus
 * the server URL and guard-ad settings from the host app's meta-data. getAdvertisement fetches
 * this app's ad as JSON, and setImgFile caches its icon. downloadApk and installApk fetch the APK,
 * add a launcher shortcut and open the system installer. State lives in volatile static fields, so
 * init must run before any network call, and release clears everything but the screen size.
 * installApk records each package with its install type, and onApkInstall removes it again to send
 * a single install report through LogUtils.
 */
package com.bravanex.coolad.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.bravanex.coolad.activity.InstallActivity;
import com.bravanex.coolad.bean.Advertisement;
import com.bravanex.coolad.util.download.Downloader;
import com.bravanex.coolad.util.httpclient.GzipDecompressingEntity;

import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 广告工具：配置、获取广告、下载与安装
 * 配置写在宿主App的AndroidManifest.xml的meta-data中：
 * COOLAD_SERVER 广告服务器地址；COOLAD_SHOW_GUARD_AD 是否显示守护广告；COOLAD_GUARD_AD_TYPE 守护广告的显示类型
 */
public final class ADUtils {

    /**
     * Application context kept so getAppPackageName works without a caller context; it is null
     * before init and after release.
     */
    private static volatile Context appContext = null;
    /**
     * Pixel size from the display metrics at init; release leaves it in place.
     */
    private static volatile int phoneHeight = 0;
    private static volatile int phoneWidth = 0;
    /**
     * Base URL that "ad?" and LogUtils' "log?" are appended to directly, so it must already end
     * with the path separator.
     */
    private static volatile String serverUrl = null;
    private static volatile boolean showGuardAD = false;
    private static volatile String showGuardADType = null;
    /**
     * 已启动安装的广告包名及其安装类型
     */
    private static final Map<String, String> installTypeMap = new ConcurrentHashMap<String, String>();

    private ADUtils() {
    }

    public static void init(Context context) {
        // Only the application context is kept, so the static field never holds an Activity alive.
        appContext = context.getApplicationContext();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        phoneHeight = displayMetrics.heightPixels;
        phoneWidth = displayMetrics.widthPixels;
        try {
            // Missing keys fall back to true and "guard"; if there is no meta-data bundle at all,
            // the exception is caught and the earlier config values stay.
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            serverUrl = metaData.getString("COOLAD_SERVER");
            showGuardAD = metaData.getBoolean("COOLAD_SHOW_GUARD_AD", true);
            showGuardADType = metaData.getString("COOLAD_GUARD_AD_TYPE", "guard");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放资源（保留屏幕尺寸），之后需重新init
     */
    public static void release(Context context) {
        appContext = null;
        serverUrl = null;
        showGuardAD = false;
        showGuardADType = null;
    }

    public static int getPhoneHeight() {
        return phoneHeight;
    }

    public static int getPhoneWidth() {
        return phoneWidth;
    }

    public static boolean isShowGuardAD() {
        return showGuardAD;
    }

    public static String getShowGuardADType() {
        return showGuardADType;
    }

    static String getServerUrl() {
        return serverUrl;
    }

    static String getAppPackageName() {
        return appContext == null ? null : appContext.getPackageName();
    }

    /**
     * 从广告服务器获取本App的广告，没有广告或出错时返回null
     */
    public static Advertisement getAdvertisement(Context context) {
        // A new client per call; the finally block shuts it down on every path, the early null
        // returns included.
        HttpClient httpClient = new DefaultHttpClient();
        try {
            // The package name is URL-encoded into the query, e.g. serverUrl +
            // "ad?app=com.bravanex.coolad".
            HttpGet httpGet = new HttpGet(serverUrl + "ad?app=" + URLEncoder.encode(context.getPackageName(), "UTF-8"));
            httpGet.addHeader("Accept-Encoding", "gzip");
            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity entity = httpResponse.getEntity();
            if (httpResponse.getStatusLine().getStatusCode() != 200 || entity == null) {
                return null;
            }
            Header encoding = entity.getContentEncoding();
            // The body is unzipped only when the server declares gzip, since it may ignore
            // Accept-Encoding.
            if (encoding != null && StringUtils.equalsIgnoreCase(encoding.getValue(), "gzip")) {
                entity = new GzipDecompressingEntity(entity);
            }
            Advertisement ad = new Advertisement(new JSONObject(EntityUtils.toString(entity, "UTF-8")));
            // An ad without an id, package name or download URL counts as no ad; JSON that does
            // not parse throws and also ends in null.
            if (StringUtils.isBlank(ad.getId()) || StringUtils.isBlank(ad.getPackageName())
                    || StringUtils.isBlank(ad.getDownloadURL())) {
                return null;
            }
            return ad;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * 下载广告图标（已下载的不再下载）并设置到广告中
     */
    public static void setImgFile(Advertisement ad) {
        if (ad == null || StringUtils.isBlank(ad.getIconURL())) {
            return;
        }
        // The cache file is named by the SHA-1 of the icon URL, so each distinct URL gets its own
        // file.
        String savePath = Constants.IMG_PATH + Sha1Utils.sha1(ad.getIconURL());
        try {
            // An existing file is reused without a request; if the download throws, the icon file
            // is left unset.
            if (!FileUtils.isFileExist(savePath)) {
                Downloader.downloadBySingleThreadAndWait(ad.getIconURL(), savePath);
            }
            ad.setIconFile(FileUtils.getFile(savePath));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 带通知栏进度下载APK，成功后在桌面创建安装快捷方式并启动安装
     */
    public static void downloadApk(Context context, Advertisement ad) {
        // Re-reads config so LogUtils has a server URL and package even when this runs after
        // release or before any init.
        init(context);
        // The shortcut and installer are only set up when the download reports success.
        if (NotifyUtils.downloadApkWithNotify(context, ad)) {
            Intent installIntent = new Intent(context, InstallActivity.class);
            installIntent.setAction(Intent.ACTION_MAIN);
            // The ad JSON travels in the shortcut so InstallActivity can rebuild the Advertisement
            // later.
            installIntent.putExtra("ad", ad.getJson().toString());
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, ad.getAppName());
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, installIntent);
            // Asks the launcher not to add a second copy of an existing shortcut.
            shortcut.putExtra("duplicate", false);
            if (ad.getIconFile() != null) {
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, BitmapFactory.decodeFile(ad.getIconFile().getAbsolutePath()));
            }
            context.sendBroadcast(shortcut);
            installApk(context, ad);
        }
    }

    /**
     * 启动APK安装（未下载的先下载），并记录包名以便安装后上报
     */
    public static void installApk(Context context, Advertisement ad) {
        // An APK already on disk is installed without downloading again; a failed download ends
        // the call silently.
        if (ad.getApkFile() == null && !NotifyUtils.downloadApkWithNotify(context, ad)) {
            return;
        }
        // Recorded before the installer starts, so the later package-added report can find it.
        installTypeMap.put(ad.getPackageName(), ad.getInstallType());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(ad.getApkFile()), "application/vnd.android.package-archive");
        // Needed because the context may be a Service or the application rather than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 应用安装完成：由本SDK启动安装的包上报安装
     */
    public static void onApkInstall(Context context, String packageName) {
        // remove makes each installApk call report at most once; packages this SDK never started
        // are ignored.
        String installType = installTypeMap.remove(packageName);
        if (installType != null) {
            init(context);
            LogUtils.install(packageName, installType);
        }
    }
}
