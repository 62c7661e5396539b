/*
 * Text span that draws its characters unchanged but reserves one extra space width after them. For
 * example, "ab" takes the width of "ab" plus the width of " ", truncated to an int.
 */
package span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public final class PaddedTextSpan extends ReplacementSpan {
    @Override
    public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // Text is drawn from x at its normal width, so the reserved space stays blank at the end.
        canvas.drawText(text, start, end, x, y, paint);
    }

    @Override
    public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return (int) (paint.measureText(text, start, end) + paint.measureText(" "));
    }
}
