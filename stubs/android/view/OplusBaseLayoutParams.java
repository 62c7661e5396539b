/*
 * Only a public int field, with no behavior.
 */
package android.view;

/**
 * Stand-in for the vendor framework's window layout-params base. On the vendor framework
 * WindowManager.LayoutParams extends it; on a stock framework it doesn't, so a cast to it finds
 * nothing.
 */
public class OplusBaseLayoutParams {
    public int ignoreHomeMenuKey;
}
