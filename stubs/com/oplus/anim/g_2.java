package com.oplus.anim;

/** Stand-in for the maker's animation library drawable (obfuscated name kept); used as a type only. */
public class g_2 {
}
