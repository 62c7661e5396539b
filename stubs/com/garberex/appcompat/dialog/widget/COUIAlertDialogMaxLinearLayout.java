package com.garberex.appcompat.dialog.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for the maker's UI library dialog root layout (obfuscated member names kept): t the
 * last status-bar-hidden state, b the extra bottom padding, h the vertical inset; v a shared
 * constant.
 */
public class COUIAlertDialogMaxLinearLayout extends LinearLayout {
    public static int v;
    public boolean t;
    public int b;
    public int h;

    public COUIAlertDialogMaxLinearLayout(Context context) {
        super(context);
    }

    public COUIAlertDialogMaxLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
