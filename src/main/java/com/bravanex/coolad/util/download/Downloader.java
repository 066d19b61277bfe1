/*
 * Downloads a URL into a local file. When the server answers a range probe with 206, the file is
 * split into byte ranges that are fetched in parallel and can resume across runs; otherwise it is
 * fetched as one part. start() sizes the resource, chooses the part count, restores per-part
 * progress from ".temp_N" files and a ".info" file, fills progressMap and the stream array, then
 * launches one DownloadThread per part. Bytes for a part are handed to saveData, which counts
 * progress, reports it to the callback on a separate executor and, once every byte is counted,
 * joins the parts into the target. A failure recorded by setIOException, or a call to stop(),
 * tears down threads, streams and executor through shutdown().
 */
package com.bravanex.coolad.util.download;

import com.bravanex.coolad.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 多线程断点续传下载器
 */
public class Downloader {
	/**
	 * Takes the URL as the first argument and the save path as the second, and blocks until the
	 * download completes or fails.
	 */
	public static void main(String[] args) throws IOException {
		downloadAndWait(args[0], args[1]);
	}
	/**
	 * 下载地址
	 */
	private final String url;
	/**
	 * 保存此路径文件
	 */
	private final String savePath;
	/**
	 * 下载多线程并发数
	 */
	private volatile int downloadConcurrent = 5;
	/**
	 * 下载线程
	 */
	private volatile DownloadThread[] downloadThreads;
	/**
	 * 文件输出流
	 */
	private volatile FileOutputStream[] fileOutputStreams;
	/**
	 * 文件大小
	 */
	private volatile long fileSize = 0;
	/**
	 * 已下载大小
	 */
	private volatile long downloadSize = 0;
	/**
	 * 上次回调通知的下载已传大小
	 */
	private volatile long lastNotifySize = 0;
	/**
	 * 上次回调通知的时间
	 */
	private volatile long lastNotifyTime = 0;
	/**
	 * 服务端是否支持Range、不支持下载则用单线程下载
	 */
	private volatile boolean supportRange = true;
	/**
	 * 是否正在下载中
	 */
	private volatile boolean isRunning = false;
	/**
	 * 是否正在停止中
	 */
	private volatile boolean isStopping = false;
	/**
	 * 进度缓存
	 */
	private final ConcurrentMap<Integer, Map<String, Long>> progressMap = new ConcurrentHashMap<Integer, Map<String, Long>>();
	/**
	 * IOException
	 */
	private volatile IOException ioException = null;
	/**
	 * 下载回调
	 */
	private final DownloadCallback downloadCallback;
	/**
	 * 下载回调线程
	 */
	private volatile ExecutorService downloadNotifyExecutorService;
	/**
	 * Without a callback, onDownload schedules nothing, so progress can only be polled through
	 * getDownloadSize and isFinish.
	 */
	public Downloader(String url, String savePath){
		this.url = url;
		this.savePath = savePath;
		downloadCallback = null;
	}
	public Downloader(final String url, final String savePath, final DownloadCallback downloadCallback){
		this.url = url;
		this.savePath = savePath;
		this.downloadCallback = downloadCallback;
	}
	
	/**
	 * 下载文件
	 * @param url
	 * @param savePath
	 * @param downloadCallback 下载回调
	 * @return
	 */
	public static Downloader download(final String url, final String savePath, final DownloadCallback downloadCallback) throws IOException {
		Downloader instance = new Downloader(url, savePath, downloadCallback);
		instance.start();
		return instance;
	}
	/**
	 * 下载文件
	 * @param url
	 * @param savePath
	 * @return
	 */
	public static Downloader download(final String url, final String savePath) throws IOException {
		Downloader instance = new Downloader(url, savePath);
		instance.start();
		return instance;
	}
	/**
	 * 下载文件，等待下载成功
	 * @param url
	 * @param savePath
	 * @throws IOException
	 */
	public static void downloadAndWait(final String url, final String savePath) throws IOException {
		Downloader instance = new Downloader(url, savePath);
		instance.start();
		// isFinish() rethrows a stored download failure, so this loop ends either by finishing, by
		// stop(), by an interrupt, or with that exception.
		while(!instance.isFinish() && !instance.isStopping()){
			try {
				TimeUnit.MILLISECONDS.sleep(10);
			} catch (InterruptedException e) {
				// Stopping first tears down the worker threads and streams. Restoring the
				// interrupt flag lets the caller still observe the interrupt after the exception.
				instance.stop();
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("未完成下载-" + url);
			}
		}
		// Reaching here unfinished means stop() set isStopping from another thread while this loop
		// was waiting.
		if(!instance.isFinish()){
			throw new IOException("未完成下载-" + url);
		}
	}

