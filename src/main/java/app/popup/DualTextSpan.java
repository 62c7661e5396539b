/*
 * Draws a label with a package name below it in the space of one span, each with its own
 * TextPaint. The caller must fill the public fields before layout: getSize reports the wider
 * stored width, and draw centers the narrower line against the wider one. ellipsizeText cuts a
 * string to one line of a given width.
 */
package app.popup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;

public final class DualTextSpan extends ReplacementSpan {
    public String strLabel;
    public String strPkg;
    public TextPaint paintLabel;
    public TextPaint paintPkg;
    public int labelWidth;
    public int pkgNameWidth;
    public int mPadding;
    public boolean isRtl;

    public static String ellipsizeText(String text, int width, TextPaint paint) {
        // Empty text or a negative width yields an empty string; a width of 0 still builds a
        // layout.
        if (!TextUtils.isEmpty(text) && width >= 0) {
            StaticLayout.Builder ellipsize = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                    .setMaxLines(1).setEllipsize(TextUtils.TruncateAt.END);
            StaticLayout lablePkgLayout = ellipsize.build();
            return lablePkgLayout.getText().toString();
        }
        return "";
    }

    @Override
    public final void draw(Canvas canvas, CharSequence charSequence, int i, int i2, float x, int i3, int i4, int i5, Paint paint) {
        float x_label;
        float x_pkg;
        Paint.FontMetricsInt metricsInt1 = this.paintPkg.getFontMetricsInt();
        Paint.FontMetricsInt metricsInt2 = this.paintLabel.getFontMetricsInt();
        // The label baseline sits above the span baseline i4 by half of the package line height
        // plus padding. For example, ascent -15, descent 5, leading 0, padding 10 and i4 = 100
        // give (20 + 10) / 2 = 15, so mCenterY = 85.
        int mCenterY = i4 - (((metricsInt1.descent - metricsInt1.ascent) + metricsInt1.leading + mPadding) / 2);
        int topy2 = metricsInt2.bottom + mCenterY + metricsInt1.leading;
        // Continuing the example with a label bottom of 6, topy2 is 91 and the package baseline i6
        // is 91 + 15 + 10 = 116.
        int i6 = topy2 + Math.abs(metricsInt1.ascent) + mPadding;
        int mmLeft = (int) this.paintLabel.measureText(" ") / 2;
        // For example, widths 200 and 120 give an offset of 40, added to the x of the narrower
        // line.
        int offdif = Math.abs(labelWidth - pkgNameWidth) / 2;
        // The start shifts by half a space width in the label paint: left for LTR, right for RTL.
        float mmLeft2 = x - (this.isRtl ? -mmLeft : mmLeft);
        // the narrower line is shifted to center it under the wider one
        if (labelWidth > pkgNameWidth) {
            x_label = 0;
            x_pkg = offdif;
        } else {
            x_label = offdif;
            x_pkg = 0;
        }
        canvas.drawText(this.strLabel, mmLeft2 + x_label, mCenterY, this.paintLabel);
        canvas.drawText(this.strPkg, mmLeft2 + x_pkg, i6, this.paintPkg);
    }

    @Override
    public final int getSize(Paint paint, CharSequence charSequence, int i, int i2, Paint.FontMetricsInt fontMetricsInt) {
        // If either string is empty the span takes no width; fontMetricsInt is never written here.
        if (TextUtils.isEmpty(this.strPkg) || TextUtils.isEmpty(this.strLabel)) {
            return 0;
        }
        return Math.max(pkgNameWidth, labelWidth);
    }
}
