package com.garberex.appcompat.button;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import com.oplus.graphics.OplusOutlineAdapter;

/**
 * Stand-in for the maker's UI library button (obfuscated accessors kept): a platform Button with
 * a rounded outline: b/c the outline adapter, d the outline rect, e the drawn rect, f() the
 * corner radius; a(...) sets the text.
 */
public class COUIButton extends Button {
    private OplusOutlineAdapter mOutlineAdapter;
    private final Rect mOutlineRect = new Rect();
    private final RectF mDrawRect = new RectF();
    private float mRadius;

    public COUIButton(Context context) {
        super(context);
    }

    public COUIButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void a(COUIButton button, CharSequence text, TextView.BufferType type) {
        button.setText(text, type);
    }

    public static OplusOutlineAdapter b(COUIButton button) {
        return button.mOutlineAdapter;
    }

    public static void c(COUIButton button, OplusOutlineAdapter adapter) {
        button.mOutlineAdapter = adapter;
    }

    public static Rect d(COUIButton button) {
        return button.mOutlineRect;
    }

    public static RectF e(COUIButton button) {
        button.mDrawRect.set(0, 0, button.getWidth(), button.getHeight());
        return button.mDrawRect;
    }

    public float f() {
        return mRadius;
    }
}
