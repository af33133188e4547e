/*
 * Entry point for queueing downloads. submitTask merges a TaskBean into the FileInfo stored by
 * DBManager and passes it to DownloadService with startService, and stopAllTask sends the type 1
 * command. DownloadService calls getNetFileTotalLen to size each transfer, while downFile attaches
 * a DownloadFragment with a listener to an activity. Service intents use the context from DUtils,
 * so DUtils.init must run first.
 */
package com.garneno.b2b.down.utils;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.garneno.b2b.down.TaskBean;
import com.garneno.b2b.down.db.DBManager;
import com.garneno.b2b.down.db.FileInfo;
import com.garneno.b2b.down.fragment.DownloadFragment;
import com.garneno.b2b.down.service.DownloadService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class DownloadHelper {

    private static volatile DownloadHelper helper;

    private DownloadHelper(){

    }

    public static DownloadHelper getInstance(){
        if(helper==null){
            synchronized (DownloadHelper.class){
                if(helper==null){
                    helper = new DownloadHelper();
                }
            }
        }
        return helper;
    }

    /**
     * Contexts that are not a FragmentActivity are ignored; commitNowAllowingStateLoss adds the
     * fragment synchronously even after state has been saved.
     */
    public void downFile(Context context, TaskBean bean,DownLoadListener loadListener){
        if(context instanceof FragmentActivity){
            DownloadFragment fragment = DownloadFragment.getInstance(bean);
            fragment.setListener(loadListener);
            FragmentManager manager = ((FragmentActivity)context).getSupportFragmentManager();
            manager.beginTransaction().add(fragment,fragment.getTag()).commitNowAllowingStateLoss();
        }
    }

    /**
     * 获取网络文件大小
     */
    public int getNetFileTotalLen(String downUrl) {
        int fileLen = -1;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(downUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setRequestMethod("GET");
            // Only a 200 counts; getContentLength is itself -1 when the length header is missing
            // or too large for an int.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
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
     * An existing record keeps its status and lengths, so resubmitting a paused id resumes it; a
     * new record starts as WAIT.
     */
    public void submitTask(TaskBean taskBean){
        if(taskBean==null){
            return;
        }
        FileInfo info = DBManager.getInstance().getFileById(taskBean.getBusiId());
        if(info==null){
            info = new FileInfo();
            info.setStatus(FileInfo.WAIT);
        }
        info.setId(taskBean.getBusiId());
        info.setDownUrl(taskBean.getDownUrl());
        info.setLocalPath(taskBean.getSavePath());
        info.setMd5(taskBean.getMd5());
        DBManager.getInstance().insert(info);
        Intent intent = new Intent();
        intent.setClass(DUtils.getInstance().getContext(), DownloadService.class);
        intent.putExtra("data",info);
        DUtils.getInstance().getContext().startService(intent);
    }

    /**
     * Sleeps 200 ms after each submission on the calling thread, so a list of 10 tasks blocks for
     * about 2 seconds.
     */
    public void submitTask(List<TaskBean> list){
        if(list!=null && list.size()>0){
            Iterator<TaskBean> iterator = list.iterator();
            while(iterator.hasNext()){
                submitTask(iterator.next());
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public void startAllPauseTask(){
        List<TaskBean> list = DBManager.getInstance().getAllPauseTask();
        submitTask(list);
    }

    public void stopAllTask(){
        Intent intent = new Intent();
        intent.setClass(DUtils.getInstance().getContext(), DownloadService.class);
        intent.putExtra("type",1);
        DUtils.getInstance().getContext().startService(intent);
    }

    public String getLocaleSavePath(String busiId){
        FileInfo fileInfo = DBManager.getInstance().getFileById(busiId);
        if(fileInfo!=null){
            return fileInfo.getLocalPath();
        }
        // Unknown ids give an empty string rather than null.
        return "";
    }


    /**
     * onFinish and onError both fall through to onComplete unless overridden, so a subclass needs
     * only onComplete.
     */
    public abstract static class DownLoadListener {
        public void onStart() {
        }

        public void progress(float progress) {
        }

        public void onFinish(String busiId) {
            onComplete();
        }

        public void onError(Throwable e) {
            onComplete();
        }

        public abstract void onComplete();
    }

}
