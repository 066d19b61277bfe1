/*
 * Reacts to package-added and package-install broadcasts. It takes the package name from the
 * intent's data string as the text after the colon, so "package:com.example.app" gives
 * "com.example.app". It passes that name to ADUtils.onApkInstall and ignores blank names.
 */
package com.bravanex.coolad.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravanex.coolad.util.ADUtils;
import com.bravanex.coolad.util.StringUtils;

/**
 * 广告安装监听
 * 当接收到广播action：Intent.ACTION_PACKAGE_INSTALL和Intent.ACTION_PACKAGE_ADDED进行后续处理
 */
public class ApkInstallListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && (StringUtils.equalsIgnoreCase(intent.getAction(), Intent.ACTION_PACKAGE_ADDED)
				|| StringUtils.equalsIgnoreCase(intent.getAction(), Intent.ACTION_PACKAGE_INSTALL))) {
			String packageName = StringUtils.substringAfter(intent.getDataString(), ":");
			if (!StringUtils.isBlank(packageName)) {
				ADUtils.onApkInstall(context, packageName);
			}
		}
	}

}
