package com.fenvarix.aborayan;

/**
 * One entry of a cache map: where its file is, whether it is kept, its status and progress. The
 * map that holds it guards its fields.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Empty means no file. isDownloaded and setFilePath test its length.
     */
    public String path = "";
    public boolean kept;
    /**
     * A new item is READY.
     */
    public Status status = Status.READY;
    public int progress;

    public static CacheItem createEmpty() {
        return new CacheItem();
    }
}
