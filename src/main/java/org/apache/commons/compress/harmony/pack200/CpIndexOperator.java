/*
 * Applies one CpBands lookup to an int against a fixed list: kind 0 uses indexInList, 1 uses
 * offsetInList, and any other kind uses valueInList.
 */
package org.apache.commons.compress.harmony.pack200;

import java.util.ArrayList;
import java.util.function.IntUnaryOperator;

public final class CpIndexOperator implements IntUnaryOperator {
    public final int kind;
    /**
     * Stored by reference, so later changes to the list show in later results.
     */
    public final ArrayList list;

    public CpIndexOperator(ArrayList list, int kind){
        this.kind = kind;
        this.list = list;
    }

    @Override
    public final int applyAsInt(int a) {
        switch (kind) {
            case 0:
                return CpBands.indexInList(list, a);
            case 1:
                return CpBands.offsetInList(list, a);
            default:
                return CpBands.valueInList(list, a);
        }
    }
}
