/*
 * Steps from first toward last by step and stops after it has returned the end value once.
 */
package app.ranges;

import app.kotlin.lambda.IntIterator;

import java.util.NoSuchElementException;

public final class IntRangeIterator extends IntIterator {
    public final int step;
    public final int end;
    public boolean more;
    public int next;

    public IntRangeIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        boolean z = true;
        // A positive step needs first <= last, and a zero or negative step needs first >= last.
        // Otherwise more starts false and next is set to last.
        if (this.step <= 0 ? first < last : first > last) {
            z = false;
        }
        this.more = z;
        this.next = this.more ? first : last;
    }

    @Override
    public boolean hasNext() {
        return this.more;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        // Reaching end clears more, so end is returned exactly once. For 1..3 with step 1 the
        // calls yield 1, 2 and 3, and one more call throws.
        if (value == this.end) {
            if (this.more) {
                this.more = false;
            } else {
                throw new NoSuchElementException();
            }
        } else {
            this.next += this.step;
        }
        return value;
    }
}
