/*
 * Caches a summary row's title, summary, padded content layout and divider, kept in the row's tag.
 */
package app.dialog;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SummaryItemHolder {
    public TextView titleView;
    public TextView summaryView;
    public LinearLayout contentLayout;
    public ImageView dividerView;
}
