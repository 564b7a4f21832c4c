/*
 * Listens to one download's callbacks, mirrors its state into a shared FileModel and a
 * NotificationCompat builder, and sends the model over LocalBroadcastManager tagged with the list
 * position so a screen can refresh the matching row. Each callback sets builder text and progress
 * and calls updateNotification. onConnecting, onProgress, onFailed, onDownloadPaused and
 * onCompleted also set a numeric status on the model and broadcast it. onProgress updates the
 * model on every call but broadcasts at most once per 500 ms. onCompleted renames the temporary
 * file inside DownloadService.downloadDir, so it relies on the service having set that static
 * field.
 */
package com.drabedex.android.ibaby.down;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.drabedex.android.ibaby.R;
import com.drabedex.android.ibaby.common.AppUtils;
import com.drabedex.android.ibaby.domain.FileModel;
import com.drabedex.android.ibaby.download.DownloadException;
import com.drabedex.android.ibaby.download.DownloadListener;
import com.drabedex.android.ibaby.download.util.DownloadLogger;
import com.drabedex.android.ibaby.download.util.SizeFormatter;
import com.drabedex.android.ibaby.internal.util.DebugLog;

import java.io.File;
import java.io.IOException;

/**
 * Download listener that keeps the download model and a notification builder
 * up to date and broadcasts the model's state.
 */
public class DownloadNotifier implements DownloadListener {
   /**
    * List position of the item; sent as "extra_position" in every broadcast and used as the
    * notification id when a cancel clears the notification.
    */
   private int position ;
   /**
    * Model passed in by the service and changed in place by each status-changing callback; this
    * same instance is what every broadcast carries.
    */
   private FileModel model ;
	
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManagerCompat notificationManager;
	private LocalBroadcastManager broadcastManager ;
	/**
	 * Time of the last progress broadcast in milliseconds; 0 means no progress has arrived yet.
	 */
	private long lastNotifyTime ;
	Context context;
	
	public DownloadNotifier(int position,FileModel model,NotificationManagerCompat notificationManager,Context context) {
		this.position = position;
		this.model = model ;
		this.notificationManager = notificationManager ;
		this.broadcastManager = LocalBroadcastManager.getInstance(context);
		this.context=context;
		notificationBuilder = new NotificationCompat.Builder(context);
	}
	
