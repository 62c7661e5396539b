package span;

import com.garberex.appcompat.edittext.COUIEditText;

/**
 * Stand-in for the maker's UI library edit text helper: a = the edit text, t = its measured
 * height (0 until read), s = the pixel width of its text. c(...) refreshes the helper's
 * error/animation state; a device with the platform widgets has none to refresh.
 */
public class ProgressHolder {
    public COUIEditText a;
    public float t;
    public float s;

    public ProgressHolder(COUIEditText a) {
        this.a = a;
    }

    public void c(boolean error, boolean animate, boolean force) {
    }
}
