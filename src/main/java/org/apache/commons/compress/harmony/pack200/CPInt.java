/*
 * Holds one int constant; ordering uses Integer.compare, so MIN_VALUE sorts before 1 where
 * subtraction would overflow.
 */
package org.apache.commons.compress.harmony.pack200;

public class CPInt extends CPConstant {
    private final int theInt;

    @Override
    public int compareTo(Object o) {
        // A non-CPInt argument throws ClassCastException.
        return compareTo((CPInt) o);
    }
    
    public int compareTo(CPInt other) {
        return Integer.compare(theInt, other.theInt);
    }

    public CPInt(int theInt) {
        this.theInt = theInt;
    }

    public int getInt() {
        return theInt;
    }
}
