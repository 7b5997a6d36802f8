/*
 * Holds the colour view of the media background layout, whose merged layout may give several root
 * views. The constructor fills two slots from those roots, clears the first root's layout tag,
 * links every root to this binding and requests the first bind.
 */
package databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.s_BCR84X.R;

/**
 * Binding for the merged media_background_view layout, which declares no variables.
 */
public class MediaBackgroundViewBinding extends NoVariablesBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;

    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        // Slot 0 is the first root view, which carries the layout tag.
        viewsWithIds.put(R.id.color_view, 1);
    }

    @NonNull
    public final View colorView;

    public MediaBackgroundViewBinding(@Nullable DataBindingComponent bindings, @NonNull View[] root) {
        // 2 slots: the first root and the colour view.
        this(bindings, root, ViewDataBinding.mapBindings(bindings, root, 2, includes, viewsWithIds));
    }

    private MediaBackgroundViewBinding(DataBindingComponent bindings, View[] root, Object[] boundViews) {
        super(bindings, root[0]);
        // Cast to plain View, so any view type may carry this id.
        this.colorView = (View) boundViews[1];
        ((View) boundViews[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }
}
