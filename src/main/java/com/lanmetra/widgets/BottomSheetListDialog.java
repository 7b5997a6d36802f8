/*
 * Shows a bottom sheet dialog that lists PopupItem rows through an ArrayAdapter, which is created
 * on first use. addItem makes the dialog each item's owner, so a changed item can call
 * notifyItemsChanged and have its rows redrawn. A tap on a row passes the item to the
 * ItemClickListener, and the dialog dismisses itself unless the listener returns true. Each row is
 * inflated from popuplist_item and shows an optional tinted icon checkbox and a label.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.ViewUtils;

public class BottomSheetListDialog extends ExpandedBottomSheetDialog implements ListView.OnItemClickListener {
    public BottomSheetListDialog(Context context) {
        super(context);
        // This must be assigned before getItemAdapter runs on the next lines, because the adapter
        // is built from this field.
        this.context = context;
        setContentView(R.layout.bottom_sheet);

        //set up list
        ListView listView = (ListView) findViewById(android.R.id.list);
        // If the layout has no android.R.id.list, items can still be added but nothing is shown
        // and no clicks arrive.
        if (listView != null) {
            listView.setAdapter(getItemAdapter());
            listView.setOnItemClickListener(this);
        }
    }

    private ItemAdapter adapter;
    private Context context;
    private ItemClickListener clickListener = null;

    public void addItem(PopupItem item) {
        item.owner = this;
        getItemAdapter().add(item);
    }

    public void clearItems() {
        getItemAdapter().clear();
    }

    public int getItemCount() {
        return getItemAdapter().getCount();
    }

    public PopupItem getItem(int position) {
        // Positions at or past the count give null instead of throwing; negative positions are not
        // checked here.
        return getItemAdapter().getCount() > position ? getItemAdapter().getItem(position) : null;
    }

    public void notifyItemsChanged() {
        getItemAdapter().notifyDataSetChanged();
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Created on first use so that the constructor, addItem and the count methods all share the
     * same single adapter.
     */
    private ItemAdapter getItemAdapter() {
        if (adapter == null) adapter = new ItemAdapter(context);
        return adapter;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        boolean intercepted = false;
        // With no listener set, or with an out-of-range position, intercepted stays false and the
        // tap just closes the dialog.
        if (position >= 0 && position < getItemAdapter().getCount() && clickListener != null) {
            PopupItem popupItem = getItem(position);
            // A listener returning true keeps the dialog open, for example to let it toggle a
            // checked item in place.
            intercepted = clickListener.onItemSelected(this, popupItem);
        }
        if (!intercepted) {
            dismiss();
        }
    }

    private class ItemAdapter extends ArrayAdapter<PopupItem> {
        public ItemAdapter(final Context context) {
            super(context, 0);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Positions past the current count yield no row view.
            if (position >= getCount()) return null;

            View v = convertView;
            // A recycled row is reused as is; only a missing one is inflated.
            if (v == null) v = ViewUtils.inflateLayout(R.layout.popuplist_item, null, getContext());

            PopupItem item = getItem(position);

            CheckBox iconCheckbox = (CheckBox) v.findViewById(com.lanmetra.thechurchapp.s_BCR84X.R.id.icon);
            iconCheckbox.setChecked(item.isChecked());

            // An iconRes of 0, which is the field's default, hides the checkbox; a positive
            // resource id is used as its button drawable.
            if (item.getIconRes() > 0){
                iconCheckbox.setVisibility(View.VISIBLE);
                iconCheckbox.setButtonDrawable(item.getIconRes());
                int tintColor = ApplicationInstance.getCurrentInstance().getTintColor();
                // The tint comes from the current application instance and is passed through
                // ColorUtil.ensureVisibleOnWhite before use.
                ViewUtils.tintCheckBox(iconCheckbox, ColorUtil.ensureVisibleOnWhite(tintColor));

            }
            else{
                iconCheckbox.setVisibility(View.GONE);
            }

            TextView labelTextView = (TextView) v.findViewById(R.id.label);
            labelTextView.setText(item.getLabel());
            // The label's selected state mirrors the checked flag, so the label can be styled
            // differently on checked rows.
            labelTextView.setSelected(item.isChecked());
            v.setEnabled(item.isEnabled());
            return v;
        }
    }

    /**
     * Return true to keep the dialog open after handling the selection, false to let it dismiss.
     */
    public interface ItemClickListener {
        boolean onItemSelected(BottomSheetListDialog popupList, PopupItem popupItem);
    }
}
