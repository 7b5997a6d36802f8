/*
 * Holds the data for one row of BottomSheetListDialog: an id, a label resource, an icon resource,
 * and checked and enabled flags. Setters that change a value ask the owning dialog to redraw its
 * rows. The owner is assigned only by addItem, so changes made before that just update the fields.
 */
package com.lanmetra.widgets;

public class PopupItem {
    public PopupItem() {
    }

    /**
     * owner stays null until the item is added to a dialog.
     */
    private void notifyOwnerChanged() {
        if (owner != null) owner.notifyItemsChanged();
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getItemId() {
        return itemId;
    }

    public int getLabel() {
        return label;
    }

    public void setChecked(boolean checked) {
        // No redraw is requested when the value does not change.
        if (this.checked != checked) {
            this.checked = checked;
            notifyOwnerChanged();
        }
    }

    public void setIconRes(int iconRes) {
        if (this.iconRes != iconRes) {
            this.iconRes = iconRes;
            notifyOwnerChanged();
        }
    }

    public void setLabel(int label) {
        if (this.label != label) {
            this.label = label;
            notifyOwnerChanged();
        }
    }

    /**
     * Package-private so that BottomSheetListDialog.addItem can set it.
     */
    BottomSheetListDialog owner;
    boolean checked = false;
    boolean enabled = true;
    /**
     * 0 means no icon; the dialog shows the icon only for positive values.
     */
    int iconRes;
    int itemId;
    int label;

    /**
     * checked starts false and enabled starts true.
     */
    public PopupItem(int itemId, int label, int iconRes) {
        this.itemId = itemId;
        this.label = label;
        this.iconRes = iconRes;
    }

    public PopupItem(int itemId, int label, int iconRes, boolean checked) {
        this.itemId = itemId;
        this.label = label;
        this.iconRes = iconRes;
        this.checked = checked;
    }

}
