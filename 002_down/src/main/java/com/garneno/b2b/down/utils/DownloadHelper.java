/*
 * Runs resumable single-file HTTP downloads and queues tasks to DownloadService, keeping each
 * task's progress in DBManager's FileInfo records. The public downFile sends the service a stop
 * request and then, on a new HandlerThread, reads the task's record to choose a start offset. The
 * private downFile reads the file size with a separate request, asks for a byte Range and writes
 * at that offset through a RandomAccessFile. It posts codes 101 to 104 to a main-looper Handler,
 * which calls the DownLoadListener. A failure saves the record as paused with the bytes reached,
 * and a success marks it finished and resubmits the paused tasks.
 */
package com.garneno.b2b.down.utils;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.garneno.b2b.down.R;
import com.garneno.b2b.down.TaskBean;
import com.garneno.b2b.down.db.DBManager;
import com.garneno.b2b.down.db.FileInfo;
import com.garneno.b2b.down.service.DownloadService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class DownloadHelper {
    private DownloadHelper() {
    }

    private volatile static DownloadHelper helper;

    public static DownloadHelper getInstance() {
        if (helper == null) {
            synchronized (DownloadHelper.class) {
                if (helper == null) {
                    helper = new DownloadHelper();
                }
            }
        }
        return helper;
    }

    /**
     * Unpacks the bean's id, URL, save path and MD5 into the full overload.
     */
    public void downFile(TaskBean bean, DownLoadListener loadListener) {
        downFile(bean.getBusiId(),bean.getDownUrl(),bean.getSavePath(),bean.getMd5(),loadListener);
    }
    /**
     * Each call makes its own HandlerThread for the blocking network and file work. Its Handler
     * picks the start offset, and mainHandler passes the results to loadListener on the main
     * thread.
     */
    public void downFile(final String busiId, final String url, final String savePath, final String md5,final DownLoadListener loadListener) {

        //由于服务异步+任务队列,所以直接停掉所有任务下载
        stopAllTask();
        HandlerThread thread = new HandlerThread("down");
        thread.start();
        // These message codes are shared with the worker: 101 means start, 102 carries a Float
        // progress fraction, 103 carries the finished busiId and 104 carries the Throwable.
        final Handler mainHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 101:
                        if (loadListener!=null){
                            loadListener.onStart();
                        }
                        break;
                    case 102:
                        if (loadListener!=null){
                            loadListener.progress((Float) msg.obj);
                        }
                        break;
                    case 103:
                        // Finish and error both end the worker thread; its looper stops after it
                        // handles the messages already queued.
                        thread.quitSafely();
                        if (loadListener!=null){
                            loadListener.onFinish((String) msg.obj);
                        }
                        break;
                    case 104:
                        thread.quitSafely();
                        if (loadListener!=null){
                            loadListener.onError((Throwable) msg.obj);
                        }
                        break;
                    default: break;
                }
            }
        };
        // onStart reaches the listener before any lookup is made, even for a task that is already
        // finished.
        mainHandler.sendEmptyMessage(101);
        Handler handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 101:
                        FileInfo fileById = DBManager.getInstance().getFileById(busiId);
                        if (fileById != null) {

                            // A finished record reports 103 straight away, without any network
                            // request.
                            if (fileById.getStatus() == FileInfo.FINSH) {
                                //处理完毕
                                Message message = Message.obtain();
                                message.what = 103;
                                message.obj = busiId;
                                mainHandler.sendMessage(message);
                                break;
                            } else if (fileById.getStatus() == FileInfo.PAUSE) {
                                //中断
                                if (!savePath.equalsIgnoreCase(fileById.getLocalPath())) {
                                    try {

                                        FileUtils.writeFileFromIS(savePath, new FileInputStream(new File(fileById.getLocalPath())));
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        // Without the copied bytes the download starts over.
                                        fileById.setFinishLength(0);
                                    }
                                }
                                // The download resumes at the stored byte count; for example, a
                                // finishLength of 4096 sends Range bytes=4096-fileLen and seeks
                                // the file to 4096.
                                downFile(busiId,url,savePath,md5,fileById.getFinishLength(),mainHandler);
                            } else {
                                // Any other status (0 or 3) starts again from byte 0.
                                downFile(busiId,url,savePath,md5,0,mainHandler);
                            }
                            break;
                        }
                        // There is no record for busiId yet, so the download starts from byte 0.
                        downFile(busiId,url,savePath,md5,0,mainHandler);
                        break;
                    default:
                }
            }
        };
        // The worker's first step runs one second after the stop request has been sent to
        // DownloadService.
        handler.sendEmptyMessageDelayed(101, 1000);
    }


    /**
     * Runs on the worker thread and blocks until done. Each path through the try sends either 103
     * or 104 to handler, and progress goes out as 102 along the way.
     */
    private void downFile(String busiId, String downUrl, String saveFilePath,String md5, int startPos,Handler handler) {
        HttpURLConnection conn = null;
        RandomAccessFile raf = null;
        InputStream input=null;
        int fileLen=-1;
        int start = startPos;
        try {
            // The size comes from a separate GET. A result of 0 or -1 (a non-200 reply, or an
            // unknown length) aborts before any record is written.
            fileLen = getNetFileTotalLen(downUrl);
            if (fileLen<=0){
                throw new Exception(DUtils.getInstance().getContext().getString(R.string.file_size,fileLen));
            }
            URL url = new URL(downUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setRequestMethod("GET");
            // The record is created if absent and saved as running with this URL and path, before
            // the response code is known.
            FileInfo fileById = DBManager.getInstance().getFileById(busiId);
            if (fileById==null){
                fileById = new FileInfo();
            }
            fileById.setId(busiId);
            fileById.setDownUrl(downUrl);
            fileById.setLocalPath(saveFilePath);
            fileById.setStatus(FileInfo.EXCUTE);
            DBManager.getInstance().insert(fileById);
            //重点，指定文件下载的字节位置
            conn.setRequestProperty("Range", "bytes=" + startPos + "-" + fileLen);
            File file = new File(saveFilePath);
            // The "rwd" mode creates the file if it is missing and writes its content to storage
            // synchronously on each write.
            raf = new RandomAccessFile(file, "rwd");
            //指定文件开始写入的位置
            raf.seek(startPos);
            // Only 206 Partial Content is read; any other code is an error.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                input = conn.getInputStream();
                byte[] bytes = new byte[1024 * 4];
                int len = -1;
                long time = System.currentTimeMillis();
                while ((len = input.read(bytes)) != -1) {
                    raf.write(bytes, 0, len);
                    start += len;
                    // Progress is posted at most once per 500 ms, so a fast download may send
                    // none. Because start includes startPos, the fraction covers the whole file;
                    // for example, 2,500,000 of 10,000,000 bytes gives 0.25.
                    if (System.currentTimeMillis() - time > 500) {
                        time = System.currentTimeMillis();
                        float progress = (float) start / fileLen;
                        Message message = Message.obtain();
                        message.what = 102;
                        message.obj = progress;
                        handler.sendMessage(message);
                    }
                }
                // The MD5 is checked only when one was given, and the hex comparison ignores case.
                if(!TextUtils.isEmpty(md5)){
                    if (!FileUtils.getFileMD5ToString(saveFilePath).equalsIgnoreCase(md5)){
                        // Zeroing start makes the catch block store a finish length of 0, so the
                        // next attempt fetches the whole file again.
                        start=0;
                        throw new Exception(DUtils.getInstance().getContext().getString(R.string.file_breakdown));
                    }
                }
                fileById.setStatus(FileInfo.FINSH);
                DBManager.getInstance().insert(fileById);
                Message message = Message.obtain();
                message.what = 103;
                message.obj = busiId;
                handler.sendMessage(message);
                // After a success, the tasks the database lists as paused are resubmitted. This
                // runs on the worker thread, which sleeps 200 ms per task.
                startAllPauseTask();
            } else {
                throw new Exception(String.valueOf(conn.getResponseCode()));
            }
        } catch (Exception e) {
            // No record exists yet when the size can't be read before the first start.
            FileInfo fileById = DBManager.getInstance().getFileById(busiId);
            if (fileById != null) {
                fileById.setStatus(FileInfo.PAUSE);
                // start is the byte offset reached, including startPos, so a later call resumes
                // from that point.
                fileById.setFinishLength(start);
                DBManager.getInstance().insert(fileById);
            }
            Message message = Message.obtain();
            message.obj = e;
            message.what = 104;
            handler.sendMessage(message);
        } finally {
            try {
                conn.disconnect();
                raf.close();
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 根据URL获取下载文件总长度
     */
    public int getNetFileTotalLen(String downUrl) {
        // Returns -1 unless the reply is 200. HttpURLConnection.getContentLength also returns -1
        // when the length is unknown or exceeds Integer.MAX_VALUE.
        int fileLen = -1;
        HttpURLConnection conn = null;
        //创建网络请求连接
        try {
            URL url = new URL(downUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                fileLen = conn.getContentLength();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return fileLen;
    }


    /**
     * Saves the task's record, keeping the status of an existing record and marking a new one
     * WAIT. It then shows a toast and hands the record to DownloadService as the "data" extra; a
     * null bean does nothing.
     */
    public void submitTask(TaskBean taskBean){
        if (taskBean==null){
            return;
        }
        FileInfo fileById = DBManager.getInstance().getFileById(taskBean.getBusiId());
        if (fileById==null){
            fileById = new FileInfo();
            fileById.setStatus(FileInfo.WAIT);
        }
        fileById.setId(taskBean.getBusiId());
        fileById.setDownUrl(taskBean.getDownUrl());
        fileById.setLocalPath(taskBean.getSavePath());
        fileById.setMd5(taskBean.getMd5());
        DBManager.getInstance().insert(fileById);
        ToastUtils.showToast(DUtils.getInstance().getContext().getString(R.string.add_queue,taskBean.getBusiId()));
        Intent intent = new Intent();
        intent.setClass(DUtils.getInstance().getContext(),DownloadService.class);
        intent.putExtra("data",fileById);
        DUtils.getInstance().getContext().startService(intent);
    }

    /**
     * Submits each bean in order on the calling thread, pausing 200 ms between them. A null or
     * empty list does nothing.
     */
    public void  submitTask(List<TaskBean> list) {
        if (list==null|| list.size()<=0){
            return;
        }
        for (TaskBean bean :
                list) {
            submitTask(bean);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void startAllPauseTask() {
        List<TaskBean> allPauseTask = DBManager.getInstance().getAllPauseTask();
        submitTask(allPauseTask);
    }

    private void stopAllTask() {
        // The intent carries only type 1 and no "data" extra, which is how it differs from a task
        // submission.
        Intent intent = new Intent();
        intent.setClass(DUtils.getInstance().getContext(),DownloadService.class);
        intent.putExtra("type",1);
        DUtils.getInstance().getContext().startService(intent);
    }

    /**
     * Both onFinish and onError call onComplete by default, so an override that skips super loses
     * that call. All callbacks run on the main thread.
     */
    public abstract static class DownLoadListener{
        public void onStart(){}

        public void progress(float progress){}

        public void onFinish(String id){
            onComplete();
        }

        public void onError(Throwable throwable){
            onComplete();
        }

        public abstract void onComplete();
    }

    /**
     * Returns the stored local path for id, or an empty string when no record exists.
     */
    public String getLocaleSavePath(String id){
        FileInfo fileById = DBManager.getInstance().getFileById(id);
        if (fileById!=null){
            return fileById.getLocalPath();
        }
        return "";
    }
}
