/*
 * A closed integer range built on IntProgression, with both first and last inclusive.
 */
package app.ranges;

public final class IntRange extends IntProgression implements ClosedRange {
    /**
     * A start of 1 above an end of 0 makes this range empty.
     */
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    @Override
    public Comparable getEndInclusive() {
        return Integer.valueOf(this.last);
    }

    @Override
    public Comparable getStart() {
        return Integer.valueOf(this.first);
    }

    @Override
    public boolean isEmpty() {
        return this.first > this.last;
    }

    /**
     * All empty ranges equal one another whatever their bounds, so 5..2 equals 1..0. Non-empty
     * ranges compare only first and last, and step is ignored.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof IntRange) {
            if (!isEmpty() || !((IntRange) other).isEmpty()) {
                IntRange intRange = (IntRange) other;
                if (this.first != intRange.first || this.last != intRange.last) {
                    return false;
                }
                return true;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Empty ranges share the hash -1 to match equals. Otherwise the hash is first*31 + last,
        // so 1..3 gives 34.
        return isEmpty() ? -1 : (this.first * 31) + this.last;
    }

    @Override
    public String toString() {
        return this.first + ".." + this.last;
    }

    public IntRange(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }
}
