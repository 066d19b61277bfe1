/*
 * Fetches one segment, chosen by downloadId, of the downloader's URL over HTTP and passes each
 * chunk back to the downloader to store. Start and end positions are read from the downloader at
 * each attempt. Up to three attempts are made. The last failure is recorded on the downloader
 * instead of being thrown, which also halts the read loops of other threads.
 */
package com.bravanex.coolad.util.download;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class DownloadThread extends Thread {
    private static final int BUFFER_SIZE = 1024;
    /**
     * Kept as a field so stopDownload, called from another thread, can shut down the live
     * connection.
     */
    HttpClient httpClient = null;
    private final Downloader downloader;
    private final int downloadId;
    private final String url;

    public DownloadThread(Downloader downloader, int downloadId) {
        this.downloader = downloader;
        this.downloadId = downloadId;
        this.url = downloader.getUrl();
    }

    /**
     * Shutting down the connection ends a blocking read, and the interrupt ends the read loop and
     * retry checks.
     */
    public void stopDownload() {
        try {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
            this.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // A finished read loop breaks out; an exception falls through to the next attempt.
        for (int i = 0; i < 3; ++i) {
            if (this.isInterrupted()) {
                return;
            }

            // Asked of the downloader on each attempt, so a retry starts from whatever position
            // the downloader now reports.
            final long startPosition = downloader.getCurPosition(downloadId);
            long curPosition = startPosition;
            final long endPosition = downloader.getEndPosition(downloadId);
            final byte[] buf = new byte[BUFFER_SIZE];
            try {
                httpClient = new DefaultHttpClient();
                final HttpGet httpGet = new HttpGet(url);
                if (downloader.isSupportRange()) {
                    // The range is inclusive: start 0 and end 1023 request 1024 bytes. Without
                    // range support the body is read from the start of the file.
                    httpGet.addHeader("Range", "bytes=" + startPosition + "-" + endPosition);
                }
                final HttpResponse httpResponse = httpClient.execute(httpGet);
                final InputStream inputStream = httpResponse.getEntity().getContent();
                int len;
                // Ends at the segment end, on interrupt, when any thread has recorded an
                // IOException on the downloader, or at end of stream.
                while (curPosition <= endPosition && !this.isInterrupted()
                        && downloader.getIOException() == null
                        && ((len = inputStream.read(buf, 0, BUFFER_SIZE)) != -1)) {
                    // Copied to exactly len bytes so buf can be reused on the next read.
                    final byte[] data = new byte[len];
                    System.arraycopy(buf, 0, data, 0, len);
                    downloader.saveData(downloadId, data);
                    curPosition += len;
                }
                break;
            } catch (Exception e) {
                // Errors while stopping come from the shutdown in stopDownload and are not
                // reported; only the third attempt (i == 2) records the exception.
                if (!downloader.isStopping()) {
                    System.out.println("IO错误，自动重试(" + i + ")");
                    if (i == 2) {
                        e.printStackTrace();
                        downloader.setIOException(new IOException(e.getMessage()));
                    }
                }
            } finally {
                try {
                    // When stopping, stopDownload has already shut the connection down.
                    if (!downloader.isStopping()) {
                        httpClient.getConnectionManager().shutdown();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
