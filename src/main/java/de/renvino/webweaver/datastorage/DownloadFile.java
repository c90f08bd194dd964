/*
 * Downloads a URL through the system DownloadManager and, in open mode, shows the finished file in
 * another app. downloadFile replaces the completion receiver, picks and cleans the file name,
 * enqueues the request and keeps its id in enqueue; a background thread then feeds the progress
 * dialog from that id. On each completion broadcast the receiver checks the same id, opens the
 * file on success when the open flag is set, remembers it for deletePreviousFile, then unregisters
 * and notifies downloadFileInterface. Only one download is tracked at a time, since a new call
 * overwrites enqueue and the receiver.
 */
package de.renvino.webweaver.datastorage;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import de.renvino.webweaver.MasterActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.interfaces.DownloadFileInterface;
import de.renvino.webweaver.utility.UploadHelper;

import java.io.File;

public class DownloadFile {
	private static final String DEBUG_TAG = "DownloadFile";
	public DownloadFileInterface downloadFileInterface = null;	
	private boolean downloadFileAndOpen;
	private Context context;
	private DownloadManager downloadManager;
	/**
	 * Id returned by DownloadManager.enqueue for the current download; the receiver, the progress
	 * thread and cancelDownload all look it up by this value.
	 */
	private long enqueue;
	private BroadcastReceiver receiver;
	/**
	 * Only the most recently opened file is kept; each open replaces it.
	 */
	private File deleteFile;
	private String fileName;
	private MasterActivity mActivity;
	
	public DownloadFile(MasterActivity context) {
		this.context = context;
		this.mActivity = context;
		fileName = "";
		
		setDownloadFileAndOpen(false);
	}
	
