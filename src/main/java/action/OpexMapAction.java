/*
 * Indexes opex infos by business code: each accepted info goes straight into the map given at
 * construction, so a forEach over infos fills it.
 */
package action;

import java.util.Map;
import java.util.function.Consumer;

import app.opex.data.OpexInfo;

/**
 * Collects opex infos into a map keyed by business code (mode 0, the only mode callers use); a
 * later info with the same code replaces the earlier one.
 */
public final class OpexMapAction implements Consumer<OpexInfo> {
    public final Map<String, OpexInfo> map;
    public final int mode;

    public OpexMapAction(Map<String, OpexInfo> map, int mode) {
        this.map = map;
        this.mode = mode;
    }

    @Override
    public void accept(OpexInfo info) {
        // The map is the caller's own, not a copy, so the caller sees every entry as soon as it is
        // put.
        this.map.put(info.businessCode, info);
    }
}
