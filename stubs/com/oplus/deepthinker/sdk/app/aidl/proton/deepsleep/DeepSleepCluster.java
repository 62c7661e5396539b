package com.oplus.deepthinker.sdk.app.aidl.proton.deepsleep;

/** Stand-in for the deep-sleep prediction SDK's cluster: predicted sleep and wake hours. */
public class DeepSleepCluster {
    private final double mSleepTimePeriod;
    private final double mWakeTimePeriod;

    public DeepSleepCluster(double sleepTimePeriod, double wakeTimePeriod) {
        mSleepTimePeriod = sleepTimePeriod;
        mWakeTimePeriod = wakeTimePeriod;
    }

    public double getSleepTimePeriod() {
        return mSleepTimePeriod;
    }

    public double getWakeTimePeriod() {
        return mWakeTimePeriod;
    }

    @Override
    public String toString() {
        return "DeepSleepCluster{sleep=" + mSleepTimePeriod + ", wake=" + mWakeTimePeriod + "}";
    }
}