	private void createReceiver(final DownloadManager downloadManager) {
		Log.d(DEBUG_TAG, "createReceiver()");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(DEBUG_TAG, "onReceive");
				String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					DownloadManager.Query query = new DownloadManager.Query();
					// The broadcast's own download id is not read; the status is looked up for
					// enqueue instead, and if that download is neither successful nor failed,
					// nothing happens and the receiver stays registered.
					query.setFilterById(enqueue);
					Cursor c = null;
					if (downloadManager == null) {
						Log.d(DEBUG_TAG, "DownloadManager == null");
					} else {
						c = downloadManager.query(query);
						if (c.moveToFirst()) {
							int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
							Log.d(DEBUG_TAG, "DownloadManager.COLUMN_STATUS: " + c.getInt(columnIndex));
							if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
								Log.d(DEBUG_TAG, "DownloadManager.COLUMN_STATUS: SUCCESSFUL");
								if (downloadFileAndOpen) {
									Log.d(DEBUG_TAG, "Download completed. Opening file!");
									try {
										Log.d(DEBUG_TAG, "file: " + fileName);
										Log.d(DEBUG_TAG, "data: " + Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getEncodedPath());
										Uri uri = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
										File file = new File(uri.getPath());
										if (file.exists()) {
											Intent i = new Intent(Intent.ACTION_VIEW);
											String mimeType = UploadHelper.getMimeType(uri.getPath());
											// The viewer gets a content URI from FileProvider; the
											// authority must match a provider declared for the
											// app, or getUriForFile throws
											// IllegalArgumentException.
											uri = FileProvider.getUriForFile(context, "de.renvino.webweavervhscloud.provider", file);
											i.setDataAndType(uri, mimeType);
											// NEW_TASK is needed because the receiver's context
											// may not be an activity, and the read grant lets the
											// viewing app open the content URI.
											i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
											context.startActivity(i);
											addFileForDelete(file);
										} else {
											Log.d(DEBUG_TAG, "file: " + fileName + " could not be downloaded to ");
											Log.d(DEBUG_TAG, "path: " + file.getAbsolutePath());
										}
									} catch (android.content.ActivityNotFoundException ex) {
										// startActivity throws this when no installed app handles
										// the MIME type.
										Toast.makeText(mActivity, R.string.info_no_activity, Toast.LENGTH_LONG).show();
										ex.printStackTrace();
									}
								} else {
									Log.d(DEBUG_TAG, "Broadcast Received upon download complete!");
								}
								// The receiver is unregistered and the listener notified once the
								// download has finished, successfully or not.
								unregisterReceiver();
								if (downloadFileInterface != null) {
									downloadFileInterface.downloadFileInterfaceDownloadCompleted();
								}
							} else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
								Log.d(DEBUG_TAG, "DownloadManager.COLUMN_STATUS: FAIL");
								unregisterReceiver();
								if (downloadFileInterface != null) {
									downloadFileInterface.downloadFileInterfaceDownloadCompleted();
								}
							}
						}
						c.close();
					}
				}
			}
		};	
	}
	
	private void showProgressIndicator() {
		if (mActivity.spinnerDialog != null) {
			// Polls on a background thread until the status leaves pending or running, or the
			// query returns null or no row (the download was cancelled or removed). Progress is
			// posted to the UI thread.
			Thread t = new Thread(new Runnable() {
				public void run() {				
					boolean downloading = true;
					while (downloading) {
						DownloadManager.Query q = new DownloadManager.Query();
						q.setFilterById(enqueue);
						Cursor cursor = downloadManager.query(q);
						if (cursor != null) {
							cursor.moveToFirst();
							if (!cursor.isAfterLast()) {
								int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
								if ((status == DownloadManager.STATUS_PENDING) || (status == DownloadManager.STATUS_RUNNING)) {
									int bytes_so_far = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
									int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
									if (bytes_total == 0) {
										bytes_total = bytes_so_far;
									}
									// Progress in percent: 250 of 1000 bytes gives 25. An unknown
									// total of 0 is replaced by the bytes so far, which reads as
									// 100 percent, and 0 of 0 also gives 100.
									final int dl_progress = bytes_total > 0 ? (bytes_so_far * 100) / bytes_total : 100;
									// Dialog updates must run on the UI thread; the dialog is
									// checked again there because it may have been closed in the
									// meantime.
									mActivity.runOnUiThread(new Runnable(){
										public void run() {
											if (mActivity.spinnerDialog != null) {
												mActivity.spinnerDialog.getProgressDialog().setProgress(dl_progress);
											}
										}
									});
								} else {
									downloading = false;
								}
							} else {
								downloading = false;
							}
							cursor.close();
						} else {
							downloading = false;
						}
					}
				}
			});
			t.start();
		}
	}
	
	/**
	 * remember the file so it can be deleted later
	 * 
	 * @param file
	 */
	private void addFileForDelete(File file) {
		deleteFile = file;
	}
	
	/**
	 * delete the previously downloaded file
	 */
	public void deletePreviousFile() {
		if (deleteFile != null) {
			// The result of delete is not checked; the reference is cleared either way, so a
			// second call does nothing.
			deleteFile.delete();
			deleteFile = null;
		}
	}
	
	private void registerReceiver() {
		Log.d(DEBUG_TAG, "registerReceiver()");
		context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));		
	}
	
	private void unregisterReceiver() {
		Log.d(DEBUG_TAG, "unregisterReceiver()");
		if (receiver != null) {
			// Clearing the field makes repeated calls harmless, since unregistering a receiver
			// that is not registered throws IllegalArgumentException.
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	/**
	 * downloads a file into the download directory
	 * @param url the url of the file to be download
	 */
	public void downloadFile(Context context, String url) {
		Log.d(DEBUG_TAG, "downloadFile()");
		Log.d(DEBUG_TAG, "downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE);");
		downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		// A receiver still registered for an earlier download is released before it is replaced.
		unregisterReceiver();
		createReceiver(downloadManager);
		registerReceiver();

		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
		Cursor cursor = downloadManager.query(query);
		if (cursor != null) {
			cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		// Open-mode downloads go to a temp subfolder of the public Downloads directory, which is
		// created here if missing.
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
		File tempFolder = new File(path, "temp");
		if (tempFolder.exists() == false) {
			tempFolder.mkdirs();
		}
	
		if ((fileName == null) || fileName.isEmpty()) {
			Toast.makeText(context, "Der Dateiname ist leer", Toast.LENGTH_LONG).show();
			// Without a name set, the last URL segment is used, e.g. a URL ending in
			// /docs/report.pdf gives report.pdf. The cleaned name stays in the field and is reused
			// by later calls until setFileName changes it.
			fileName = url.substring(url.lastIndexOf('/') + 1);
		}
		
		// Everything except letters, digits, underscore and dot is dropped, so my file (1).pdf
		// becomes myfile1.pdf.
		fileName = fileName.replaceAll("[^0-9a-zA-Z_.]","");
		try {
			// Open mode saves to Downloads/temp without a completion notification; otherwise the
			// file goes straight to Downloads and its notification stays after completion.
			if (downloadFileAndOpen) {
				enqueue = downloadManager.enqueue(new DownloadManager.Request(Uri.parse(url))
					.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "temp/" + fileName));
			} else {
				enqueue = downloadManager.enqueue(new DownloadManager.Request(Uri.parse(url))
				.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
				.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName));
			}
			showProgressIndicator();
		} catch (IllegalArgumentException e) {
			Toast.makeText(context, "Your Downloadmanager seems to be disabled", Toast.LENGTH_LONG).show();
		}
	}
	

	/**
	 * Downloads a file from the web server and
	 * opens it once the download is complete
	 * @param url the url of the file to be downloaded
	 */
	public void downloadFileAndOpen(Context context, String url) {
		Log.d(DEBUG_TAG, "downloadFileAndOpen()");
		// The flag stays set after this call, so later plain downloadFile calls also open their
		// file until setDownloadFileAndOpen(false) is called.
		setDownloadFileAndOpen(true);
		downloadFile(context, url);
	}
	
	/**
	 * aborts the current download
	 */
	public void cancelDownload() {
		// Before the first downloadFile call downloadManager is null, so nothing happens.
		if (downloadManager != null) {
			downloadManager.remove(enqueue);
		}
	}
	
	public boolean isDownloadFileAndOpen() {
		return downloadFileAndOpen;
	}

	public void setDownloadFileAndOpen(boolean downloadFileAndOpen) {
		this.downloadFileAndOpen = downloadFileAndOpen;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getEnqueue() {
		return enqueue;
	}

	public DownloadManager getDownloadManager() {
		return downloadManager;
	}

	public BroadcastReceiver getReceiver() {
		return receiver;
	}
}
