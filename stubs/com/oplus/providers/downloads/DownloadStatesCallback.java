package com.oplus.providers.downloads;

import com.android.providers.downloads.DownloadInfoData;

import java.util.List;

/**
 * Stand-in for the vendor download manager's state callback. Each call carries the changed
 * downloads.
 */
public interface DownloadStatesCallback {
    void onDownloadUpdated(List<DownloadInfoData> list);

    void onDownloadDeleted(List<DownloadInfoData> list);

    void onDownloadInserted(List<DownloadInfoData> list);

    void onDownloadTimeout(List<DownloadInfoData> list);
}
