/*
 * Supplies the rows of a plain list dialog from an array of texts. Each new row is inflated once
 * and its title and divider views are kept in a ListItemHolder set as the view tag, so recycled
 * rows skip the lookups. Every bind sets the text, an optional per-row text appearance, a divider
 * between rows, and the row padding. The caller sets firstItemPadded or lastItemPadded before the
 * list binds to add extra space above the first row or below the last one.
 */
package app.dialog;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oplus.sau.R;

public final class ListDialogAdapter extends BaseAdapter {
    /**
     * Row texts, indexed directly by position; null gives an empty list.
     */
    public final CharSequence[] items;
    /**
     * Optional style ids parallel to items; when non-null it needs an entry for every shown
     * position, and a value of zero or below selects the default style.
     */
    public final int[] textAppearances;
    public final ContextThemeWrapper context;
    public final int itemLayoutRes;
    /**
     * When true, row 0 gets the extra space on top, unless it is also the padded last row.
     */
    public boolean firstItemPadded;
    /**
     * When true, the final row gets the extra space at the bottom.
     */
    public boolean lastItemPadded;

    public ListDialogAdapter(ContextThemeWrapper context, CharSequence[] items, int[] textAppearances) {
        this.itemLayoutRes = R.layout.coui_list_dialog_item;
        this.firstItemPadded = false;
        this.lastItemPadded = false;
        this.context = context;
        this.items = items;
        this.textAppearances = textAppearances;
    }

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
        // Ids are plain positions, so they follow the slot rather than the content.
        return (long) position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ListItemHolder holder;
        // The row is inflated without attaching, because the list view adds the returned row
        // itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(this.itemLayoutRes, parent, false);
            holder = new ListItemHolder();
            holder.titleText = (TextView) convertView.findViewById(android.R.id.text1);
            holder.dividerView = (ImageView) convertView.findViewById(R.id.item_divider);
            LinearLayout mainLayout = (LinearLayout) convertView.findViewById(R.id.main_layout);
            // The holder rides in the tag so the recycled branch can find the views again, so any
            // convertView passed in must come from this adapter.
            convertView.setTag(holder);
        } else {
            holder = (ListItemHolder) convertView.getTag();
        }
        holder.titleText.setText(this.items == null ? null : this.items[position]);
        if (this.textAppearances != null) {
            // A recycled row is reset to the default style when no positive id is given, so it
            // does not keep the previous row's appearance.
            if (this.textAppearances[position] > 0) {
                holder.titleText.setTextAppearance(this.context, this.textAppearances[position]);
            } else {
                holder.titleText.setTextAppearance(this.context, R.style.DefaultDialogItemTextStyle);
            }
        }
        if (holder.dividerView != null) {
            // Every row but the last gets a divider, and a single row gets none; with 3 items,
            // positions 0 and 1 show it and position 2 hides it.
            if (getCount() > 1 && position != getCount() - 1) {
                holder.dividerView.setVisibility(View.VISIBLE);
            } else {
                holder.dividerView.setVisibility(View.GONE);
            }
        }
        View mainLayout = convertView.findViewById(R.id.main_layout);
        int bottomPaddingExtra = this.context.getResources().getDimensionPixelSize(R.dimen.coui_bottom_alert_dialog_vertical_button_padding_bottom_extra_new);
        int verticalPadding = this.context.getResources().getDimensionPixelSize(R.dimen.coui_bottom_alert_dialog_vertical_button_padding_vertical_new);
        int leftPadding = this.context.getResources().getDimensionPixelSize(R.dimen.alert_dialog_list_item_padding_left);
        int bottomPadding = this.context.getResources().getDimensionPixelSize(R.dimen.coui_bottom_alert_dialog_vertical_button_padding_vertical_new);
        int rightPadding = this.context.getResources().getDimensionPixelSize(R.dimen.alert_dialog_list_item_padding_right);
        this.context.getResources().getDimensionPixelSize(R.dimen.alert_dialog_list_item_min_height);

        // The last-row test comes first, so with one item and both flags set, row 0 gets only the
        // extra bottom space; with vertical V and extra E, the last row gets top V and bottom V+E,
        // and a padded first row gets top V+E and bottom V.
        if (position == getCount() - 1 && this.lastItemPadded) {
            mainLayout.setPadding(leftPadding, verticalPadding, rightPadding, bottomPadding + bottomPaddingExtra);
        } else if (position == 0 && this.firstItemPadded) {
            mainLayout.setPadding(leftPadding, verticalPadding + bottomPaddingExtra, rightPadding, bottomPadding);
        } else {
            // Padding is set on every bind so a recycled row that was first or last loses its
            // extra space.
            mainLayout.setPadding(leftPadding, verticalPadding, rightPadding, bottomPadding);
        }

        return convertView;
    }
}
