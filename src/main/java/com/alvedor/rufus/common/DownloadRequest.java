/*
 * Mutable description of one download: the source URL, the target file, and progress counters
 * (bytes so far, total size, percent). Every field is set separately through a setter, and the URL
 * and file stay null until set. isDownloadable reports whether both endpoints are present. The
 * counters are plain ints that the class neither checks nor computes.
 */
package com.alvedor.rufus.common;

public class DownloadRequest {

    private java.net.URL downloadFrom_;
    private java.io.File downloadTo_;
    private int downloadedSoFar_;
    private int size_;
    private int progressPercent_;

    public java.net.URL getDownloadFrom() {
        return downloadFrom_;
    }

    public void setDownloadFrom(java.net.URL downloadFrom) {
        this.downloadFrom_ = downloadFrom;
    }

    public java.io.File getDownloadTo() {
        return downloadTo_;
    }

    public void setDownloadTo(java.io.File downloadTo) {
        this.downloadTo_ = downloadTo;
    }

    public int getDownloadedSoFar() {
        return downloadedSoFar_;
    }

    public void setDownloadedSoFar(int downloadedSoFar) {
        this.downloadedSoFar_ = downloadedSoFar;
    }

    public int getSize() {
        return size_;
    }

    public void setSize(int size) {
        this.size_ = size;
    }

    public int getProgressPercent() {
        return progressPercent_;
    }

    public void setProgressPercent(int progressPercent) {
        this.progressPercent_ = progressPercent;
    }

    /**
     * Only the two endpoints are checked; the progress counters play no part in whether a request
     * can be downloaded.
     */
    public boolean isDownloadable() {
        return (downloadFrom_ != null) && (downloadTo_ != null);
    }

}
