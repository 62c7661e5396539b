/*
 * Supplies rows for a dialog list whose layout has a title and a summary line, using the same
 * holder-in-tag recycling as the plain list adapter. The caller assigns items and context after
 * construction, and context must be set before the list binds because getView reads its resources
 * without a check. Each bind sets the title, hides the summary, recomputes only the vertical
 * padding from dimension resources, and toggles the divider under every row but the last.
 */
package app.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oplus.sau.R;

public final class SummaryDialogAdapter extends BaseAdapter {
    public boolean firstItemPadded;
    public boolean lastItemPadded;
    public CharSequence[] items;
    public Context context;

    @Override
    public final int getCount() {
        return this.items == null ? 0 : this.items.length;
    }

    @Override
    public final Object getItem(int position) {
        return this.items == null ? null : this.items[position];
    }

    @Override
    public final long getItemId(int position) {
        return (long) position;
    }

    @Override
    public final boolean hasStableIds() {
        // Because ids equal positions, they stay meaningful only while the items array keeps its
        // order.
        return true;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        SummaryItemHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.coui_alert_dialog_summary_item, parent, false);
            holder = new SummaryItemHolder();
            holder.titleView = (TextView) convertView.findViewById(android.R.id.text1);
            holder.summaryView = (TextView) convertView.findViewById(R.id.summary_text2);
            holder.dividerView = (ImageView) convertView.findViewById(R.id.item_divider);
            holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.main_layout);
            convertView.setTag(holder);
        } else {
            holder = (SummaryItemHolder) convertView.getTag();
        }
        CharSequence item = this.items == null ? null : (CharSequence) this.items[position];
        holder.titleView.setText(item);
        // No summary text is ever supplied, so the summary line stays hidden
        CharSequence summary = null;
        if (TextUtils.isEmpty(summary)) {
            holder.summaryView.setVisibility(View.GONE);
        } else {
            holder.summaryView.setVisibility(View.VISIBLE);
            holder.summaryView.setText(summary);
        }
        LinearLayout contentLayout = holder.contentLayout;
        Resources resources = this.context.getResources();
        int bottomPaddingExtra = resources.getDimensionPixelSize(R.dimen.coui_bottom_alert_dialog_vertical_button_padding_bottom_extra_new);
        int verticalPadding = resources.getDimensionPixelSize(R.dimen.coui_bottom_alert_dialog_vertical_button_padding_vertical_new);
        // Left and right come from the layout as it already stands (the XML values on first
        // inflate, or the values kept by earlier binds), so only top and bottom change.
        int left = contentLayout.getPaddingLeft();
        int right = contentLayout.getPaddingRight();
        // The same precedence holds as in the plain list: the padded last row wins over the padded
        // first row when there is only one item.
        if (position == getCount() - 1 && this.lastItemPadded) {
            contentLayout.setPadding(left, verticalPadding, right, verticalPadding + bottomPaddingExtra);
        } else if (position == 0 && this.firstItemPadded) {
            contentLayout.setPadding(left, verticalPadding + bottomPaddingExtra, right, verticalPadding);
        } else {
            contentLayout.setPadding(left, verticalPadding, right, verticalPadding);
        }
        if (holder.dividerView != null) {
            if (getCount() > 1 && position != getCount() - 1) {
                holder.dividerView.setVisibility(View.VISIBLE);
            } else {
                holder.dividerView.setVisibility(View.GONE);
            }
        }
        // Asks for a new layout pass after the padding and visibility changes.
        convertView.requestLayout();
        return convertView;
    }
}
