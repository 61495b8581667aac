package com.my.esheeq.model;

/**
 * One entry of the downloads list, kept by DownloadHelper as JSON through Gson's field mapping.
 * Status codes: 0 waiting, 1 downloading, 2 completed, 3 failed, 4 paused.
 */
public class DownloadModel {
    private int id;
    private String title;
    private String url;
    private int status;
    private int progress;
    private long totalBytes;
    private long downloadedBytes;
    // النصوص المعروضة للحجم
    private String totalSize;
    private String downloadedSize;
    private String filePath;
    /**
     * Set by pause and delete; the running transfer checks it once per chunk and stops.
     */
    private volatile boolean cancelled;

    public DownloadModel(String title, String url) {
        this.title = title;
        this.url = url;
    }

    // Getters
    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getUrl() { return url; }
    public int getStatus() { return status; }
    public int getProgress() { return progress; }
    public long getTotalBytes() { return totalBytes; }
    public String getTotalSize() { return totalSize; }
    public String getDownloadedSize() { return downloadedSize; }
    public String getFilePath() { return filePath; }
    public boolean isCancelled() { return cancelled; }

    // Setters
    public void setId(int id) { this.id = id; }
    public void setTitle(String title) { this.title = title; }
    public void setStatus(int status) { this.status = status; }
    public void setProgress(int progress) { this.progress = progress; }
    public void setTotalBytes(long totalBytes) { this.totalBytes = totalBytes; }
    public void setDownloadedBytes(long downloadedBytes) { this.downloadedBytes = downloadedBytes; }
    public void setTotalSize(String totalSize) { this.totalSize = totalSize; }
    public void setDownloadedSize(String downloadedSize) { this.downloadedSize = downloadedSize; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
