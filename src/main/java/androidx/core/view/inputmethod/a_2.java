/*
 * Holds a single object reference, b, fixed once the holder is built.
 */
package androidx.core.view.inputmethod;

/**
 * The app's own holder (not androidx): an input view's link to the lock-screen PIN layout it
 * feeds, kept in b.
 */
public final class a_2 {
    public final Object b;

    public a_2(Object b) {
        this.b = b;
    }
}
