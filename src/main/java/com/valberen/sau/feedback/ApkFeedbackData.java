/*
 * Holds one feedback record about an app package update, serialized with Gson under the keys given
 * in the @SerializedName annotations. The constructor fixes package, feedback type, source and
 * target versions and patch type, and stamps the creation time. Setters then fill in the outcome:
 * result, error type, reason, URL, size and failure count. Result and error type start at -1, so
 * isSuccess stays false until setResult(RESULT_SUCC) is called.
 */
package com.valberen.sau.feedback;

import com.google.gson.annotations.SerializedName;

public class ApkFeedbackData {
    public static final int RESULT_FAIL = 0;
    public static final int RESULT_SUCC = 1;
    @SerializedName("failTimes")
    private int mFailTimes;
    @SerializedName("size")
    private long mSize;
    @SerializedName("result")
    private int mResult = -1;
    @SerializedName("errorType")
    private int mErrorType = -1;
    @SerializedName("reason")
    private String mReason = "Unknown";
    /**
     * Stored as the URL but written to JSON under the key "line".
     */
    @SerializedName("line")
    private String mUrl = "";
    @SerializedName("pkgName")
    private String mPkgName;
    @SerializedName("type")
    private FeedbackType mType;
    @SerializedName("fromVer")
    private int mFromVer;
    @SerializedName("toVer")
    private int mToVer;
    @SerializedName("patchType")
    private int mPatchType;
    @SerializedName("time")
    private long mTime;

    public ApkFeedbackData(String pkgName, FeedbackType type, int fromVersion, int toVersion, int patchType) {
        mPkgName = pkgName;
        mType = type;
        mFromVer = fromVersion;
        mToVer = toVersion;
        mPatchType = patchType;
        // Creation time in milliseconds since the epoch, taken once when the record is built.
        mTime = System.currentTimeMillis();
    }

    public int getErrorType() {
        return mErrorType;
    }

    public int getFailTimes() {
        return mFailTimes;
    }

    public int getFromVer() {
        return mFromVer;
    }

    public int getPatchType() {
        return mPatchType;
    }

    public String getPkgName() {
        return mPkgName;
    }

    public String getReason() {
        return mReason;
    }

    public int getResult() {
        return mResult;
    }

    public long getSize() {
        return mSize;
    }

    public long getTime() {
        return mTime;
    }

    public int getToVer() {
        return mToVer;
    }

    public FeedbackType getType() {
        return mType;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isSuccess() {
        return mResult == RESULT_SUCC;
    }

    public void setDownloadSize(long size) {
        mSize = size;
    }

    public void setErrorType(int type) {
        mErrorType = type;
    }

    public void setFailTimes(int count) {
        mFailTimes = count;
    }

    /**
     * A null reason is ignored, so the field keeps "Unknown" or the last non-null reason.
     */
    public void setReason(String reason) {
        if (reason == null) {
            return;
        }
        mReason = reason;
    }

    public void setResult(int result) {
        mResult = result;
    }

    /**
     * Unlike setReason, this accepts null, which replaces the empty default.
     */
    public void setUrl(String url) {
        mUrl = url;
    }
}
