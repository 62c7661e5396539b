/*
 * Runnable that creates and configures the update resource directories when run.
 */
package app.opex.common;

public final class SauResourceInitTask implements Runnable {
    public final void run() {
        SauFileUtil.initResourceDirs();
    }
}
