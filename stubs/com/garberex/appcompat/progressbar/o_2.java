package com.garberex.appcompat.progressbar;

/** Stand-in for the maker's UI library progress holder reference: b is the held object. */
public class o_2 {
    public Object b;

    public o_2(Object b) {
        this.b = b;
    }
}
