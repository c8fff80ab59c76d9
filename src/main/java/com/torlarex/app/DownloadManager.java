/*
 * Downloads files on background threads, one DownloadTask per package name, resuming into a .tmp
 * file and showing progress in a status-bar notification. download() registers a task in the
 * shared taskMap and starts its thread. run() resolves the final URL, reads the total size, then
 * fetches the remaining bytes with a Range request. Notifications are posted to the UI thread
 * through mUiHandler. Refresh requests go through RefreshHandler, which has this manager as its
 * listener, and onRefresh forwards them to the IUiCallBack. Both completed() and the
 * already-downloaded path remove the task from taskMap.
 */
package com.torlarex.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.Toast;

import com.torlarex.Logger;
import com.torlarex.Tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Process-wide singleton that is also the RefreshHandler listener, so refresh requests reach the
 * UI callback.
 */
public final class DownloadManager implements RefreshHandler.IRefreshListener {

	/**
	 * Optional per-download listener. Both methods are called on the download thread, and
	 * onDownloadCompleted gets a null file when the download fails.
	 */
	public interface IDownloadLinstener {
		void onStartDownload(String downloadUrl);

		void onDownloadCompleted(String downloadUrl, File targetFile);
	}

	/**
	 * UI-side listener. onApkExist is called instead of completed() when a UI callback is set and
	 * a file of the expected size is already on disk.
	 */
	interface IUiCallBack extends RefreshHandler.IRefreshListener {
		void onApkExist(DownloadTask downloadTask, File file);
	}

	private static DownloadManager downloadManager = null;

	private Context appContext = null;
	/**
	 * Set on the first download() call, before any task exists; tasks use it for every notify and
	 * cancel.
	 */
	private NotificationManager notificationManager = null;
	/**
	 * Created with the Looper of the thread that constructs the manager, so getInstanse must first
	 * be called on a thread that has one, such as the main thread.
	 */
	private Handler mUiHandler = new Handler();
	private RefreshHandler mRefreshHandler = new RefreshHandler();
	private IUiCallBack mUiCallBack = null;

	private DownloadManager(Context context) {
		this.appContext = context.getApplicationContext();
		mRefreshHandler.setOnResfreshListener(this);
	}

	/**
	 * Returns the shared instance, creating it on the first call with that caller's context;
	 * contexts passed later are ignored.
	 */
	public static DownloadManager getInstanse(Context context) {
		if (downloadManager == null)
			downloadManager = new DownloadManager(context);
		return downloadManager;
	}

	/**
	 * Only one UI callback is kept, and a new call replaces the old one. With null, a file that is
	 * already complete goes through completed() and its install flow.
	 */
	public void setOnRefreshListener(final IUiCallBack listener) {
		this.mUiCallBack = listener;
	}

	/**
	 * Running tasks keyed by package name. The concurrent map lets download threads remove entries
	 * while UI code reads them.
	 */
	private ConcurrentHashMap<String, DownloadTask> taskMap = new ConcurrentHashMap<String, DownloadTask>();

	public ConcurrentHashMap<String, DownloadTask> getTaskMap() {
		return taskMap;
	}

	public boolean isDownloading(String apkUrl) {
		return taskMap.containsKey(apkUrl);
	}

	public DownloadTask getDownloadTask(String url) {
		return taskMap.get(url);
	}

	/**
	 * Starts a task unless there is no connection or the package is already in taskMap, and shows
	 * a toast for whichever case applied.
	 */
	public void download(Context context, DownloadParams downloadParams,
			IDownloadLinstener iDownloadLinstener) {
		if (notificationManager == null)
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		if (!Tools.isConnect(context)) {
			Toast.makeText(context, "网络连接失败,请重试", Toast.LENGTH_SHORT).show();
		} else if (taskMap.containsKey(downloadParams.packageName)) {
			Toast.makeText(context, "正在下载,请稍侯...", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, "开始下载,请稍侯...", Toast.LENGTH_SHORT).show();
			DownloadTask task = new DownloadTask(downloadParams,
					iDownloadLinstener);
			// The task is registered before its thread starts, so a second call for the same
			// package is refused even if the first thread has not run yet.
			taskMap.put(downloadParams.packageName, task);
			new Thread(task).start();
		}
	}

