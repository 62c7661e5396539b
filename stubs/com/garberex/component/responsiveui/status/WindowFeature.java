package com.garberex.component.responsiveui.status;

/** Stand-in for the maker's UI library window feature state (a posture/size snapshot). */
public class WindowFeature {
}
