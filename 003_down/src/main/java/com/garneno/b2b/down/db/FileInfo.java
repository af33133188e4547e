/*
 * Serializable record of one download, holding the same fields as a t_file_info row along with
 * four status codes.
 */
package com.garneno.b2b.down.db;

import java.io.Serializable;

public class FileInfo implements Serializable {

    private String id;

    private String downUrl;

    /**
     * Stored with the row, but DownloadFragment resumes from the saved file's length instead.
     */
    private int finishLength;

    private String localPath;

    private int status;

    /**
     * Codes for status: WAIT when a task is new or its address changed, EXCUTE while
     * DownloadFragment is streaming, PAUSE after a failure, a stop or a pause call, and FINSH once
     * the file is complete.
     */
    public static final int WAIT=0;
    public static final int FINSH=1;
    public static final int PAUSE=2;
    public static final int EXCUTE=3;

    private String md5;

    /**
     * Written and read back unchanged with the reverse column.
     */
    private String reverse;
    private  int totalLength;




    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }

    public String getDownUrl() {
        return downUrl;
    }

    public void setFinishLength(int finishLength) {
        this.finishLength = finishLength;
    }

    public int getFinishLength() {
        return finishLength;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getReverse() {
        return reverse;
    }

    public void setReverse(String reverse) {
        this.reverse = reverse;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(int totalLength) {
        this.totalLength = totalLength;
    }
}
