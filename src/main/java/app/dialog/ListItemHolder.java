/*
 * Caches a list row's title and divider views, kept in the row's tag.
 */
package app.dialog;

import android.widget.ImageView;
import android.widget.TextView;

public final class ListItemHolder {
    public TextView titleText;
    public ImageView dividerView;
}
