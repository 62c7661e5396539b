package com.android.providers.downloads;

/**
 * Stand-in for the vendor download provider's DownloadInfoData: one download's state as the
 * download manager reports it (fields the app reads only).
 */
public class DownloadInfoData {
    public long mId;
    /** 1 pending, 2 running, 4 paused, 8 successful, 16 failed. */
    public int mStatus;
    public long mTotalBytes;
    public long mCurrentBytes;
    /** Bytes per second. */
    public long mDownloadSpeed;
    /** Absolute path of the destination file. */
    public String mFileName;
    public long mReason;
    public String mErrorMsg;
    public String mExtra;
    public String mPackage;
    public String mMimeType;

    public DownloadInfoData copy() {
        DownloadInfoData d = new DownloadInfoData();
        d.mId = mId;
        d.mStatus = mStatus;
        d.mTotalBytes = mTotalBytes;
        d.mCurrentBytes = mCurrentBytes;
        d.mDownloadSpeed = mDownloadSpeed;
        d.mFileName = mFileName;
        d.mReason = mReason;
        d.mErrorMsg = mErrorMsg;
        d.mExtra = mExtra;
        d.mPackage = mPackage;
        d.mMimeType = mMimeType;
        return d;
    }

    @Override
    public String toString() {
        return "DownloadInfoData{id=" + mId + ", status=" + mStatus + ", " + mCurrentBytes + "/" + mTotalBytes
                + ", file=" + mFileName + ", extra=" + mExtra + ", reason=" + mReason + "}";
    }
}
