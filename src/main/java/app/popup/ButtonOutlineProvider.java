/*
 * Supplies a rounded outline for a COUIButton. getOutline wraps the framework Outline in an
 * OplusOutlineAdapter and hands it to the button's static helpers. It then copies a float
 * rectangle into an integer one and passes that, with the button's f() value, to
 * setSmoothRoundRect.
 */
package app.popup;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.garberex.appcompat.button.COUIButton;
import com.oplus.graphics.OplusOutlineAdapter;

public final class ButtonOutlineProvider extends ViewOutlineProvider {
    public final COUIButton button;

    public ButtonOutlineProvider(COUIButton cOUIButton) {
        super();
        this.button = cOUIButton;
    }

    @Override // android.view.ViewOutlineProvider
    public final void getOutline(View view, Outline outline) {
        OplusOutlineAdapter adapter = new OplusOutlineAdapter(outline, 1);
        COUIButton cOUIButton = this.button;
        COUIButton.c(cOUIButton, adapter);
        // Each int cast truncates toward zero, so a float edge of 3.7 is stored as 3.
        COUIButton.d(cOUIButton).left = (int) COUIButton.e(cOUIButton).left;
        COUIButton.d(cOUIButton).top = (int) COUIButton.e(cOUIButton).top;
        COUIButton.d(cOUIButton).right = (int) COUIButton.e(cOUIButton).right;
        COUIButton.d(cOUIButton).bottom = (int) COUIButton.e(cOUIButton).bottom;
        COUIButton.b(cOUIButton).setSmoothRoundRect(COUIButton.d(cOUIButton), cOUIButton.f());
    }
}