	/**
	 * Uses the same action and extra keys as DownloadService.sendDownloadBroadcast, so one
	 * receiver handles both; every caller passes the model field.
	 */
	private void sendModelBroadcast(FileModel model){
		Intent intent = new Intent();
		intent.setAction("com.drabedex.android.ibaby:action_download_broad_cast");
		intent.putExtra("extra_position", this.position);
		intent.putExtra("extra_app_info", model);
		
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void updateNotification() {
		// The notification is not posted
	}

	@Override
	public void onStart() {
		DownloadLogger.log(DownloadService.logTag, "onStart()");
		
		notificationBuilder
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(model.getName())
			.setContentText("Init Download")
			.setProgress(100, 0, true)
			.setTicker(
					"Start download " + model.getName());
		updateNotification();
	}

	@Override
	public void onProgress(long downloadSoFar, long totalSize, int progress) {
		// The first progress call only starts the clock: the difference below is then 0, so no
		// broadcast happens until a later call arrives more than 500 ms on.
		if(this.lastNotifyTime == 0){
			this.lastNotifyTime = System.currentTimeMillis() ;
		}
		// Model fields are refreshed on every call, even when throttled, so any later broadcast
		// carries the latest progress and size text.
		model.setStatus(3);
		model.setProgress(progress);
		model.setDownloadPerSize(SizeFormatter.format(downloadSoFar, totalSize));
		
		long currentTimeMillis = System.currentTimeMillis() ;
		
		// Strictly greater than 500: with lastNotifyTime at 1000, a call at 1500 is skipped, and
		// one at 1501 broadcasts and moves lastNotifyTime to 1501.
		if(currentTimeMillis - this.lastNotifyTime > 500){
			DownloadLogger.log(DownloadService.logTag, "onProgress()");
			
			notificationBuilder
				.setContentText(
						"Downloading");
			notificationBuilder.setProgress(100, progress, false);
			updateNotification();
			this.sendModelBroadcast(model);
			
			this.lastNotifyTime = currentTimeMillis ;
		}
	}

	@Override
	public void onConnected(long totalSize, boolean isRangeRequestSupported) {
		DownloadLogger.log(DownloadService.logTag, "onConnected()");
		
		notificationBuilder
			.setContentText(
					"Connected")
			.setProgress(100, 0, true);
		updateNotification();
		
	}

	@Override
	public void onFailed(DownloadException e) {
		DownloadLogger.log(DownloadService.logTag, "onFailed()");
		
		e.printStackTrace();
		
		notificationBuilder
			.setContentText("Download Failed");
		notificationBuilder.setTicker(model.getName()+" download failed");
		notificationBuilder
			.setProgress(100, model.getProgress(), false);
		updateNotification();
		model.setStatus(5);
		this.sendModelBroadcast(model);
    	}

	@Override
	public void onConnecting() {
		DownloadLogger.log(DownloadService.logTag, "onConnecting()");
		
		notificationBuilder.setContentText("Connecting").setProgress(100, 0,           true);
		updateNotification();
		model.setStatus(1);
		this.sendModelBroadcast(model);
	}

	@Override
	public void onCompleted() {
		DownloadLogger.log(DownloadService.logTag, "onCompleted()");
		
		notificationBuilder
			.setContentText("Download Complete");
	            // A maximum of 0 with indeterminate false removes the progress bar from the
	            // notification.
	            notificationBuilder .setProgress(0,0,false);
	        notificationBuilder.setTicker(model.getName()+" download Complete");
		updateNotification();


        // These preference writes run before the rename, so they happen whether or not the rename
        // succeeds.
        AppUtils.setDownState(context,"1");
        AppUtils.putInt(context,1,"fragment_page_down_num");
		
		// Names must match those built in DownloadService.startDownload; for a formatted name
		// "abc" the temporary file is "abc.mp4.download" and the final file "abc.mp4".
		String formatUrlName=AppUtils.formatUrlName(model.getUrl());
		String tempFileName=formatUrlName+".mp4.download";
		String fileName=formatUrlName+".mp4";
		
        File tempFile = new File(DownloadService.downloadDir, tempFileName);
        File file = new File(DownloadService.downloadDir, fileName);
        // Rename the file; a failed rename is reported as a failed download, not as complete
        if (!tempFile.renameTo(file)) {
            // onFailed sets status 5 and broadcasts, and the return keeps the completed status and
            // progress from being applied.
            onFailed(new DownloadException(new IOException("Cannot rename " + tempFile)));
            return;
        }

		// Set after the rename, so the completed broadcast follows it.
		model.setStatus(6);
		// Progress is forced to 100 whatever value the last throttled update left.
		model.setProgress(100);
		this.sendModelBroadcast(model);
	}

	@Override
	public void onDownloadPaused() {
        DebugLog.log("=6=DownloadService========onDownloadPaused="); 
		DownloadLogger.log(DownloadService.logTag, "onDownloadPaused()");
		
		notificationBuilder.setContentText("Download Paused");
		notificationBuilder.setTicker(model.getName()+" download Paused");
		updateNotification();
		
		model.setStatus(4);
		this.sendModelBroadcast(model);
	}

	@Override
	public void onDownloadCanceled() {
		DownloadLogger.log(DownloadService.logTag, "onDownloadCanceled()");
		
		notificationBuilder.setContentText("Download Canceled");
		notificationBuilder.setTicker(model.getName()+" download Canceled");
		updateNotification();
		
		// Only clears the notification with id position; the model status is not changed and
		// nothing is broadcast.
		notificationManager.cancel(this.position);
		
	}
}