	/**
	 * 用单线程下载文件
	 */
	public static Downloader downloadBySingleThread(final String url, final String savePath) throws IOException {
		Downloader instance = new Downloader(url, savePath);
		// start() only ever clears supportRange and never sets it. Forcing it false therefore
		// makes start delete earlier parts and the target file and use a single part, even when
		// the server accepts ranges.
		instance.supportRange = false;
		instance.downloadConcurrent = 1;
		instance.start();
		return instance;
	}
	/**
	 * 用单线程下载文件
	 */
	public static Downloader downloadBySingleThread(final String url, final String savePath, final DownloadCallback downloadCallback) throws IOException {
		Downloader instance = new Downloader(url, savePath, downloadCallback);
		instance.supportRange = false;
		instance.downloadConcurrent = 1;
		instance.start();
		return instance;
	}
	/**
	 * 用单线程下载文件且等待下载成功
	 * @throws IOException 
	 */
	public static void downloadBySingleThreadAndWait(final String url, final String savePath) throws IOException {
		Downloader instance = new Downloader(url, savePath);
		instance.supportRange = false;
		instance.downloadConcurrent = 1;
		instance.start();
		while(!instance.isFinish() && !instance.isStopping()){
			if(instance.getIOException() != null) {
				throw instance.getIOException();
			}
			try {
				TimeUnit.MILLISECONDS.sleep(10);
			} catch (InterruptedException e) {
				instance.stop();
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("未完成下载-" + url);
			}
		}
		if(!instance.isFinish()){
			throw new IOException("未完成下载-" + url);
		}
	}
	/**
	 * 判断文件是否已下载
	 * @param url
	 * @param savePath
	 * @return
	 * @throws IOException
	 */
	public static boolean isDownloaded(final String url, final String savePath) throws IOException {
		// Sends a full GET only to read its Content-Length and shuts the connection manager down
		// without reading the body. The local file counts as downloaded purely on equal length;
		// its content is not compared.
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		long contentLength;
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			contentLength = httpResponse.getEntity().getContentLength();
			// The status is checked after the length is read, so any 4xx or 5xx reply fails even
			// if it reported a body length.
			if(httpResponse.getStatusLine().getStatusCode() >= 400) {
				throw new IOException("资源不存在");
			}
		} finally {
			try{
				httpClient.getConnectionManager().shutdown();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		if(contentLength <= 0){
			throw new IOException(url + " contentLength <= 0");
		}
		File file = FileUtils.getFile(savePath);
		return file.exists() && file.length() == contentLength;
	}
	public String getUrl() {
		return url;
	}
	public String getSavePath() {
		return savePath;
	}
	boolean isSupportRange() {
		return supportRange;
	}
	synchronized boolean isStopping() {
		return isStopping;
	}
	/**
	 * 正在下载中
	 * @return
	 */
	public synchronized boolean isRunning() {
		return isRunning;
	}
	/**
	 * 是否已完成下载
	 * @return
	 * @throws IOException
	 */
	public synchronized boolean isFinish() throws IOException {
		// A stored failure takes priority over progress, so pollers get the exception rather than
		// false. A fileSize of zero means start has not sized the resource yet.
		if(getIOException() != null) {
			throw getIOException();
		} else {
			return fileSize != 0 && fileSize == downloadSize;
		}
	}
	/**
	 * 下载文件大小
	 * @return
	 */
	public synchronized long getFileSize() {
		return fileSize;
	}
	/**
	 * 文件已下载大小
	 * @return
	 */
	public synchronized long getDownloadSize() {
		return downloadSize;
	}
	IOException getIOException() {
		return ioException;
	}

	synchronized void setIOException(final IOException ioException) {
		// Only the first failure is kept, and later ones from other parts are dropped. The
		// all-zero callback is queued before shutdown() closes the executor, so a listener can
		// still see the failure.
		if(ioException!=null && this.ioException==null) {
			this.ioException = ioException;
			onDownload(0, 0, 0);
			shutdown();
		}
	}

	void saveData(final int id, final byte[] data) throws IOException {
		// Locking on the part's own progress map lets different parts write at the same time while
		// keeping each part's file write and curPosition advance together. start must already have
		// filled progressMap and fileOutputStreams for this id.
		synchronized (progressMap.get(id)) {
			fileOutputStreams[id].write(data);
			fileOutputStreams[id].flush();
			long curPosition = getCurPosition(id);
			curPosition += data.length;
			setCurPosition(id, curPosition);
		}
		synchronized (this) {
			downloadSize += data.length;
			// Progress is reported once more than 1% of the file has arrived since the last
			// report. For example, with fileSize 1,000,000 a report fires after more than 10,000
			// new bytes. Below 100 bytes the threshold is 0, so every write reports.
			// The write that completes the file always reports.
			if(downloadSize-lastNotifySize > fileSize/100 || downloadSize == fileSize) {
				// Speed is bytes per millisecond since the last report; for example, 20,000 bytes
				// over 40 ms gives 500. When no time has elapsed, 9999 is reported instead of
				// dividing by zero.
				long totalTime = System.currentTimeMillis() - lastNotifyTime;
				long speed;
				if(totalTime>0) {
					speed = (downloadSize-lastNotifySize) / totalTime;
				} else {
					speed = 9999;
				}
				// Adding the elapsed time to the old timestamp sets lastNotifyTime to the clock
				// reading taken above.
				lastNotifyTime = lastNotifyTime + totalTime;
				lastNotifySize = downloadSize;
				onDownload(fileSize, lastNotifySize, (int)speed);
			}
			// isFinish can throw a stored failure here, and that exception propagates out of
			// saveData to the writer.
			if(!isFinish()) {
				return;
			}
			// A missing first part means the merge below has already run and deleted the parts, so
			// the merge is not repeated.
			if(!FileUtils.isFileExist(savePath + ".temp_" + 0)){
				return;
			}
			//完成下载，合并文件
			for(FileOutputStream fileOutputStream : fileOutputStreams){
				try{
					fileOutputStream.close();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			byte[] buffer = new byte[4096];
			// Parts are appended in id order, which matches their start offsets, so concatenating
			// them rebuilds the file byte for byte. A single part is renamed into place instead.
			if(downloadConcurrent > 1) {
				FileOutputStream fileOutputStream = new FileOutputStream(FileUtils.getFile(savePath));
				for(int i=0; i<downloadConcurrent; ++i){
					File file = FileUtils.getFile(savePath + ".temp_" + i);
					FileInputStream fileInputStream = new FileInputStream(file);
					copyLarge(fileInputStream, fileOutputStream, buffer);
					try{
						fileInputStream.close();
					}catch (Exception e){
						e.printStackTrace();
					}
				}
				try{
					fileOutputStream.close();
				}catch (Exception e){
					e.printStackTrace();
				}
			} else {
				FileUtils.getFile(savePath + ".temp_" + 0).renameTo(FileUtils.getFile(savePath));
			}
			// Deleting .info together with the parts keeps a later start from treating the
			// finished file as a resumable download.
			for(int i=0; i<downloadConcurrent; ++i){
				FileUtils.deleteFile(savePath + ".temp_" + i);
				FileUtils.deleteFile(savePath + ".info");
			}
			try{
				// Shutting down the executor still lets queued callbacks run, including the final
				// report queued above.
				downloadNotifyExecutorService.shutdown();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Reads until read returns -1, reuses the caller's buffer across all parts, and returns the
	 * number of bytes copied.
	 */
	private long copyLarge(InputStream inputStream, OutputStream outputStream, byte[] buffer) throws IOException {
		long count = 0;
		int n = 0;
		while(-1 != (n = inputStream.read(buffer))) {
			outputStream.write(buffer, 0, n);
			count += n;
		}
		return count;
	}
	/**
	 * Positions are inclusive byte offsets. Unboxing throws NullPointerException if start has not
	 * filled this id.
	 */
	long getStartPosition(final int id) {
		return progressMap.get(id).get("startPosition");
	}
	long getEndPosition(final int id) {
		return progressMap.get(id).get("endPosition");
	}
	long getCurPosition(final int id) {
		return progressMap.get(id).get("curPosition");
	}
	/**
	 * Map.put returns the previous curPosition, not the new one.
	 */
	long setCurPosition(final int id, final long curPosition) {
		return progressMap.get(id).put("curPosition", curPosition);
	}

	/**
	 * Callbacks run on the executor, so a slow listener does not hold the locks taken in saveData.
	 * Exceptions thrown by the callback are printed and swallowed.
	 */
	void onDownload(final long fileSize, final long downloadSize, final int speed){
		if(downloadCallback != null) {
			downloadNotifyExecutorService.execute(new Runnable() {
				
				@Override
				public void run() {
					try{
						downloadCallback.onDownload(fileSize, downloadSize, speed);
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			});
		}
	}
	/**
	 * 开始下载文件
	 * @throws IOException
	 */
	public synchronized void start() throws IOException {
		// A repeat call while running does nothing. The flag stays true even after completion;
		// only stop() clears it.
		if(!isRunning) {
			isStopping = false;
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			long contentLength;
			try {
				// This first request only learns the size and status. No body is read, and its
				// connection manager is shut down right after.
				HttpResponse httpResponse = httpClient.execute(httpGet);
				contentLength = httpResponse.getEntity().getContentLength();
				if(httpResponse.getStatusLine().getStatusCode() >= 400) {
					throw new IOException("资源不存在");
				}
			} finally {
				try{
					httpClient.getConnectionManager().shutdown();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			// An unknown length is negative and, like zero, is rejected, because both the part
			// boundaries and the completion test need the size.
			if(contentLength <= 0){
				throw new IOException(url + " contentLength <= 0");
			}
			fileSize = contentLength;
			isRunning = true;
			File file = FileUtils.getFile(savePath);
			// A target already of the right length counts as done: downloadSize equals fileSize so
			// isFinish is true, one callback goes out, and no threads or streams are created.
			if(file.exists() && file.length()==contentLength){
				downloadSize = contentLength;
				//文件已存在，只需通知一次回调
				downloadNotifyExecutorService = Executors.newCachedThreadPool();
				onDownload(fileSize, downloadSize, 9999);
				downloadNotifyExecutorService.shutdown();
			} else {
				HttpClient rangeHttpClient = new DefaultHttpClient();
				HttpGet rangeHttpGet = new HttpGet(url);
				// Requests the first two bytes. Only a 206 reply keeps range mode; any other
				// status or an exception falls back to one part.
				rangeHttpGet.addHeader("Range", "bytes=0-1");
				try{
					int statusCode = rangeHttpClient.execute(rangeHttpGet).getStatusLine().getStatusCode();
					if(statusCode != 206) {
						supportRange = false;
						downloadConcurrent = 1;
					}
				}catch (Exception e){
					e.printStackTrace();
					supportRange = false;
					downloadConcurrent = 1;
				}finally {
					try{
						rangeHttpClient.getConnectionManager().shutdown();
					}catch (Exception e){
						e.printStackTrace();
					}
				}
				if(supportRange) {
					System.out.println("支持Range，使用多线程断点续传机制，线程数:" + downloadConcurrent);
				}
				else {
					System.out.println("不支持Range，不能使用多线程断点续传机制");
				}
				downloadThreads = new DownloadThread[downloadConcurrent];
				fileOutputStreams = new FileOutputStream[downloadConcurrent];
				downloadNotifyExecutorService = Executors.newCachedThreadPool();
				//检查文件是否有变化
				if(!supportRange){
					//如果不支持Range，则删除原有文件
					for(int i=0; i<downloadConcurrent; ++i){
						FileUtils.deleteFile(savePath + ".temp_" + i);
					}
					FileUtils.deleteFile(savePath);
				} else {
					// The .info file holds "partCount,fileSize". Existing parts are reused only if
					// both values match, because a different split or a changed resource would put
					// old bytes at wrong offsets.
					String fileInfo = FileUtils.readFileToString(savePath + ".info");
					String[] fileInfoArray;
					if(fileInfo == null || (fileInfoArray = fileInfo.split(",")).length < 2 
						|| !fileInfoArray[0].equals(String.valueOf(downloadConcurrent))
						|| !fileInfoArray[1].equals(String.valueOf(fileSize))){
						for(int i=0; i<downloadConcurrent; ++i){
							FileUtils.deleteFile(savePath + ".temp_" + i);
						}
						FileUtils.deleteFile(savePath);
					}
				}
				//存储此文件的配置信息
				FileUtils.writeStringToFile(savePath + ".info", downloadConcurrent + "," + fileSize);
				{
					//默认的每个线程下载大小
					long blockSize = fileSize / downloadConcurrent;
					//每个线程下载的开始、结束节点
					progressMap.clear();
					// Example: fileSize 1003 with 5 parts gives blockSize 200 and ranges 0-199,
					// 200-399, 400-599 and 600-799, while the last part covers 800-1002 to take
					// the 3 leftover bytes.
					for(int i=0; i<downloadConcurrent; ++i){
						long startPosition = i * blockSize;
						long endPosition = startPosition + blockSize - 1;
						if(i == downloadConcurrent - 1){
							//最后一个线程下载剩余部分
							endPosition += fileSize % downloadConcurrent;
						}
						Map<String, Long> progressItem = new HashMap<String, Long>();
						progressItem.put("startPosition", startPosition);
						progressItem.put("endPosition", endPosition);
						progressItem.put("curPosition", startPosition);
						progressMap.put(i, progressItem);
					}
				}
				//构造文件输出流
				downloadSize = 0L;
				for(int i=0; i<downloadConcurrent; ++i){
					File tempFile = FileUtils.getFile(savePath + ".temp_" + i);
					// A non-empty part resumes: its length counts as downloaded and moves
					// curPosition forward, and the stream appends. For example, 150 bytes in part
					// 1 move its curPosition from 200 to 350. An empty or missing part is
					// recreated from scratch.
					if(tempFile.exists() && tempFile.length()!=0){
						downloadSize += tempFile.length();
						setCurPosition(i, getCurPosition(i) + tempFile.length());
						fileOutputStreams[i] = new FileOutputStream(tempFile, true);
					} else {
						tempFile.delete();
						fileOutputStreams[i] = new FileOutputStream(tempFile, false);
					}
				}
				lastNotifySize = downloadSize;
				lastNotifyTime = System.currentTimeMillis();
				// Reports the restored progress once, before any thread starts.
				onDownload(fileSize, lastNotifySize, 999);
				//开始下载
				for(int i=0; i<downloadConcurrent; ++i){
					// Threads start only after progressMap and fileOutputStreams are complete for
					// every id, since saveData reads both by id.
					DownloadThread downloadThread = new DownloadThread(this, i);
					downloadThread.setName("downloadThread-" + i);
					downloadThreads[i] = downloadThread;
					downloadThread.start();
				}
			}
		}
	}
	/**
	 * Acts only on a running download that is not already stopping. Clearing isRunning lets start
	 * run again, which re-probes the server and resumes from the parts on disk.
	 */
	public synchronized void stop() {
		if(!isStopping && isRunning) {
			isStopping = true;
			isRunning = false;
			shutdown();
		}
	}
	private synchronized void shutdown() {
		//文件已存在时不会创建下载线程和输出流
		if(downloadThreads != null){
			for(DownloadThread downloadThread : downloadThreads){
				try{
					downloadThread.stopDownload();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		if(fileOutputStreams != null){
			for(FileOutputStream fileOutputStream : fileOutputStreams){
				try{
					fileOutputStream.close();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		// Already-queued callbacks still run, but any later onDownload submission is rejected.
		try{
			downloadNotifyExecutorService.shutdown();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
