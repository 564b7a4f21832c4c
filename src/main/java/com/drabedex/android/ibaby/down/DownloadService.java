/*
 * Runs as a started service that receives download commands as intents carrying an action string
 * plus position, tag and serialized FileModel extras, and dispatches them in onStartCommand to the
 * DownloadManager singleton. The static action helpers build some of those intents for callers.
 * startDownload resolves the storage folder, writes the static downloadDir and hands the manager a
 * request together with a new DownloadNotifier. The notifier reads downloadDir again when a
 * download completes, so that field is state shared between the two classes. Two commands only
 * rebroadcast their extras to local receivers, and destroying the service pauses all downloads.
 */
package com.drabedex.android.ibaby.down;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.drabedex.android.ibaby.common.AppUtils;
import com.drabedex.android.ibaby.domain.FileModel;
import com.drabedex.android.ibaby.download.DownloadManager;
import com.drabedex.android.ibaby.download.DownloadRequest;
import com.drabedex.android.ibaby.download.RequestBuilder;

import java.io.File;

public class DownloadService extends Service {

    private DownloadManager downloadManager;

    private NotificationManagerCompat notificationManager;

    /**
     * Package-visible so DownloadNotifier logs under the same tag.
     */
    static final String logTag = DownloadService.class.getSimpleName();

    /**
     * Set in onCreate and overwritten by every startDownload; DownloadNotifier reads whatever
     * value it holds when a download finishes.
     */
    static File downloadDir;

    /**
     * An empty storage path falls back to the default path. Otherwise, when checkPath accepts it,
     * the resolved path has "/qinbao" stripped because "qinbao/mp4" is appended below, so
     * "/x/qinbao" becomes "/x" and the folder "/x/qinbao/mp4".
     */
    private void startDownload(int position, FileModel model, String downID) {
        String formatUrlName = AppUtils.formatUrlName(model.getUrl());
        // Downloads are written under a temporary name and renamed when complete
        String tempFileName = formatUrlName + ".mp4.download";
        String path = AppUtils.getStoragePath(this);
        if (path.length() == 0) {
            path = AppUtils.getDefaultPath();
        } else {
            if (AppUtils.checkPath(path)) {
                path = AppUtils.resolvePath(path, this).replace("/qinbao", "");
                System.out.println("=================downpath33=" + path);
            }
        }
        System.out.println("=================downpath22=" + path);
        downloadDir = new File(path, "qinbao/mp4");
        // The request names the temporary file; DownloadNotifier.onCompleted rebuilds the same
        // name to rename it.
        DownloadRequest request = new RequestBuilder()
                .setName(tempFileName)
                .setUri(model.getUrl())
                .setFolder(downloadDir)
                .build();
        // downID is the tag extra from the intent and serves as the manager's download id; each
        // call gets its own notifier bound to this position and model.
        downloadManager.download(request, downID, new DownloadNotifier(position, model, notificationManager, getApplicationContext()));

    }

