/*
 * Outcome of one mount attempt: business code and version, plus a failure type and message when it
 * failed; toString serves logging.
 */
package app.opex;

import androidx.annotation.NonNull;

public final class MountResult {
    public boolean isSuccess;
    public String bizCode = "";
    public int verCode;
    public int failedType;
    public String failedMsg = "";

    @NonNull
    @Override
    public String toString() {
        return "Result{bizCode='" + bizCode + "', verCode=" + verCode + ", isSuccess=" + isSuccess + ", failedType=" + failedType +
                ", failedMsg='" + failedMsg + "'}";
    }
}
