package com.heytap.mcssdk.callback;

/** Stand-in for the push SDK's callback adapter: the register result (0 = registered). */
public class PushAdapter {
    public void onRegister(int code, String registerId) {
    }
}
