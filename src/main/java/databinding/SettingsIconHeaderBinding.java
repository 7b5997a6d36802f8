/*
 * Binds one HeaderItem to a layout whose four views are found by id. setItem registers the item
 * for change observation, marks it dirty and requests a rebind, and onFieldChange marks a property
 * change. executeBindings copies and clears the flags under the lock, then writes the title, the
 * subtitle and the subtitle's visibility. The circle and icon views are mapped into fields but are
 * never written here.
 */
package databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.Observable;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.s_BCR84X.R;

/**
 * Binding for the settings icon header. Variable 6 is the header's first HeaderItem (observed):
 * its title and subtitle are shown under the icon, the subtitle only when the item has one. The
 * icon image and the circle colour are set by HeaderIconView itself.
 */
public class SettingsIconHeaderBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;

    /**
     * Maps each view id to its slot in the array that mapBindings returns; slot 0 is the root
     * layout, which has no entry here.
     */
    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        viewsWithIds.put(R.id.background_circle, 1);
        viewsWithIds.put(R.id.header_icon, 2);
        viewsWithIds.put(R.id.header_title, 3);
        viewsWithIds.put(R.id.header_subtitle, 4);
    }

    /** Variable id of the HeaderItem. */
    public static final int VARIABLE_ITEM = 6;

    // 0x1: a property of the observed item changed, 0x2: item variable set, 0x4: invalidateAll.
    private long dirtyFlags = -1L;

    @NonNull
    private final LinearLayout rootLayout;

    @NonNull
    public final View backgroundCircle;

    @NonNull
    public final ImageView headerIcon;

    @NonNull
    public final TextView headerTitle;

    @NonNull
    public final TextView headerSubtitle;

    @Nullable
    private HeaderItem item;

    public SettingsIconHeaderBinding(@Nullable DataBindingComponent bindings, @NonNull View root) {
        // 5 is the number of slots: the root plus the four ids mapped above.
        this(bindings, root, ViewDataBinding.mapBindings(bindings, root, 5, includes, viewsWithIds));
    }

    private SettingsIconHeaderBinding(DataBindingComponent bindings, View root, Object[] boundViews) {
        // One local field: the observed HeaderItem.
        super(bindings, root, 1);
        this.rootLayout = (LinearLayout) boundViews[0];
        this.backgroundCircle = (View) boundViews[1];
        this.headerIcon = (ImageView) boundViews[2];
        this.headerTitle = (TextView) boundViews[3];
        this.headerSubtitle = (TextView) boundViews[4];
        // The root's tag is cleared once its slot is taken, and invalidateAll then makes the first
        // executeBindings write every bound view.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // The flags are replaced rather than ORed in; 0x4 falls inside the 0x7 mask, so the
            // next executeBindings writes all views.
            dirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Any other id returns false, so the caller can tell that the variable does not belong to
        // this layout.
        if (VARIABLE_ITEM == variableId) {
            setItem((HeaderItem) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setItem(@Nullable HeaderItem item) {
        // Observed when the item is observable (header items are), so its changes rebind.
        Object observed = item;
        // Registers field slot 0 for the new item, or unregisters the slot with null when the item
        // is not Observable; a later property change of an observed item then reaches
        // onFieldChange with localFieldId 0.
        updateRegistration(0, observed instanceof Observable ? (Observable) observed : null);
        this.item = item;
        synchronized(this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(VARIABLE_ITEM);
        super.requestRebind();
    }

    @Nullable
    public HeaderItem getItem() {
        return item;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Any property of the item, whatever its fieldId, sets 0x1 and returns true, so a rebind
        // follows.
        if (localFieldId == 0) {
            synchronized(this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and cleared in one locked step. A change that arrives while the
        // views are being written sets fresh flags and gets another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        HeaderItem item = this.item;

        // All three flags lead to the same writes. For example, a property change alone gives 0x1,
        // and 0x1 & 0x7 is nonzero; the starting value -1 also passes.
        if ((dirtyFlags & 0x7L) != 0) {
            String title = item != null ? item.title : null;
            String subtitle = item != null ? item.subtitle : null;
            // A null item gives null texts and a GONE subtitle, so a cleared header shows no
            // subtitle gap.
            boolean hasSubtitle = item != null && item.getHasSubtitle();

            this.headerTitle.setText(title);
            this.headerSubtitle.setText(subtitle);
            this.headerSubtitle.setVisibility(hasSubtitle ? View.VISIBLE : View.GONE);
        }
    }
}