    /**
     * startService creates the service on first use, so onCreate runs and prepares the folder
     * before this command is handled.
     */
    public static void actionDownload(Context context, int position, String tag, FileModel model) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.drabedex.android.ibaby:action_download");
        intent.putExtra("extra_position", position);
        intent.putExtra("extra_tag", tag);
        intent.putExtra("extra_app_info", model);
        context.startService(intent);
    }

    public static void actionComplete(Context context, FileModel model) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.drabedex.android.ibaby:action_Complete");
        // Position is always 0 here, and sendDownloadBroadcast also sends 0.
        intent.putExtra("extra_position", 0);
        intent.putExtra("extra_app_info", model);
        context.startService(intent);
    }

    /**
     * Carries only the tag; onStartCommand then reads position 0 and a null model, which the
     * cancel branch does not use.
     */
    public static void actionCancel(Context context, String tag) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.drabedex.android.ibaby:action_cancel");
        intent.putExtra("extra_tag", tag);
        context.startService(intent);
    }

    /**
     * Looks up the id for the tag. If that id is downloading and any task is running, every task
     * is paused, not only this one; if it is downloading but no task runs, a fresh download
     * starts; otherwise the tag is resumed.
     */
    private void toggleDownload(int position, FileModel model, String tag) {
        String downloadId = downloadManager.getDownloadId(tag);
        if (downloadManager.isDownloading(downloadId)) {
            System.out.println("==============11==");
            if (downloadManager.getRunningTasks().size() > 0) {
                System.out.println("==============22==");
                downloadManager.pauseAll();// pause all
            } else {
                System.out.println("==============33==");
                startDownload(position, model, tag);
            }
        } else {
            System.out.println("==============44==");
            downloadManager.resume(tag);
        }
    }

    public static void actionAlertShow(Context context, String tag) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.drabedex.android.ibaby:action_alert_show");
        intent.putExtra("extra_tag", tag);
        context.startService(intent);
    }

    private void pauseDownload(String tag) {
        downloadManager.pause(tag);
    }

    private void pauseAll() {
        downloadManager.pauseAll();
    }

    /**
     * onStartCommand passes the "extra_tag" value here.
     */
    private void cancelDownload(String downloadId) {
        downloadManager.cancel(downloadId);
    }

    private void cancelAll() {
        downloadManager.cancelAll();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Computes the same folder as startDownload and creates it if absent; startDownload does
        // not create it itself.
        downloadManager = DownloadManager.getInstance();
        notificationManager = NotificationManagerCompat.from(getApplicationContext());

        String path = AppUtils.getStoragePath(this);
        if (path.length() == 0) {
            path = AppUtils.getDefaultPath();
        } else {
            if (AppUtils.checkPath(path)) {
                path = AppUtils.resolvePath(path, this).replace("/qinbao", "");
            }
        }
        downloadDir = new File(path, "qinbao/mp4");

        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        downloadManager.pauseAll();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The system can restart a sticky service with a null intent, in which case nothing is
        // dispatched.
        if (intent != null) {
            String action = intent.getAction();

            // Missing extras give position 0, a null model and a null tag; each branch reads only
            // the ones its action needs.
            int position = intent.getIntExtra("extra_position", 0);
            FileModel model = (FileModel) intent.getSerializableExtra("extra_app_info");
            String downID = intent.getStringExtra("extra_tag");

            if (action.equals("com.drabedex.android.ibaby:action_download")) {
                startDownload(position, model, downID);
            } else if (action.equals("com.drabedex.android.ibaby:action_pause")) {
                pauseDownload(downID);
            } else if (action.equals("com.drabedex.android.ibaby:action_cancel")) {
                cancelDownload(downID);
            } else if (action.equals("com.drabedex.android.ibaby:action_pause_all")) {
                pauseAll();
            } else if (action.equals("com.drabedex.android.ibaby:action_cancel_all")) {
                cancelAll();
            } else if (action.equals("com.drabedex.android.ibaby:action_pause_all_other")) {
                toggleDownload(position, model, downID);
            } else if (action.equals("com.drabedex.android.ibaby:action_alert_show")) {
                sendAlertBroadcast(downID);
            } else if (action.equals("com.drabedex.android.ibaby:action_Complete")) {
                sendDownloadBroadcast(model);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Uses the same action and extra keys as DownloadNotifier's model broadcast, with position 0.
     */
    void sendDownloadBroadcast(FileModel model) {
        Intent intent = new Intent();
        intent.setAction("com.drabedex.android.ibaby:action_download_broad_cast");
        intent.putExtra("extra_app_info", model);
        intent.putExtra("extra_position", 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    void sendAlertBroadcast(String tag) {
        Intent intent = new Intent();
        intent.setAction("com.drabedex.android.ibaby:action_alert_show");
        intent.putExtra("extra_tag", tag);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

}
