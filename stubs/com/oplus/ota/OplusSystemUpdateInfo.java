package com.oplus.ota;

/**
 * Stand-in for the vendor framework's OplusSystemUpdateInfo: whether a system update ran at the
 * last boot, its type (1 full OTA, 2 SAU zip, 3 ...) and whether it succeeded.
 */
public class OplusSystemUpdateInfo {
    private final boolean mUpdated;
    private final int mUpdateType;
    private final boolean mUpdateSucc;

    /** No update ran: what a stock device reports. */
    public OplusSystemUpdateInfo() {
        this(false, 0, false);
    }

    public OplusSystemUpdateInfo(boolean updated, int updateType, boolean updateSucc) {
        mUpdated = updated;
        mUpdateType = updateType;
        mUpdateSucc = updateSucc;
    }

    public boolean isUpdated() {
        return mUpdated;
    }

    public int getUpdateType() {
        return mUpdateType;
    }

    public boolean isUpdateSucc() {
        return mUpdateSucc;
    }

    @Override
    public String toString() {
        return "OplusSystemUpdateInfo{updated=" + mUpdated + ", updateType=" + mUpdateType + ", updateSucc="
                + mUpdateSucc + "}";
    }
}
