/*
 * Receives total size, bytes so far and speed per update.
 */
package com.bravanex.coolad.util.download;

public interface DownloadCallback {
    void onDownload(long fileSize, long downloadSize, int downloadSpeed);
}
