/*
 * Holds a shared SleepTimeHelper built from all-null arguments and a mutable static current one.
 */
package app.coroutine;

import app.config.SleepTimeHelper;

public abstract class ContextHolder {
	public static final SleepTimeHelper EMPTY_CONTEXT = new SleepTimeHelper(null, null, null);
	public static SleepTimeHelper currentContext;
}
