/*
 * Data binding for the splash layout: the constructor maps the layout's views into seven slots,
 * hands them to the base binding, clears the binding tags and schedules a first bind. The only
 * bound state is the visibility of the two brand images, which is recomputed from
 * AppUtil.isBrandEnabled whenever bit 0x1 of dirtyFlags is set.
 */
package databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.s_BCR84X.R;

public class SplashBinding extends GeneratedBindingBase {
    
    private static final ViewDataBinding.IncludedLayouts includes = null;
    
    /**
     * Views found by id rather than by binding tag, each paired with its slot in the array that
     * mapBindings returns.
     */
    private static final SparseIntArray viewsWithIds = new SparseIntArray();
    
    static {
        viewsWithIds.put(R.id.launch_background, 3);
        viewsWithIds.put(R.id.launch_logo, 4);
        viewsWithIds.put(R.id.launch_footer, 5);
        viewsWithIds.put(R.id.react_container_for_common, 6);
    }
    
    /**
     * All bits are set at construction, so hasPendingBindings is true before the first
     * executeBindings.
     */
    private long dirtyFlags = -1L;

    @androidx.annotation.Nullable
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    
    public SplashBinding(@androidx.annotation.Nullable DataBindingComponent bindings, @androidx.annotation.NonNull View root) {
        // Seven slots, 0 to 6; slot 0 holds the root layout.
        this (bindings, root, ViewDataBinding.mapBindings(bindings, root, 7, includes, viewsWithIds));
    }

    private SplashBinding(DataBindingComponent bindings, View root, Object[] boundViews) {
        super(bindings, root, 0
            , (com.lanmetra.widgets.BetterImageView) boundViews[3]
            , (com.lanmetra.widgets.BetterImageView) boundViews[2]
            , (androidx.constraintlayout.widget.ConstraintLayout) boundViews[5]
            , (com.lanmetra.widgets.BetterImageView) boundViews[1]
            , (com.lanmetra.widgets.BetterImageView) boundViews[4]
            , (androidx.constraintlayout.widget.ConstraintLayout) boundViews[6]
            );
        this.brandImage.setTag(null);
        this.secondBrandImage.setTag(null);
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) boundViews[0];
        // The tags that data binding uses to locate views are cleared once the views are mapped.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only the single bit that executeBindings checks; requestRebind then
                // schedules the bind.
                dirtyFlags = 0x1L;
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
    public boolean setVariable(int variableId, @androidx.annotation.Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing observable is bound, so no field change ever marks this binding dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are read and cleared under the lock, so an invalidateAll that arrives after
            // this point schedules another bind instead of being lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        if ((dirtyFlags & 0x1L) != 0) {
            if ((dirtyFlags & 0x1L) != 0) {
                // 0x4L: brand enabled, 0x2L: brand disabled
                if (com.lanmetra.util.AppUtil.isBrandEnabled()) {
                    dirtyFlags |= 0x4L;
                } else {
                    dirtyFlags |= 0x2L;
                }
            }
        }
        if ((dirtyFlags & 0x1L) != 0) {
            // Both images end up VISIBLE when branding is enabled and GONE otherwise; the second
            // expression is the same test written with the branches swapped.
            this.brandImage.setVisibility(com.lanmetra.util.AppUtil.isBrandEnabled() ? View.VISIBLE : View.GONE);
            this.secondBrandImage.setVisibility(!com.lanmetra.util.AppUtil.isBrandEnabled() ? View.GONE : View.VISIBLE);
        }
    }
}
