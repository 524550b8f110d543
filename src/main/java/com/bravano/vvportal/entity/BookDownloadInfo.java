package com.bravano.vvportal.entity;

/**
 * The download state of one book for the current member, taken from the viewer's DownloadInfo
 * row: status (0 none, 1 downloading, 2 stopped, 3 done, 4 waiting), progress and download time.
 */
public class BookDownloadInfo {
    /** 下载状态 */
    public int dStatus;

    /** 下载进度 */
    public int dProgress;

    /** 下载时间 */
    public long dTime;

    public BookDownloadInfo(int dStatus, int dProgress, long dTime) {
        this.dStatus = dStatus;
        this.dProgress = dProgress;
        this.dTime = dTime;
    }
}
