/*
 * Downloads files over HTTP into local files, resuming from a byte offset with a Range request and
 * persisting progress through DBManager. A start command may carry a FileInfo under "data", which
 * is queued as a DownTask on the thread pool, and a "type" of 1 to pause every queued or running
 * task or 2 to pause the one named by "id". A DownTask saves and broadcasts its state at most once
 * every 500 ms, checks the MD5 when one is given, and ends with its row marked FINSH or PAUSE.
 * Commands add to the tasks map while pool threads remove from it, and each task's exit decides
 * whether the service stops.
 */
package com.garneno.b2b.down.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.garneno.b2b.down.R;
import com.garneno.b2b.down.db.DBManager;
import com.garneno.b2b.down.db.FileInfo;
import com.garneno.b2b.down.utils.DUtils;
import com.garneno.b2b.down.utils.DownloadHelper;
import com.garneno.b2b.down.utils.FileUtils;
import com.garneno.b2b.down.utils.ToastUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs at most three downloads at once. The tasks map holds queued and running tasks by id; it
 * blocks duplicates, and the service stops itself once the map is empty.
 */
public class DownloadService extends Service {
    /**
     * Created in onCreate and shut down in onDestroy. It has three threads, so a fourth task waits
     * in the pool's queue.
     */
    ExecutorService pool;
    /**
     * Concurrent because commands add to it and iterate over it on the main thread, while
     * finishing tasks remove themselves from pool threads.
     */
    private ConcurrentHashMap<String, DownTask> tasks = new ConcurrentHashMap<>();
    /**
     * The id of the latest start command: stopSelf with it leaves the service running when a newer
     * command has come in.
     */
    private volatile int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        pool = Executors.newFixedThreadPool(3);
        // Rows still marked EXCUTE when the service is created are set to PAUSE before any new
        // task runs.
        DBManager.getInstance().updateTaskStatus();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null) {
            FileInfo info = (FileInfo) intent.getSerializableExtra("data");
            // A null FileInfo, one whose status is FINSH, or an id already in the map starts
            // nothing. The entry is added before submit, so a second command for the same id is
            // refused even before the task runs.
            if (info != null && info.getStatus() != FileInfo.FINSH && !tasks.containsKey(info.getId())) {
                DownTask task = new DownTask(info);
                tasks.put(info.getId(), task);
                pool.submit(task);
            }

            // Pause commands are handled after any queueing above, so one intent can both add a
            // task and pause it. A missing type reads as -1 and does nothing.
            int type = intent.getIntExtra("type", -1);
            switch (type) {
                case 1:
                    if (!tasks.isEmpty()) {
                        // With ids 1000 and 1001 queued, the buffer becomes "1000,1001,". The
                        // toast shows it with the trailing comma, which is then dropped so
                        // pauseTask gets "1000,1001".
                        StringBuffer buffer = new StringBuffer();
                        Iterator<Map.Entry<String, DownTask>> iterator = tasks.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, DownTask> entry = iterator.next();
                            buffer.append(entry.getKey()).append(",");
                            // Only the flag is set. A task notices it after writing its next
                            // chunk, and a task still waiting in the pool queue stays there.
                            entry.getValue().setStop(true);
                        }
                        if (buffer.length() > 0) {
                            ToastUtils.showToast(DUtils.getInstance().getContext().getString(R.string.download_pause, buffer.toString()));
                            buffer.deleteCharAt(buffer.length() - 1);
                            DBManager.getInstance().pauseTask(buffer.toString());
                        }
                    }
                    break;
                case 2:
                    String id = intent.getStringExtra("id");
                    DownTask task = tasks.get(id);
                    if (task != null) {
                        // An unknown id is ignored. The row is not touched here; the task writes
                        // PAUSE itself once it sees the flag.
                        task.setStop(true);
                    }
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One download. stop is volatile because it is set on the main thread and read on the pool
     * thread running run.
     */
    private class DownTask implements Runnable {
        private FileInfo info;
        private volatile boolean stop;

        public DownTask(FileInfo info) {
            this.info = info;
        }

        public void setStop(boolean stop) {
            this.stop = stop;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            RandomAccessFile raf = null;
            InputStream input = null;
            int len = -1;
            int fileLen = -1;
            // The stored progress, kept when the task fails before the transfer starts.
            int finishLen = info.getFinishLength();
            FileInfo fileInfo = null;
            try {
                // A row already marked FINSH ends the task at once, and the finally block still
                // removes it from the map.
                fileInfo = DBManager.getInstance().getFileById(info.getId());
                if (fileInfo != null && fileInfo.getStatus() == FileInfo.FINSH) {
                    return;
                }
                // A total length of zero or less aborts the task before any connection is opened.
                fileLen = DownloadHelper.getInstance().getNetFileTotalLen(info.getDownUrl());
                if (fileLen <= 0) {
                    throw new Exception(getString(R.string.file_size, fileLen));
                }
                URL url = new URL(info.getDownUrl());
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(3000);
                conn.setRequestMethod("GET");
                // On the first run for this id a fresh FileInfo becomes the row, and it is saved
                // as EXCUTE before any byte is read.
                if (fileInfo == null) {
                    fileInfo = new FileInfo();
                }
                fileInfo.setId(info.getId());
                fileInfo.setDownUrl(info.getDownUrl());
                fileInfo.setLocalPath(info.getLocalPath());
                fileInfo.setTotalLength(fileLen);
                fileInfo.setStatus(FileInfo.EXCUTE);
                DBManager.getInstance().insert(fileInfo);
                sendBroadcast(fileInfo);
                // The resume offset comes from the FileInfo passed in the start command, not from
                // the stored row. With an offset of 1000 and a length of 5000, the header is
                // "bytes=1000-5000" and writing starts at byte 1000 of the file.
                finishLen = info.getFinishLength();
                conn.setRequestProperty("Range", "bytes=" + finishLen + "-" + fileLen);
                File file = new File(info.getLocalPath());
                // In rwd mode each change to the file content is written through to storage, and
                // the file is created if it does not exist.
                raf = new RandomAccessFile(file, "rwd");
                raf.seek(finishLen);
                // Only a 206 response is written. Any other code is a failure.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                    input = conn.getInputStream();
                    byte[] bs = new byte[4096];
                    long lastTime = System.currentTimeMillis();
                    while ((len = input.read(bs)) != -1) {
                        raf.write(bs, 0, len);
                        finishLen = finishLen + len;
                        // Progress is saved and broadcast at most once every 500 ms. The bytes
                        // from the last partial interval are covered by the final save after the
                        // loop.
                        if (System.currentTimeMillis() - lastTime > 500) {
                            lastTime = System.currentTimeMillis();
                            fileInfo.setFinishLength(finishLen);
                            DBManager.getInstance().insert(fileInfo);
                            sendBroadcast(fileInfo);
                        }
                        // The flag is checked after the chunk has been written and counted, so the
                        // paused row records every byte already on disk.
                        if (stop) {
                            throw new Exception(getString(R.string.download_stop));
                        }
                    }
                    // The MD5 is checked only when one was supplied. On a mismatch the offset is
                    // reset to 0, so the catch stores the row as paused with no progress.
                    if (!TextUtils.isEmpty(info.getMd5()) && !FileUtils.getFileMD5ToString(info.getLocalPath()).equalsIgnoreCase(info.getMd5())) {
                        finishLen = 0;
                        throw new Exception(getString(R.string.file_breakdown));
                    }
                    fileInfo.setFinishLength(finishLen);
                    fileInfo.setStatus(FileInfo.FINSH);
                    DBManager.getInstance().insert(fileInfo);
                    sendBroadcast(fileInfo);
                } else {
                    // Any response other than 206 is treated as a failure and ends in the catch.
                    throw new Exception();
                }
            } catch (Exception e) {
                // fileInfo is still null only when no row existed and the task failed before
                // creating one, such as on a bad length; nothing is stored then.
                if (fileInfo == null) {
                    return;
                }
                // Every failure, including a stop request, saves the row as PAUSE with the bytes
                // counted so far.
                fileInfo.setStatus(FileInfo.PAUSE);
                fileInfo.setFinishLength(finishLen);
                DBManager.getInstance().insert(fileInfo);
                sendBroadcast(fileInfo);
            } finally {
                try {
                    conn.disconnect();
                    raf.close();
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs on every exit path. When the last task finishes and no newer command has come
                // in, the service stops.
                tasks.remove(info.getId());
                if (tasks.size() == 0) {
                    DownloadService.this.stopSelf(lastStartId);
                }
            }
        }
    }

    /**
     * The explicit component sends the broadcast only to DownloadProcessReceiver in this package.
     * The action is the package name, and the FileInfo travels under "info".
     */
    private void sendBroadcast(FileInfo info) {
        Intent intent = new Intent(getPackageName());
        intent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".DownloadProcessReceiver"));
        intent.putExtra("info", info);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        shutdownPool();
    }

    private void shutdownPool() {
        tasks.clear();
        if (pool != null && !pool.isShutdown()) {
            pool.shutdownNow();
        }
    }
}
