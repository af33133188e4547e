package com.garneno.b2b.down;

import java.io.Serializable;

/**
 * One download task: business id, download url, local save path and the expected MD5 (may be
 * empty). Serializable because DownloadFragment carries it in its arguments Bundle.
 */
public class TaskBean implements Serializable {

    private String busiId;

    private String downUrl;

    private String savePath;

    private String md5;

    public String getBusiId() {
        return busiId;
    }

    public void setBusiId(String busiId) {
        this.busiId = busiId;
    }

    public String getDownUrl() {
        return downUrl;
    }

    public void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
