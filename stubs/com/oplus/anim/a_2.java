package com.oplus.anim;

/**
 * Stand-in for the maker's animation library composition (obfuscated name kept): j is the start
 * frame and k the end frame.
 */
public class a_2 {
    public float j;
    public float k;
}
