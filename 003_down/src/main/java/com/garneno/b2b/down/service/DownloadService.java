/*
 * Runs file downloads in the background. Each start intent with a FileInfo under "data" becomes a
 * DownTask, keyed by the info id and run on a three-thread pool; a "type" extra of 1 stops every
 * task and 2 stops the one named by "id". A task asks DownloadHelper for the remote length, then
 * resumes into the local file with a Range request. It reports progress by saving the FileInfo
 * through DBManager and broadcasting it to the receiver class held by DUtils. The tasks map is
 * shared between the start-command thread and the pool threads, and a task leaves it when it ends.
 */
package com.garneno.b2b.down.service;

import android.app.Service;
import android.content.BroadcastReceiver;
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

public class DownloadService extends Service {

    /**
     * Maps each FileInfo id to its queued or running task; the containsKey check in onStartCommand
     * keeps one task per id.
     */
    private ConcurrentHashMap<String, DownTask> tasks = new ConcurrentHashMap<>();
    /**
     * Created in onCreate with three threads, so at most three downloads transfer at once and the
     * rest wait in the executor queue.
     */
    ExecutorService pool;
    /**
     * The id of the latest start command: stopSelf with it leaves the service running when a newer
     * command has come in.
     */
    private volatile int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        pool = Executors.newFixedThreadPool(3);
        DBManager.getInstance().updateTaskStatus();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; callers reach the service only through startService intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before anything else, even for intents that carry no data, so a finishing
        // task's stopSelf uses the newest id.
        lastStartId = startId;
        if (intent != null) {
            FileInfo info = (FileInfo) intent.getSerializableExtra("data");
            // Finished files and ids already in the map are skipped, so submitting the same id
            // twice never starts two writers on one file.
            if (info != null && info.getStatus() != FileInfo.FINSH
                    && !tasks.containsKey(info.getId())) {
                DownTask task = new DownTask(info);
                tasks.put(info.getId(), task);
                pool.submit(task);
                ToastUtils.showToast(DUtils.getInstance().getContext().getString(R.string.add_queue, info.getId()));
            }
            // 1 stops all tasks and 2 stops the task named by the "id" extra; -1 or any other
            // value does nothing. One intent can both add a task and carry a type.
            int type = intent.getIntExtra("type", -1);
            switch (type) {
                case 1:
                    if (!tasks.isEmpty()) {
                        StringBuffer buffer = new StringBuffer();
                        Iterator<Map.Entry<String, DownTask>> iterator = tasks.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, DownTask> entry = iterator.next();
                            buffer.append(entry.getKey()).append(",");
                            // Only sets the flag; the task sees it after its next buffer read and
                            // ends through its catch block.
                            entry.getValue().setStop(true);
                        }
                        if (buffer.length() > 0) {
                            ToastUtils.showToast(DUtils.getInstance().getContext().getString(R.string.download_pause, buffer.toString()));
                            // Drops the trailing comma, e.g. "a,b," becomes "a,b", before
                            // pauseTask; the toast was built before the trim and keeps it.
                            buffer.deleteCharAt(buffer.length() - 1);
                            DBManager.getInstance().pauseTask(buffer.toString());//更新数据库
                        }
                    }
                    break;
                case 2:
                    // An id that is not in the map, such as one already finished, gives null and
                    // nothing happens.
                    String id = intent.getStringExtra("id");
                    DownTask task = tasks.get(id);
                    if (task != null) {
                        task.setStop(true);
                    }
                    break;
            }

        }
        // The default return asks the system to restart the service after it is killed, which is
        // why intent can be null above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One download of one FileInfo; stop is volatile because the service thread sets it while run
     * reads it on a pool thread.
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
            int fileLen = -1;
            long downLen = 0;
            try {
                // The length comes from a separate GET that must answer 200; anything else yields
                // -1 and the task ends as paused.
                fileLen = DownloadHelper.getInstance().getNetFileTotalLen(info.getDownUrl());
                if (fileLen <= 0) {
                    throw new Exception(getString(R.string.file_size, fileLen));
                }
                URL url = new URL(info.getDownUrl());
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(3000);
                conn.setRequestMethod("GET");
                File file = new File(info.getLocalPath());
                if (!file.exists()) {
                    file.createNewFile();
                }
                // Total length and running status are stored and broadcast before any bytes are
                // read.
                info.setTotalLength(fileLen);
                info.setStatus(FileInfo.EXCUTE);
                DBManager.getInstance().insert(info);
                sendBroadcast(info);
                // resume from the bytes already on disk
                downLen = file.length();
                // E.g. with 4000 bytes on disk and a length of 10000, the header is
                // "bytes=4000-10000".
                conn.setRequestProperty("Range", "bytes=" + downLen + "-" + fileLen);
                // "rwd" writes each content update synchronously to storage, so the bytes on disk
                // after a crash are what the next resume measures.
                raf = new RandomAccessFile(file, "rwd");
                raf.seek(downLen);
                // Only a 206 reply is streamed; any other reply is a failure.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                    input = conn.getInputStream();
                    byte[] buffer = new byte[1024];
                    int len = -1;
                    long time = System.currentTimeMillis();
                    while ((len = input.read(buffer)) != -1) {
                        raf.write(buffer, 0, len);
                        downLen += len;
                        // Progress is broadcast at most about once a second and is not written to
                        // the database here; the database gets the latest length when the task
                        // ends.
                        if(System.currentTimeMillis()-time>1000){
                            time = System.currentTimeMillis();
                            info.setFinishLength((int) downLen);
                            sendBroadcast(info);
                        }
                        // Checked after each write, so a stop takes effect after at most one more
                        // 1024-byte buffer.
                        if (stop) {
                            throw new Exception(getString(R.string.download_stop));
                        }
                    }
                    // The MD5 is checked only when the info has one; on a mismatch the file is
                    // deleted, so the next attempt starts at byte 0 instead of resuming bad data.
                    if(!TextUtils.isEmpty(info.getMd5()) && !FileUtils.getFileMD5ToString(info.getLocalPath()).equalsIgnoreCase(info.getMd5())){
                        file.delete();
                        throw new Exception(getString(R.string.file_breakdown));
                    }else{
                        info.setFinishLength((int) downLen);
                        info.setStatus(FileInfo.FINSH);
                        DBManager.getInstance().insert(info);
                        sendBroadcast(info);
                    }
                } else {
                    // Any code other than 206, including a 200 from a server that ignores Range,
                    // ends the task as paused with nothing written.
                    throw new Exception();
                }
            } catch (Exception e) {
                // Stops, network errors and checksum mismatches all end in the PAUSE status, so
                // listeners see them alike.
                info.setStatus(FileInfo.PAUSE);
                DBManager.getInstance().insert(info);
                sendBroadcast(info);
            } finally {
                try {
                    conn.disconnect();
                    raf.close();
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Removing the entry lets the same id be submitted again; the service stops itself
                // when the last task ends and no newer command has come in.
                tasks.remove(info.getId());
                if (tasks.size() == 0) {
                    stopSelf(lastStartId);
                }
            }
        }
    }

    /**
     * Sends an explicit broadcast to the receiver class registered on DUtils; with none set, only
     * the database records progress.
     */
    private void sendBroadcast(FileInfo info) {
        Class<? extends BroadcastReceiver> clazz = DUtils.getInstance().getReceiverClazz();
        if (clazz != null) {
            Intent intent = new Intent(this, clazz);
            intent.putExtra("info", info);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        shutdownPool();
    }

    private void shutdownPool() {
        // shutdownNow drops queued tasks so they never run and interrupts the running pool
        // threads.
        tasks.clear();
        if (pool != null && !pool.isShutdown()) {
            pool.shutdownNow();
        }
    }
}
