package com.oplus.deepthinker.sdk.app.aidl.proton.deepsleep;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the deep-sleep prediction SDK's result parcel: a result type and the clusters.
 * Parcel layout: type ordinal, cluster count, then sleep and wake (doubles) per cluster.
 */
public class DeepSleepPredictResult implements Parcelable {
    private final PredictResultType mResultType;
    private final List<DeepSleepCluster> mClusters;

    public DeepSleepPredictResult(PredictResultType resultType, List<DeepSleepCluster> clusters) {
        mResultType = resultType;
        mClusters = clusters != null ? clusters : new ArrayList<>();
    }

    public PredictResultType getResultType() {
        return mResultType;
    }

    public List<DeepSleepCluster> getDeepSleepClusterList() {
        return mClusters;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mResultType == null ? -1 : mResultType.ordinal());
        dest.writeInt(mClusters.size());
        for (DeepSleepCluster c : mClusters) {
            dest.writeDouble(c.getSleepTimePeriod());
            dest.writeDouble(c.getWakeTimePeriod());
        }
    }

    public static final Parcelable.Creator<DeepSleepPredictResult> CREATOR = new Parcelable.Creator<DeepSleepPredictResult>() {
        @Override
        public DeepSleepPredictResult createFromParcel(Parcel in) {
            int type = in.readInt();
            int n = in.readInt();
            List<DeepSleepCluster> clusters = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                double sleep = in.readDouble();
                double wake = in.readDouble();
                clusters.add(new DeepSleepCluster(sleep, wake));
            }
            return new DeepSleepPredictResult(type < 0 ? null : PredictResultType.values()[type], clusters);
        }

        @Override
        public DeepSleepPredictResult[] newArray(int size) {
            return new DeepSleepPredictResult[size];
        }
    };
}
