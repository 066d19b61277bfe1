/*
 * Robolectric tests that run the SDK end to end against a StubAdServer on port 8089 serving files
 * from stubs/sample. They cover fetching the ad and icon at start, the guide and exit dialogs,
 * DownloadService with its notification, pause and resume, the install shortcut, and install
 * reports. Each test gets a new server and ends with CoolAD.release, so static SDK state never
 * carries into the next test. Logged events are checked as the query strings the server records,
 * and background work is awaited through Host's polling helpers, with fixed sleeps only where a
 * test checks that nothing happens.
 */
package com.bravanex.coolad;

import static com.bravanex.coolad.Host.asyncTasksDone;
import static com.bravanex.coolad.Host.awaitAsyncTask;
import static com.bravanex.coolad.Host.find;
import static com.bravanex.coolad.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.StubAdServer;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravanex.coolad.activity.CoolADGuideActivity;
import com.bravanex.coolad.activity.DownloadPauseActivity;
import com.bravanex.coolad.activity.InstallActivity;
import com.bravanex.coolad.bean.Advertisement;
import com.bravanex.coolad.service.ApkInstallListener;
import com.bravanex.coolad.service.DownloadService;
import com.bravanex.coolad.util.ADUtils;
import com.bravanex.coolad.util.Constants;
import com.bravanex.coolad.util.NotifyUtils;
import com.bravanex.coolad.util.Sha1Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Package name of the sample ad, checked against the JSON in the service action and the
     * shortcut.
     */
    private static final String AD_PACKAGE = "com.zalleno.candyjewels";
    private final Application app = RuntimeEnvironment.getApplication();
    private StubAdServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubAdServer(8089, new File("stubs/sample"));
    }

    @After
    public void release() {
        // Clears the SDK's static state so the next test's start runs init and the fetch again.
        CoolAD.release(app);
        server.stop();
    }

    private String event(String event, String packageName, String type) {
        // The exact query LogUtils sends; these values need no URL encoding, so they match as
        // written, e.g. event("appOpen", "", "") gives
        // event=appOpen&package=&type=&app=com.bravanex.coolad.
        return "event=" + event + "&package=" + packageName + "&type=" + type + "&app=com.bravanex.coolad";
    }

    private void awaitEvent(String event) throws Exception {
        // Events come from LogUtils' background thread, so they are polled for, not read at once.
        waitFor(() -> server.events().contains(event));
    }

    /** Starts MainActivity and waits until CoolAD.init has fetched the ad. */
    private MainActivity startMain() throws Exception {
        // Read before setup so the AsyncTask that setup starts is the one counted.
        long done = asyncTasksDone();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitAsyncTask(done);
        return main;
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private Advertisement ad(String downloadQuery) throws Exception {
        // Builds the sample ad from disk. Appending downloadQuery gives the download a distinct
        // URL, and since the APK is named by the SHA-1 of that URL, a distinct file too.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File("stubs/sample/ad.json").toPath()), "UTF-8"));
        json.put("downloadUrl", json.getString("downloadUrl") + downloadQuery);
        return new Advertisement(json);
    }

    private void startService(Intent intent) {
        // create followed by startCommand delivers the intent the way the system does for a
        // started service.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
    }

    private void download(Advertisement ad) {
        // The action carries the ad JSON after ACTION_DOWNLOAD, the same form the guide's button
        // produces.
        startService(new Intent(app, DownloadService.class).setAction(Constants.ACTION_DOWNLOAD + ad.getJson()));
    }

    private Intent awaitInstaller() throws Exception {
        // Peeks so the poll does not consume the intent, then takes it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The system's PACKAGE_ADDED broadcast. Robolectric registers a manifest receiver with the actions of its
     * filter alone, so the filter's scheme "package" is given back to it first.
     */
    private void packageAdded(String packageName) {
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver instanceof ApkInstallListener && receiver.intentFilter.countDataSchemes() == 0) {
                receiver.intentFilter.addDataScheme("package");
            }
        }
        // The data URI gives the package name in the scheme the restored filter now matches.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
    }

    @Test
    public void startWithAnAdOpensTheGuide() throws Exception {
        startMain();
        Intent guide = nextStarted();
        // With the sample ad and the guard ad on by default, start opens the guide.
        assertEquals(CoolADGuideActivity.class.getName(), guide.getComponent().getClassName());
        // The icon was cached under the SHA-1 of its URL while the ad was fetched.
        assertTrue(new File(Constants.IMG_PATH + Sha1Utils.sha1("http://127.0.0.1:8089/icon.png")).isFile());
        awaitEvent(event("appOpen", "", ""));
    }

    @Test
    public void startWithoutAnAdTheServerOrTheGuardAdOpensNoGuide() throws Exception {
        server.stop();
        // An empty folder leaves the server with no ad.json to serve.
        File folder = Files.createTempDirectory("noad").toFile();
        server = new StubAdServer(8089, folder);
        // Without an ad, start must neither finish MainActivity nor open anything.
        assertFalse(startMain().isFinishing());
        assertNull(nextStarted());
        CoolAD.release(app);

        // JSON without an id, package or download URL counts as no ad.
        Files.write(new File(folder, "ad.json").toPath(), "{\"message\": \"no ad today\"}".getBytes("UTF-8"));
        assertFalse(startMain().isFinishing());
        assertNull(nextStarted());
        CoolAD.release(app);

        // With the server down, the fetch fails and yields no ad.
        server.stop();
        assertFalse(startMain().isFinishing());
        assertNull(nextStarted());
        CoolAD.release(app);

        server = new StubAdServer(8089, new File("stubs/sample"));
        // The next init reads meta-data again, so this turns the guard ad off while the ad itself
        // is still served.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("COOLAD_SHOW_GUARD_AD", false);
        assertFalse(startMain().isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void adIconIsFetchedOnceAndAFailureLeavesItUnset() throws Exception {
        // A null ad is ignored.
        ADUtils.setImgFile(null);
        Advertisement ad = ad("");
        ADUtils.setImgFile(ad);
        File icon = ad.getIconFile();
        assertArrayEquals(Files.readAllBytes(new File("stubs/sample/icon.png").toPath()), Files.readAllBytes(icon.toPath()));
        // Server down but the same icon URL: the cached file is found and no request is needed.
        server.stop();
        ad = ad("");
        ADUtils.setImgFile(ad);
        assertEquals(icon, ad.getIconFile());

        // A new icon URL maps to a new, uncached path; with the server down the download fails and
        // the icon stays unset.
        ad.getJson().put("iconUrl", "http://127.0.0.1:8089/other.png");
        ad = new Advertisement(ad.getJson());
        ADUtils.setImgFile(ad);
        assertNull(ad.getIconFile());
    }

    @Test
    public void guideShowsTheAdAndItsButtonStartsTheDownload() throws Exception {
        startMain();
        Intent intent = nextStarted();
        // The guide runs an AsyncTask on setup, and its results are applied before the views are
        // checked.
        long done = asyncTasksDone();
        CoolADGuideActivity guide = Robolectric.buildActivity(CoolADGuideActivity.class, intent).setup().get();
        awaitAsyncTask(done);
        View content = guide.findViewById(android.R.id.content);
        assertNotNull(find(content, "Candy Jewels"));
        assertNotNull(find(content, "Match three jewels and clear the board."));
        assertTrue(((ViewGroup) content).getChildAt(0).getBackground() instanceof BitmapDrawable);
        // Showing the guide reports showAd with type guard.
        awaitEvent(event("showAd", AD_PACKAGE, "guard"));

        // Back is consumed and does not close the guide.
        assertTrue(guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(guide.isFinishing());

        // The guide's button hands the ad, with showType guard, to DownloadService and closes the
        // guide.
        find(content, "进入程序，开启神奇之旅").performClick();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getAction().startsWith(Constants.ACTION_DOWNLOAD));
        JSONObject ad = new JSONObject(service.getAction().substring(Constants.ACTION_DOWNLOAD.length()));
        assertEquals(AD_PACKAGE, ad.getString("packageName"));
        assertEquals("guard", ad.getString("showType"));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void downloadServiceDownloadsNotifiesAddsTheShortcutAndInstalls() throws Exception {
        Advertisement ad = ad("?pace=20");
        download(ad);
        // One progress notification appears while the download runs.
        waitFor(() -> shadowOf(notificationManager()).size() == 1);
        Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
        assertEquals(R.layout.push_notify_download_progress_view, notification.contentView.getLayoutId());

        Intent installer = awaitInstaller();
        // The installer receives the APK saved under APK_PATH, named by the SHA-1 of the download
        // URL.
        File apk = new File(Constants.APK_PATH + Sha1Utils.sha1(ad.getDownloadURL()) + ".apk");
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertArrayEquals(Files.readAllBytes(new File("stubs/sample/app.apk").toPath()), Files.readAllBytes(apk.toPath()));
        // The notification is removed once the download has finished.
        assertEquals(0, shadowOf(notificationManager()).size());

        // The shortcut broadcast is the first one sent; its intent reopens InstallActivity with
        // the ad JSON.
        Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Candy Jewels", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        Intent open = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(InstallActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(AD_PACKAGE, new JSONObject(open.getStringExtra("ad")).getString("packageName"));
        // Both reports carry an empty type for this ad.
        awaitEvent(event("downloadStart", AD_PACKAGE, ""));
        awaitEvent(event("downloadFinish", AD_PACKAGE, ""));
    }

    private void tapNotificationThenPauseActivity(String order) throws Exception {
        // The notification's tap intent goes to the service, which then shows
        // DownloadPauseActivity. Its dialog's negative button is labeled with the action it will
        // take, and clicking it sends that order back to the service.
        shadowOf(notificationManager()).getAllNotifications().get(0).contentIntent.send();
        startService(shadowOf(app).getNextStartedService());
        Intent pause = shadowOf(app).getNextStartedActivity();
        assertEquals(DownloadPauseActivity.class.getName(), pause.getComponent().getClassName());
        Robolectric.buildActivity(DownloadPauseActivity.class, pause).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(order, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        startService(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tappingTheNotificationPausesAndResumesTheDownload() throws Exception {
        Advertisement ad = ad("?pace=60");
        download(ad);
        // Waits until the downloader is registered under the ad id and the notification is up.
        waitFor(() -> NotifyUtils.getDownloader(ad.getId()) != null && shadowOf(notificationManager()).size() == 1);
        tapNotificationThenPauseActivity("暂停下载");
        // After the pause the size holds steady over 300 ms, and fewer than 20000 bytes had
        // arrived by then.
        waitFor(() -> !NotifyUtils.getDownloader(ad.getId()).isRunning());
        long paused = NotifyUtils.getDownloader(ad.getId()).getDownloadSize();
        Thread.sleep(300);
        assertEquals(paused, NotifyUtils.getDownloader(ad.getId()).getDownloadSize());
        assertTrue(paused < 20000);

        // The same tap now offers resume; the download completes, the installer starts and the
        // notification goes away.
        tapNotificationThenPauseActivity("继续下载");
        assertEquals(Intent.ACTION_VIEW, awaitInstaller().getAction());
        assertEquals(0, shadowOf(notificationManager()).size());
    }

    @Test
    public void shortcutOpensTheInstalledAppOrInstallsTheMissingOne() throws Exception {
        download(ad(""));
        awaitInstaller();
        Intent shortcut = shadowOf(app).getBroadcastIntents().get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

        // With the app not installed, the shortcut reports an install click and starts the
        // installer. The later package-added report then uses install-after-shortcutClick, unlike
        // install-after-download after a plain download.
        Robolectric.buildActivity(InstallActivity.class, shortcut).setup();
        awaitEvent(event("shortcutClick", AD_PACKAGE, "install"));
        assertEquals(Intent.ACTION_VIEW, awaitInstaller().getAction());
        packageAdded(AD_PACKAGE);
        awaitEvent(event("install", AD_PACKAGE, "install-after-shortcutClick"));

        // Registering a launcher activity for the package makes it count as installed, so the
        // shortcut now opens it and reports openapp.
        ComponentName game = new ComponentName(AD_PACKAGE, AD_PACKAGE + ".Game");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        Robolectric.buildActivity(InstallActivity.class, shortcut).setup();
        assertEquals(game, shadowOf(app).getNextStartedActivity().getComponent());
        awaitEvent(event("shortcutClick", AD_PACKAGE, "openapp"));

        int events = server.events().size();
        // An ad extra that does not parse starts nothing and reports nothing; the sleep gives any
        // stray report time to arrive.
        Robolectric.buildActivity(InstallActivity.class, new Intent(shortcut).putExtra("ad", "not an ad")).setup();
        Thread.sleep(300);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(events, server.events().size());
    }

    @Test
    public void packageAddedReportsTheInstallOfAnAdOnly() throws Exception {
        download(ad(""));
        awaitInstaller();
        // A package the SDK did not install is never reported; only the ad's package is.
        packageAdded("com.example.other");
        packageAdded(AD_PACKAGE);
        awaitEvent(event("install", AD_PACKAGE, "install-after-download"));
        for (String event : server.events()) {
            assertFalse(event, event.contains("com.example.other"));
        }
    }

    @Test
    public void exitAdDownloadsExitsOrContinues() throws Exception {
        MainActivity main = startMain();
        AtomicBoolean exited = new AtomicBoolean();
        long done = asyncTasksDone();
        // The exit dialog loads the ad in an AsyncTask, which finishes before the dialog is
        // checked.
        CoolAD.showExitAD(main, () -> exited.set(true));
        awaitAsyncTask(done);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View appName = find(dialog.getWindow().getDecorView(), "Candy Jewels");
        awaitEvent(event("showAd", AD_PACKAGE, "exit"));

        ((View) appName.getParent().getParent()).performClick(); // the icon and text of CoolADExitView
        Intent service = shadowOf(app).getNextStartedService();
        // Clicking the ad in the exit dialog starts the download with showType exit.
        assertEquals("exit", new JSONObject(service.getAction().substring(Constants.ACTION_DOWNLOAD.length())).getString("showType"));

        // The positive button only closes the dialog; the exit callback does not run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(exited.get());

        CoolAD.showExitAD(main, () -> exited.set(true));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(exited.get());
        // Clearing first means only a new appOpen can satisfy the wait, proving a start after exit
        // logs again.
        server.events().clear();
        startMain();
        awaitEvent(event("appOpen", "", ""));
    }

    @Test
    public void backOnMainReleasesAndALaterStartBeginsAgain() throws Exception {
        long done = asyncTasksDone();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // released at once, while "app open" may still wait in the log sender
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(main.isFinishing());
        // The queued appOpen still arrives because LogUtils captured the server URL and package
        // when it was logged.
        awaitEvent(event("appOpen", "", ""));
        // Lets the first start's fetch finish, then discards whatever it opened so the next check
        // sees only the second start.
        awaitAsyncTask(done);
        shadowOf(app).clearNextStartedActivities();

        server.events().clear();
        startMain();
        // A start after release fetches the ad and opens the guide again.
        assertEquals(CoolADGuideActivity.class.getName(), nextStarted().getComponent().getClassName());
        awaitEvent(event("appOpen", "", ""));
    }
}
