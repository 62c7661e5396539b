package com.heytap.mcssdk.mode;

/** Stand-in for the push SDK's transparent data message: its content and global id. */
public class SptDataMessage {
    private String mContent;
    private String mGlobalID;

    public SptDataMessage(String globalID, String content) {
        mGlobalID = globalID;
        mContent = content;
    }

    public String getContent() {
        return mContent;
    }

    public String getGlobalID() {
        return mGlobalID;
    }
}
