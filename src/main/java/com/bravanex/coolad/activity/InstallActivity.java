/*
 * Trampoline Activity for an ad shortcut. It parses the "ad" extra as JSON into an Advertisement
 * and opens the advertised app if the package manager has a launch intent for it. Otherwise it
 * logs an install click and installs the APK on a background thread. It always finishes, and
 * invalid JSON or a blank package name end it without logging.
 */
package com.bravanex.coolad.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bravanex.coolad.bean.Advertisement;
import com.bravanex.coolad.util.ADUtils;
import com.bravanex.coolad.util.LogUtils;
import com.bravanex.coolad.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String adStr = getIntent().getStringExtra("ad");
        // A blank or missing extra skips everything and falls through to finish.
        if (StringUtils.isNotBlank(adStr)) {
            Advertisement ad = null;
            try {
                ad = new Advertisement(new JSONObject(adStr));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // ad stays null when the JSON fails to parse, so both bad input and a missing package
            // name end here.
            if (ad == null || StringUtils.isBlank(ad.getPackageName())) {
                this.finish();
                return;
            }
            String packageName = ad.getPackageName();
            boolean hasInstalled = false;
            try {
                Intent openApp = getPackageManager()
                        .getLaunchIntentForPackage(packageName);
                // A null launch intent counts as not installed; an exception while resolving also
                // leaves hasInstalled false and leads to the install path.
                if (openApp != null) {
                    hasInstalled = true;
                    startActivity(openApp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ADUtils.init(this);
            if (!hasInstalled) {
                LogUtils.shortcutClick(packageName, "install");
                // The JSON is parsed again inside the thread to build a fresh Advertisement with
                // its install type set; the thread keeps running after this Activity finishes
                // right below.
                Thread installThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Advertisement ad = new Advertisement(new JSONObject(adStr));
                            ad.setInstallType("install-after-shortcutClick");
                            ADUtils.installApk(InstallActivity.this, ad);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                };
                installThread.start();
            } else {
                LogUtils.shortcutClick(packageName, "openapp");
            }
        }
        this.finish();
    }
}
