/*
 * Runs one download per fragment on its own background thread and reports on it to a listener on
 * the main thread. onCreate reads the TaskBean argument, asks DownloadHelper to stop other tasks
 * and posts task, which loads or resets the stored row and hands it to downFile. downFile streams
 * the address into the save path, resuming from the file's length with a Range header, and keeps
 * the row's status current in DBManager. Messages 101 to 104 carry start, progress, finish and
 * failure to handler, and onDestroy ends a running transfer through the stop flag.
 */
package com.garneno.b2b.down.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garneno.b2b.down.R;
import com.garneno.b2b.down.TaskBean;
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

public class DownloadFragment extends Fragment {
    private TaskBean taskBean;
    /**
     * Volatile so that the worker thread sees the value onDestroy sets on the main thread.
     */
    private volatile boolean stop = false;

    private HandlerThread handlerThread;
    private Handler workHandler;

    /**
     * Read on the main thread for each message; while it is null, messages are dropped.
     */
    private DownloadHelper.DownLoadListener listener;

    public void setListener(DownloadHelper.DownLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Passes the bean through the arguments bundle, which onCreate reads back, so the bean must be
     * Serializable.
     */
    public static DownloadFragment getInstance(TaskBean bean) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("taskBean", bean);
        DownloadFragment fragment = new DownloadFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        taskBean = (TaskBean) getArguments().getSerializable("taskBean");
        // Other tasks are stopped before this one starts; finishing here and onDestroy both call
        // startAllPauseTask.
        DownloadHelper.getInstance().stopAllTask();
        handlerThread = new HandlerThread("down");
        handlerThread.start();
        // Work posted here runs on the looper of handlerThread, which keeps the network and file
        // work off the main thread.
        workHandler = new Handler(handlerThread.getLooper());
        workHandler.post(task);

    }

    /**
     * 通过handler发送消息处理回调显示在主线程
     **/
    private void sendMessage(int what, Object obj) {
        // Read once: onDestroy may null the field on the main thread meanwhile.
        Handler handler = this.handler;
        if (handler != null) {
            Message message = Message.obtain();
            message.what = what;
            message.obj = obj;
            handler.sendMessage(message);
        }

    }

    /**
     * msg.obj must match the cast for each code: a Float for 102, the task id String for 103 and a
     * Throwable for 104.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (listener == null) {
                return;
            }
            //101 开始，102 进度，103 完成，104 失败
            switch (msg.what) {
                case 101:
                    listener.onStart();
                    break;
                case 102:
                    listener.progress((Float) msg.obj);
                    break;
                case 103:
                    listener.onFinish((String) msg.obj);
                    break;
                case 104:
                    listener.onError((Throwable) msg.obj);
                    break;
            }

        }
    };


    /**
     * Runs once on the worker thread; the stored row for busiId is reused, so an earlier partial
     * file can be resumed.
     */
    private Runnable task = () -> {
        /**
         * 查询数据库是否已下载文件内容
         * */
        FileInfo info = DBManager.getInstance().getFileById(taskBean.getBusiId());
        if (info == null) {
            info = new FileInfo();
        }
        info.setId(taskBean.getBusiId());

        /**
         * 同一个任务id，如果新的downUrl发生变化，
         * 则重新开始下载
         * */
        if (!TextUtils.isEmpty(taskBean.getDownUrl())
                && !taskBean.getDownUrl().equals(info.getDownUrl())) {
            // The bytes on disk of a row made for another address are not part of this file.
            if (info.getDownUrl() != null) {
                new File(taskBean.getSavePath()).delete();
            }
            // The row now takes the task's address and md5 and restarts from WAIT. A row whose
            // address matches, or a task with an empty address, keeps its stored address and md5.
            info.setDownUrl(taskBean.getDownUrl());
            info.setStatus(FileInfo.WAIT);
            info.setMd5(taskBean.getMd5());
        }
        // The save path always comes from the task, even for a row that already exists.
        info.setLocalPath(taskBean.getSavePath());


        sendMessage(101, null);
        downFile(info);
    };

