package com.oplus.deepthinker.sdk.app.aidl.proton.deepsleep;

/** Stand-in for the deep-sleep prediction SDK's result type. */
public enum PredictResultType {
    PREDICT_RESULT_TYPE_OK,
    PREDICT_RESULT_TYPE_FAIL
}
