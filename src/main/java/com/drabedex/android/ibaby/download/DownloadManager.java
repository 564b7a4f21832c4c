/*
 * Runs HTTP downloads into files, each task on a thread of its own, and lets callers pause, resume
 * or cancel them by tag. download files a new Task in the map and starts it. The Task's loop
 * checks the volatile stop flag before every 8 KB read, so pause and cancel only set the flag and
 * the transfer stops at the next block. resume restarts a stopped task with a Range request from
 * the length of its partial file. A task leaves the map when it completes or is canceled; paused
 * and failed tasks stay so they can be resumed.
 */
package com.drabedex.android.ibaby.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One manager per process. Every task runs on a thread of its own and is filed under the id
 * that getDownloadId gives its tag.
 */
public class DownloadManager {

    private static DownloadManager instance;

    /**
     * Concurrent because task threads remove finished tasks while callers look up entries and
     * iterate.
     */
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public String getDownloadId(String tag) {
        // The id is the tag's String.hashCode as decimal text, so "a" gives "97"; tags with equal
        // hashes share one map slot.
        return String.valueOf(tag.hashCode());
    }

    public void download(DownloadRequest request, String tag, DownloadListener listener) {
        Task task = new Task(request, listener);
        // A second download under the same id replaces the map entry, but the earlier task's
        // thread is not stopped.
        tasks.put(getDownloadId(tag), task);
        task.start(false);
    }

    public void pause(String tag) {
        Task task = tasks.get(getDownloadId(tag));
        if (task != null) {
            // Only sets the flag; the task's thread sees it before its next read and then calls
            // onDownloadPaused.
            task.stop = Task.PAUSE;
        }
    }

    public void pauseAll() {
        for (Task task : tasks.values()) {
            task.stop = Task.PAUSE;
        }
    }

    /**
     * A paused or failed task goes on from its partial file.
     */
    public void resume(String tag) {
        Task task = tasks.get(getDownloadId(tag));
        // A running task is left alone, so a repeated resume starts no second thread; a completed
        // or canceled task is no longer in the map and nothing happens.
        if (task != null && !task.running) {
            task.start(true);
        }
    }

    public void cancel(String tag) {
        cancelTask(tasks.remove(getDownloadId(tag)));
    }

    public void cancelAll() {
        // The key view of a ConcurrentHashMap tolerates removal during iteration, so each entry
        // can be removed as it is visited.
        for (String id : tasks.keySet()) {
            cancelTask(tasks.remove(id));
        }
    }

    /**
     * A running task stops and cleans up on its own thread; any other is cleaned up here.
     */
    private void cancelTask(Task task) {
        if (task == null) {
            return;
        }
        // A running task sees CANCEL before its next read and then calls canceled on its own
        // thread.
        task.stop = Task.CANCEL;
        if (!task.running) {
            // A paused or failed task has no thread, so its partial file is deleted and
            // onDownloadCanceled is sent from here.
            task.canceled();
        }
    }

    public boolean isDownloading(String id) {
        Task task = tasks.get(id);
        // Expects the id from getDownloadId, not the tag itself.
        return task != null && task.running;
    }

    public List<DownloadRequest> getRunningTasks() {
        List<DownloadRequest> running = new ArrayList<>();
        for (Task task : tasks.values()) {
            if (task.running) {
                running.add(task.request);
            }
        }
        return running;
    }

    private class Task implements Runnable {

        /**
         * Values for stop; 0 means the transfer goes on.
         */
        static final int PAUSE = 1;
        static final int CANCEL = 2;

        final DownloadRequest request;
        final DownloadListener listener;
        volatile boolean running;
        volatile int stop;
        /**
         * Written before Thread.start, which makes it visible to run without volatile.
         */
        boolean resume;

        Task(DownloadRequest request, DownloadListener listener) {
            this.request = request;
            this.listener = listener;
        }

        void start(boolean resume) {
            this.resume = resume;
            // stop and running are set before the thread starts, so a pause sent right after start
            // is not lost and resume already sees the task as busy.
            stop = 0;
            running = true;
            new Thread(this).start();
        }

        void canceled() {
            // The same file that run writes to: request.name in request.folder.
            new File(request.folder, request.name).delete();
            listener.onDownloadCanceled();
        }

        @Override
        public void run() {
            File file = new File(request.folder, request.name);
            // On resume the transfer goes on from the bytes already on disk; a 150000-byte partial
            // file asks for "bytes=150000-".
            long soFar = resume ? file.length() : 0;
            listener.onStart();
            listener.onConnecting();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.uri).openConnection();
                if (soFar > 0) {
                    connection.setRequestProperty("Range", "bytes=" + soFar + "-");
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code + " for " + request.uri);
                }
                // A server that ignores the Range header sends the whole file again.
                if (code == HttpURLConnection.HTTP_OK) {
                    soFar = 0;
                }
                // On a 206 answer the content length counts only the remaining bytes, so the kept
                // bytes are added back: 150000 kept plus 259600 sent gives 409600. With nothing
                // kept and an unknown length of -1, total is -1 and progress stays 0.
                long total = soFar + connection.getContentLengthLong();
                listener.onConnected(total, code == HttpURLConnection.HTTP_PARTIAL
                        || "bytes".equals(connection.getHeaderField("Accept-Ranges")));
                request.folder.mkdirs();
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file, soFar > 0)) {
                    int read;
                    // stop is tested before every read, so a pause or cancel takes effect after at
                    // most one more 8 KB block.
                    while (stop == 0 && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        soFar += read;
                        // The percentage is computed in long before narrowing: 204800 of 409600
                        // gives 50.
                        listener.onProgress(soFar, total, total > 0 ? (int) (soFar * 100 / total) : 0);
                    }
                }
                // Cleared before the callbacks, so a resume called from one of them finds the task
                // stopped.
                running = false;
                if (stop == CANCEL) {
                    canceled();
                } else if (stop == PAUSE) {
                    listener.onDownloadPaused();
                } else {
                    // Only a completed task removes itself; values().remove drops the entry that
                    // holds this task, whatever its id.
                    tasks.values().remove(this);
                    listener.onCompleted();
                }
            } catch (IOException e) {
                // A failed task stays in the map with its partial file, so resume can go on from
                // there.
                running = false;
                listener.onFailed(new DownloadException(e));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
