/*
 * Orders OpexInfo rows by ascending status. kind is stored, but compare never reads it, so every
 * kind sorts the same way.
 */
package opexdata;

import java.util.Comparator;

import app.opex.data.OpexInfo;

/**
 * Comparator of opex rows, picked by kind. Kind 0 (OpexProvider.getOpexUpdateInfo): by status,
 * lowest first, so the reported status is the least advanced one.
 */
public final class DataResQueryInfo implements Comparator<OpexInfo> {
    public final int kind;

    public DataResQueryInfo(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(OpexInfo a, OpexInfo b) {
        // Integer.compare avoids the overflow that subtracting extreme statuses could cause.
        return Integer.compare(a.status, b.status);
    }
}
