/*
 * Process-wide recorder mode, a plain static field with no synchronization.
 */
package app.stats;

/**
 * Settings of the statistics recorder. EffectAnimCache reads mode before it picks a recorder;
 * 0 is the only mode, in which events go to the statistics content provider when it is there.
 */
public final class StatsConfig {
    public static int mode = 0;
}