    private void downFile(FileInfo fileInfo) {
        /**
         * 控制文件buffer保存时机
         * 必须控制输入流缓存1kb保存
         * 保存过程中如果中间出现外部stop调用则直接抛出异常
         * 没有外部调用则buffer循环写入流
         * 完成后回调进度信息
         * 完成后回调成功失败
         * */

        HttpURLConnection conn = null;
        RandomAccessFile raf = null;
        InputStream in = null;
        int totalLength = -1;
        try {
            // A value of zero or less skips both the completeness check and the Range header; a
            // probe that throws ends up in the catch below.
            totalLength = DownloadHelper.getInstance().getNetFileTotalLen(fileInfo.getDownUrl());
            URL url = new URL(fileInfo.getDownUrl());

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setRequestMethod("GET");

            // The row is saved as EXCUTE before any bytes move, so pauseTask and updateTaskStatus
            // can find it while it runs.
            fileInfo.setStatus(FileInfo.EXCUTE);
            DBManager.getInstance().insert(fileInfo);

            File file = new File(fileInfo.getLocalPath());
            if (!file.exists()) {
                file.createNewFile();
            }
            //文件已下载长度
            long finishLen = file.length();
            if (totalLength > 0) {
                // For example, a total of 1000 and a 1000-byte file end here as FINSH;
                // getResponseCode is never called, so no request is sent.
                if (finishLen >= totalLength) {
                    fileInfo.setStatus(FileInfo.FINSH);
                    DBManager.getInstance().insert(fileInfo);
                    sendMessage(103, fileInfo.getId());
                    DownloadHelper.getInstance().startAllPauseTask();
                    return;
                } else {
                    // For example, 400 of 1000 bytes gives bytes=400-1000.
                    conn.setRequestProperty("Range", "bytes=" + finishLen + "-" + totalLength);
                }
            }

            // rwd writes each change to the device synchronously; seeking to finishLen makes a 206
            // reply continue the file.
            raf = new RandomAccessFile(file, "rwd");
            raf.seek(finishLen);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK
                    || conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // A 200 reply carries the whole file, so it is written from the start.
                    raf.setLength(0);
                    finishLen = 0;
                }
                in = conn.getInputStream();
                byte[] buffer = new byte[1024];
                int len = -1;
                long lastTime = System.currentTimeMillis();
                while ((len = in.read(buffer)) != -1) {
                    raf.write(buffer, 0, len);
                    finishLen += len;
                    long t = System.currentTimeMillis();
                    // Progress is sent at most about once a second, and only when the total is
                    // known; for example, 512000 of 1024000 bytes gives 0.5.
                    if ((t - lastTime) > 1000 && totalLength > 0) {
                        lastTime = System.currentTimeMillis();
                        float progress = (finishLen * 1f) / totalLength;
                        sendMessage(102, progress);
                    }
                    //通过外置条件停止加载

                    if (stop) {
                        throw new Exception(getString(R.string.download_stop));
                    }

                }
                // Checked only when an md5 is known; a mismatch deletes the file, so the next run
                // starts at zero.
                if (!TextUtils.isEmpty(fileInfo.getMd5())) {
                    if (!FileUtils.getFileMD5ToString(fileInfo.getLocalPath()).equalsIgnoreCase(fileInfo.getMd5())) {
                        file.delete();
                        throw new Exception(DUtils.getInstance().getContext().getString(R.string.file_breakdown));
                    }

                }

                // Marked FINSH and saved before 103 is sent, and then paused tasks are resumed.
                fileInfo.setStatus(FileInfo.FINSH);

                DBManager.getInstance().insert(fileInfo);

                sendMessage(103, fileInfo.getId());
                DownloadHelper.getInstance().startAllPauseTask();


            } else {
                throw new Exception();
            }


        } catch (Exception e) {

            // Every failure, including stop, a bad response code and an md5 mismatch, saves the
            // row as PAUSE and sends the exception as 104; after onDestroy, the nulled handler
            // drops it.
            fileInfo.setStatus(FileInfo.PAUSE);
            DBManager.getInstance().insert(fileInfo);

            sendMessage(104, e);
        } finally {
            try {
                conn.disconnect();
                raf.close();
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void onDestroy() {
        //阻断线程，取消一切方法进行
        stop = true;
        DownloadHelper.getInstance().startAllPauseTask();
        ToastUtils.showToast("onDestroy");
        // Nulling handler makes sendMessage on the worker drop any later message.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (workHandler != null) {
            // Only removes queued work; a download already running ends through the stop flag,
            // and the thread quits after it.
            workHandler.removeCallbacksAndMessages(null);
            handlerThread.quitSafely();
        }

        super.onDestroy();
    }
}