	/**
	 * Runs chmod on the path and returns true only on exit status 0. I/O or interrupt failures are
	 * printed and give false. For example, "644" leaves the file read-write for its owner and
	 * readable by everyone else.
	 */
	static boolean setFileMode(File path, String mode) {
		try {
			String command = path.getPath();
			Process p = Runtime.getRuntime().exec(
					"chmod " + mode + " " + command);
			int status = p.waitFor();
			if (status == 0) {
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Opens the system installer view for a package archive; FLAG_ACTIVITY_NEW_TASK lets this work
	 * from a non-Activity context.
	 */
	public static void installPackage(Context context, File file) {
		Uri uri = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	@Override
	public void onRefresh() {
		if (mUiCallBack != null)
			mUiCallBack.onRefresh();
	}

	/**
	 * One download. run() executes on its own thread, while the public fields received, fileSize
	 * and rate are read by UI code to show progress.
	 */
	public class DownloadTask implements Runnable {
		public String message;
		public String fileName;
		public String packageName;
		public int point;
		private String notifyFileName;
		private Notification mNotification;
		private File fileDir;
		/**
		 * Resume offset. It starts from the params, but run() replaces it with the length of the
		 * .tmp file.
		 */
		private int startPos;
		private String url;
		private IDownloadLinstener iDownloadLinstener;
		/**
		 * Byte count and time at the last notification refresh; downloading() uses them to
		 * throttle updates.
		 */
		private int updateDownloaded;
		private long updateTime;

		/**
		 * Total size from the server, 0 until run() reads Content-Length.
		 */
		public int fileSize;
		public int received = 0;
		/**
		 * Percent complete, 0 to 100, copied into downloadParams after each chunk.
		 */
		public int rate;
		DownloadParams downloadParams;

		public DownloadParams getDownloadParams() {
			return downloadParams;
		}

		public DownloadTask(DownloadParams downloadParams,
				IDownloadLinstener iDownloadLinstener) {
			this.iDownloadLinstener = iDownloadLinstener;
			this.mNotification = new Notification(
					android.R.drawable.stat_sys_download, "正在下载...", 0);
			// Each new task overwrites the params' notification id with the low 32 bits of elapsed
			// realtime, so a redownload gets a fresh id.
			downloadParams.setNotificationID((int) SystemClock
					.elapsedRealtime());
			// Rate and received start from the params, so a resumed task shows its earlier
			// progress until new bytes arrive.
			this.rate = downloadParams.getRate();
			this.fileSize = 0;
			this.downloadParams = downloadParams;

			url = downloadParams.url;
			packageName = downloadParams.packageName;
			notifyFileName = downloadParams.notifyFileName;
			fileName = downloadParams.packageName;
			point = downloadParams.point;

			fileDir = downloadParams.fileDir;
			startPos = downloadParams.startPos;
			received = downloadParams.startPos;
			message = downloadParams.message;

		}

		/**
		 * Sends a GET and returns the response, or null if anything throws. On the direct path
		 * spaces are encoded as %20. When Tools.isCmwap reports true, the request goes through a
		 * fixed HTTP proxy on port 80, with the host given as a separate target. Both paths use a
		 * 15 s connect timeout and a 30 s read timeout.
		 */
		private HttpResponse connect(String url, boolean redirect) {
			Logger.d(url);
			HttpResponse httpResponse = null;
			if (!Tools.isCmwap(appContext)) {
				url = url.replaceAll(" ", "%20");
				HttpGet httpRequest;
				try {
					httpRequest = new HttpGet(url);
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							15000);
					HttpConnectionParams.setSoTimeout(httpParameters,
							30000);
					HttpClient client = new DefaultHttpClient(httpParameters);
					HttpClientParams.setRedirecting(httpParameters, redirect);
					httpResponse = client.execute(httpRequest);
					client.getConnectionManager().shutdown();
				} catch (Exception e) {
					e.printStackTrace();
					Logger.e(e.getMessage());
				}
			} else {
				try {
					URL U = new URL(url);
					HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
					HttpHost target = new HttpHost(U.getHost(), U.getPort(),
							"http");

					url = url.replaceFirst("http://" + U.getHost(), "");
					HttpGet httpRequest = new HttpGet(url);
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							15000);
					HttpConnectionParams.setSoTimeout(httpParameters,
							30000);
					HttpClient client = new DefaultHttpClient(httpParameters);
					client.getParams().setParameter(
							ConnRoutePNames.DEFAULT_PROXY, proxy);
					HttpClientParams.setRedirecting(httpParameters, redirect);
					httpResponse = client.execute(target, httpRequest);
					client.getConnectionManager().shutdown();
				} catch (Exception e) {
					e.printStackTrace();
					Logger.e(e.getMessage());
				}
			}
			return httpResponse;
		}

		@Override
		public void run() {
			// Background priority keeps the transfer from competing with the UI thread.
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			// Posts the first notification before any network work, so the user sees it during the
			// size lookup.
			start();
			try {
				// On the proxied network, a throwaway request is sent first and only its duration
				// is logged; its response is not used.
				if (Tools.isCmwap(appContext)) {
					long starttime = System.currentTimeMillis();
					String url1 = "http://wap.baidu.com/";
					URL U = new URL(url1);
					HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
					HttpHost target = new HttpHost(U.getHost(), U.getPort(),
							"http");

					url1 = url1.replaceFirst("http://" + U.getHost(), "");
					HttpGet httpRequest = new HttpGet(url1);
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							15000);
					HttpConnectionParams.setSoTimeout(httpParameters,
							30000);
					HttpClient client = new DefaultHttpClient(httpParameters);
					client.getParams().setParameter(
							ConnRoutePNames.DEFAULT_PROXY, proxy);
					HttpClientParams.setRedirecting(httpParameters, false);
					client.execute(target, httpRequest);
					client.getConnectionManager().shutdown();
					long endtime = System.currentTimeMillis();
					Logger.d("first wap use:" + (endtime - starttime) + "ms");
				}

				String realUrl = url;
				if (realUrl.lastIndexOf("?id") != -1) {
					if (Tools.isWifiEnabled(appContext)) {
						realUrl += "&wifi=1";
					} else {
						realUrl += "&wifi=0";
					}
					HttpResponse httpResponse = connect(realUrl, false);
					if (httpResponse != null
							&& httpResponse.getStatusLine() != null
							&& httpResponse.getStatusLine().getStatusCode() < 400) {
						Header header = httpResponse
								.getFirstHeader("location");
						if (header != null) {
							realUrl = header.getValue();
						}
					}
				} else
					realUrl = url;

				// This request only provides the file name and total size; the bytes come from the
				// Range request below. A missing response, status line or entity, or a status of
				// 400 or above, ends the task as failed.
				HttpResponse httpResponse = connect(realUrl, true);
				if (httpResponse == null) {
					Logger.w("httpResponse is null");
					completed(null);
					return;
				}
				if (httpResponse.getStatusLine() == null) {
					Logger.w("download StatusLine is null");
					completed(null);
					return;
				}
				if (httpResponse.getStatusLine().getStatusCode() >= 400) {
					Logger.w("Code:"
							+ httpResponse.getStatusLine().getStatusCode());
					completed(null);
					return;
				}

				if (httpResponse.getEntity() == null) {
					Logger.w("get file size failed");
					completed(null);
					return;
				}

				fileName = getFileName(realUrl, httpResponse);
				downloadParams.setFilename(fileName);
				if (TextUtils.isEmpty(notifyFileName))
					notifyFileName = fileName;
				// Content-Length is truncated to int. An unknown length (-1) or zero fails the
				// check below.
				fileSize = (int) httpResponse.getEntity().getContentLength();
				Logger.d("Code:" + httpResponse.getStatusLine().getStatusCode()
						+ " fileName:" + fileName + " fileSize:" + fileSize);
				if (fileSize <= 0) {
					completed(null);
					return;
				}

				if (!fileDir.exists()) {
					fileDir.mkdirs();
				}

				File file = new File(fileDir, fileName);
				// A final file of exactly fileSize bytes counts as already downloaded; a final
				// file of any other size is deleted.
				if (file.exists() && file.length() == fileSize) {
					// With a UI callback, the task cleans up by itself and hands the file to
					// onApkExist, skipping completed() and its install prompt. Without one,
					// completed(file) starts the install flow.
					if (mUiCallBack != null) {
						taskMap.remove(packageName);
						notificationManager.cancel(downloadParams
								.getNotificationID());
						mRefreshHandler.postRefreshRequst();
						mUiCallBack.onApkExist(this, file);
					} else {
						completed(file);
					}
					return;
				} else {
					file.delete();
				}

				// Partial data lives in fileName + ".tmp". A .tmp file at least as large as
				// fileSize is recreated empty, since nothing is left to resume.
				File tmp = new File(fileDir, fileName + ".tmp");
				if (!tmp.exists()) {
					tmp.createNewFile();
				} else {
					if (tmp.length() >= fileSize) {
						tmp.delete();
						tmp.createNewFile();
					}
				}
				// The resume point is the current .tmp length. For example, 307200 bytes of a
				// 1048576-byte file gives the header "bytes=307200-", and writing starts at that
				// offset.
				startPos = (int) tmp.length();
				RandomAccessFile fos = new RandomAccessFile(tmp, "rw");
				fos.seek(startPos);

				httpResponse = null;
				// Same direct and proxied paths as connect(), with the Range header added.
				if (!Tools.isCmwap(appContext)) {
					realUrl = realUrl.replaceAll(" ", "%20");
					HttpGet httpRequest;
					try {
						httpRequest = new HttpGet(realUrl);
						httpRequest.addHeader("Range", "bytes=" + startPos
								+ "-");
						HttpParams httpParameters = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(
								httpParameters, 15000);
						HttpConnectionParams.setSoTimeout(httpParameters,
								30000);
						HttpClient client = new DefaultHttpClient(
								httpParameters);
						httpResponse = client.execute(httpRequest);
					} catch (Exception e) {
						e.printStackTrace();
						Logger.e(e.getMessage());
					}
				} else {
					try {
						URL U = new URL(realUrl);
						HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
						HttpHost target = new HttpHost(U.getHost(),
								U.getPort(), "http");

						realUrl = realUrl.replaceFirst("http://" + U.getHost(),
								"");
						HttpGet httpRequest = new HttpGet(realUrl);
						httpRequest.addHeader("Range", "bytes=" + startPos
								+ "-");
						HttpParams httpParameters = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(
								httpParameters, 15000);
						HttpConnectionParams.setSoTimeout(httpParameters,
								30000);
						HttpClient client = new DefaultHttpClient(
								httpParameters);
						client.getParams().setParameter(
								ConnRoutePNames.DEFAULT_PROXY, proxy);
						httpResponse = client.execute(target, httpRequest);
					} catch (Exception e) {
						e.printStackTrace();
						Logger.e(e.getMessage());
					}
				}

				if (httpResponse == null) {
					Logger.w("httpResponse is null");
					completed(null);
					return;
				}
				if (httpResponse.getStatusLine() == null) {
					Logger.w("download StatusLine is null");
					completed(null);
					return;
				}
				int code = httpResponse.getStatusLine().getStatusCode();
				Logger.d("Code:" + code + " fileName:" + fileName
						+ " fileSize:" + startPos);
				if (code >= 400) {
					completed(null);
					return;
				}
				if (httpResponse.getEntity() == null) {
					Logger.w("getEntity is null");
					completed(null);
					return;
				}
				if (code != 206 && startPos > 0) {
					// The server ignored the range and sends the whole file
					startPos = 0;
					// setLength(0) also moves the file pointer back to 0, so the full body is
					// written from the start.
					fos.setLength(0);
				}
				// received counts absolute bytes in the file, so progress is measured against the
				// full fileSize.
				received = startPos;
				byte[] buffer = new byte[1024];
				int len;
				InputStream inputStream = httpResponse.getEntity().getContent();
				try {
					// Reads 1 KB at a time until read() returns -1 or 0. Each chunk is written to
					// the .tmp file before progress is reported.
					while ((len = inputStream.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
						received += len;
						downloading(received, fileSize);
					}
				} finally {
					// Both streams are closed even on an I/O error, and the .tmp file keeps
					// whatever was written for the next resume.
					fos.close();
					inputStream.close();
				}
				// Tools.moveTo is given the final file and the .tmp file before completion is
				// reported with the final file.
				Tools.moveTo(file, tmp);
				completed(file);
				return;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Logger.e(e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				Logger.e(e.getMessage());
			}
			// Malformed URLs and I/O errors report failure through completed(null), which offers a
			// resume from the notification.
			completed(null);
			return;
		}

		/**
		 * NotificationManager calls are posted to mUiHandler, so they run on its Looper thread
		 * rather than the download thread.
		 */
		private void postNotify() {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					notificationManager.notify(downloadParams
							.getNotificationID(), mNotification);
				}
			});
		}

		public String getFileName(String url, HttpResponse httpResponse) {
			String fileName = lastPathSegment(url.substring(url
					.lastIndexOf('/') + 1));
			if (fileName == null) {
				org.apache.http.Header contentHeader = httpResponse
						.getFirstHeader("content-disposition");
				if (contentHeader != null) {
					// The greedy pattern takes everything after the last "filename=", so
					// "attachment; filename=x.apk" yields "x.apk". That value is then cut to its
					// last path segment as well.
					Matcher matcher = Pattern.compile(".*filename=(.*)")
							.matcher(contentHeader.getValue());
					if (matcher.find()) {
						String headerName = lastPathSegment(matcher.group(1));
						if (headerName != null)
							return headerName;
					}
				}
				fileName = UUID.randomUUID() + ".tmp";
			}
			return fileName;
		}

		/**
		 * Keeps only the text after the last '/' and then after the last '\', so "..\x.apk" gives
		 * "x.apk". Returns null for null, blank, "." or "..".
		 */
		private String lastPathSegment(String name) {
			if (name == null)
				return null;
			String base = name.substring(name.lastIndexOf('/') + 1);
			base = base.substring(base.lastIndexOf('\\') + 1);
			if ("".equals(base.trim()) || ".".equals(base.trim())
					|| "..".equals(base.trim()))
				return null;
			return base;
		}

		/**
		 * Notifies the listener and resets the throttle marks, so the first progress refresh waits
		 * at least 1.5 s and 4 KB. Then it shows a "getting file size" notification.
		 */
		private void start() {
			Logger.d("start");
			if (iDownloadLinstener != null)
				iDownloadLinstener.onStartDownload(url);
			updateTime = System.currentTimeMillis();
			updateDownloaded = 0;
			Intent intent = new Intent(appContext, Notification.class);
			PendingIntent contentIntent = PendingIntent.getActivity(appContext,
					0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mNotification.setLatestEventInfo(appContext, "正在下载:" + fileName,
					"正在获取文件大小...", contentIntent);
			postNotify();
			mRefreshHandler.postRefreshRequst();
		}

		private void downloading(int downloaded, int size) {
			// Uses long arithmetic because downloaded * 100 overflows int above about 21 MB. For
			// example, 524288 of 1048576 bytes gives 50; size is always positive here, because of
			// the earlier check.
			rate = (int) (downloaded * 100L / size);
			// The rate is stored on every chunk, even when the notification is not refreshed, so
			// readers of the params see current progress.
			downloadParams.setRate(rate);
			// Refresh the notification at most every 1.5 s and 4 KB
			if (((System.currentTimeMillis() - updateTime) < 1500)
					|| ((downloaded - updateDownloaded) < 4096))
				return;

			updateDownloaded = downloaded;
			updateTime = System.currentTimeMillis();

			Intent intent = new Intent(appContext, Notification.class);
			PendingIntent contentIntent = PendingIntent.getActivity(appContext,
					0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mNotification.setLatestEventInfo(appContext, "正在下载:"
					+ notifyFileName,
					"大小:" + Formatter.formatFileSize(appContext, size)
							+ ",已下载完成:" + rate + "%", contentIntent);
			postNotify();
			mRefreshHandler.postRefreshRequst();
		}

		/**
		 * Ends the task. It first removes the task from taskMap so the package can be downloaded
		 * again, then tells the listener and replaces the notification. A null file means failure:
		 * the notification becomes a resume entry that opens MFActivity in "redownload" mode with
		 * the params. A file means success: the file is set to mode 644, and MFActivity is started
		 * at once in "install" mode, with the same intent also behind the notification.
		 */
		private void completed(File file) {
			Logger.d("completed:" + file);
			taskMap.remove(packageName);
			if (iDownloadLinstener != null)
				iDownloadLinstener.onDownloadCompleted(url, file);
			if (file == null) {
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				mNotification.defaults = Notification.DEFAULT_SOUND;
				mNotification.icon = android.R.drawable.stat_sys_download_done;
				Intent intent = new Intent(appContext, MFActivity.class);
				intent.putExtra("mode", "redownload");
				intent.putExtra(DownloadParams.NAME, downloadParams);

				mNotification.tickerText = "下载中断,已下载:" + rate + "%...点击续传";
				// adId is the PendingIntent request code, so tasks with different adId keep
				// separate intents. FLAG_UPDATE_CURRENT makes a later intent with the same adId
				// replace the extras.
				PendingIntent contentIntent = PendingIntent.getActivity(
						appContext, downloadParams.adId, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				mNotification.setLatestEventInfo(appContext, notifyFileName,
						"下载中断,已下载:" + rate + "%...点击续传", contentIntent);
			} else {
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				mNotification.defaults = Notification.DEFAULT_SOUND;
				mNotification.icon = android.R.drawable.stat_sys_download_done;
				setFileMode(file, "644");
				Intent intent = new Intent(appContext, MFActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("mode", "install");
				intent.putExtra(DownloadParams.NAME, downloadParams);
				// Started from the application context, which is why this intent carries
				// FLAG_ACTIVITY_NEW_TASK.
				appContext.startActivity(intent);
				mNotification.tickerText = "下载完成";
				PendingIntent contentIntent = PendingIntent.getActivity(
						appContext, downloadParams.adId, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				mNotification.setLatestEventInfo(appContext, notifyFileName,
						"下载完成,点击安装", contentIntent);
			}
			// Posts the final notification under the same id, replacing the progress one, and asks
			// for a UI refresh.
			postNotify();
			mRefreshHandler.postRefreshRequst();
		}

	}
}
