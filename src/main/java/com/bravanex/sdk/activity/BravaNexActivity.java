/*
 * Shows one of three SDK screens, or hands a task off to another app, depending on a string extra
 * read in onCreate. The extra is compared with three decoded action strings. A match shows a
 * GuideView, a ListAdContainer or an AdContainer with its callback. Any other value, including a
 * missing extra, is treated as a JSON task and ends with finish. onKeyDown compares the stored
 * action again: the guide screen ignores Back, and the two ad screens release ListAdView and close
 * their callback before finishing.
 */
package com.bravanex.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import com.bravanex.sdk.ApkHelper;
import com.bravanex.sdk.AdCallback;
import com.bravanex.sdk.AdContainer;
import com.bravanex.sdk.GuideCallback;
import com.bravanex.sdk.GuideView;
import com.bravanex.sdk.LaunchTask;
import com.bravanex.sdk.ListAdCallback;
import com.bravanex.sdk.ListAdContainer;
import com.bravanex.sdk.ListAdView;
import com.bravanex.sdk.SdkManager;
import com.bravanex.sdk.StringUtil;
import com.bravanex.sdk.TaskInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内部Activity
 */
public class BravaNexActivity extends Activity {

    private ListAdContainer listAdView;
    private AdContainer adView;
    /**
     * Replaced in onCreate by getStringExtra, which returns null when the extra is absent.
     */
    private String action = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // ApkHelper is initialised before any branch below reads from it.
        ApkHelper.init(this);

        Intent intent = getIntent();
        action = intent.getStringExtra(decode(encodedBytes[8], encodedBytes[18], encodedBytes[18] - 2));
        String guideAction = decode(-encodedBytes[14], encodedBytes[8], encodedBytes[4] - 1);
        String listAdAction = decode(encodedBytes[0] - 1, encodedBytes[18], encodedBytes[18] << 2);
        int adOffset = encodedBytes[7] - 1;
        String adAction = decode(adOffset, adOffset | 6, encodedBytes[7]);
        // decode never returns null, so a null action matches none of the three strings and falls
        // through to the task branch.
        if (action == null ? guideAction == null : action.equals(guideAction)) {
            GuideView guideView = new GuideView(this);
            guideView.callback = new GuideCallback(this);
            setContentView(guideView);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (action == null ? listAdAction == null : action.equals(listAdAction)) {
            listAdView = new ListAdContainer(this, new ListAdCallback(this));
            setContentView(listAdView);
        } else if (action == null ? adAction == null : action.equals(adAction)) {
            ApkHelper.init(this);
            adView = new AdContainer(this, new AdCallback(this));
            setContentView(adView);
        } else {
            int dataLength = encodedBytes[7] - 1;
            String data = intent.getStringExtra(decode(encodedBytes[0], dataLength, dataLength | 0x13));
            if (!StringUtil.isEmpty(data)) {
                TaskInfo task = null;
                try {
                    // A parse failure leaves task null, and the check below then finishes the
                    // activity.
                    task = new TaskInfo(new JSONObject(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (task == null || StringUtil.isEmpty(task.packageName)) {
                    finish();
                    return;
                }
                // 已安装的应用，直接打开
                boolean installed = false;
                try {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(task.packageName);
                    // getLaunchIntentForPackage returns null when the package is not installed or
                    // has no launcher activity.
                    installed = launchIntent != null;
                    if (installed) {
                        startActivity(launchIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ApkHelper.init(this);
                // The task is reported in both cases, but only when the app is not installed is a
                // LaunchTask started with the raw JSON string.
                if (!installed) {
                    SdkManager.report(task);
                    new LaunchTask(this, data).start();
                } else {
                    SdkManager.report(task);
                }
            }
            // Also reached when the data extra is empty, so that case shows no UI.
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String guideAction = decode(-encodedBytes[14], encodedBytes[8], encodedBytes[4] - 1);
            // 指引界面不响应返回键
            if (!(action == null ? guideAction == null : action.equals(guideAction))) {
                String listAdAction = decode(encodedBytes[0] - 1, encodedBytes[18], encodedBytes[18] << 2);
                int adOffset = encodedBytes[7] - 1;
                String adAction = decode(adOffset, adOffset | 6, encodedBytes[7]);
                if (action == null ? listAdAction == null : action.equals(listAdAction)) {
                    // When the callback is null, the screen only finishes, without releasing
                    // ListAdView.
                    if (listAdView.callback != null) {
                        try {
                            ListAdView.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        listAdView.callback.close();
                    }
                } else if (action == null ? adAction == null : action.equals(adAction)) {
                    if (adView.callback != null) {
                        try {
                            ListAdView.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        adView.callback.close();
                    }
                }
                finish();
            }
            // Back is always consumed here, whatever the action; other keys go to the default
            // handler.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private static final byte[] encodedBytes =
            {7,-50,-38,92,14,-12,-5,1,3,-3,10,1,5,-9,-11,-11,7,3,2,-17,18,-1};

    /**
     * Builds length + 2 bytes. The first byte is 116 - base, and each later byte adds the next
     * table entry, read from index 15 - offset onward. The String(byte[], int) constructor maps
     * each byte's unsigned value to a char from U+0000 to U+00FF. For example, the extra key call
     * decode(3, 2, 0) builds 4 bytes, starting from 116 and reading entries 12 to 14.
     */
    private static String decode(int offset, int length, int base) {
        byte[] _data = BravaNexActivity.encodedBytes;
        int _pos = 15 - offset;
        int _part = 116 - base;
        int _size = length + 2;
        byte[] _resultBytes = new byte[_size];
        int _last = _size - 1;
        int _index = 0;
        if (_data == null) {
            _pos++;
            _part = _last + _part;
        }
        while (true) {
            _resultBytes[_index] = (byte) _part;
            if (_index == _last) {
                return new String(_resultBytes, 0);
            }
            _index++;
            _part += _data[_pos];
            _pos++;
        }
    }
}
