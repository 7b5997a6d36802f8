/*
 * Holds the two image views of the media album layout, whose merged layout may give several root
 * views. mapBindings fills three slots from those roots. The first root's layout tag is cleared,
 * and setRootTag links every root to this binding before the first bind is requested.
 */
package databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.s_BCR84X.R;

/**
 * Binding for the merged media_album_view layout, which declares no variables.
 */
public class MediaAlbumViewBinding extends NoVariablesBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;

    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        // Slot 0 is the first root view, which carries the layout tag.
        viewsWithIds.put(R.id.artwork, 1);
        viewsWithIds.put(R.id.download_indicator, 2);
    }

    @NonNull
    public final ImageView artwork;

    @NonNull
    public final ImageView downloadIndicator;

    public MediaAlbumViewBinding(@Nullable DataBindingComponent bindings, @NonNull View[] root) {
        // 3 slots: the first root plus the two id views.
        this(bindings, root, ViewDataBinding.mapBindings(bindings, root, 3, includes, viewsWithIds));
    }

    private MediaAlbumViewBinding(DataBindingComponent bindings, View[] root, Object[] boundViews) {
        // The first of the merged roots acts as this binding's root.
        super(bindings, root[0]);
        this.artwork = (ImageView) boundViews[1];
        this.downloadIndicator = (ImageView) boundViews[2];
        ((View) boundViews[0]).setTag(null);
        // The array form tags each of the merged roots.
        setRootTag(root);
        invalidateAll();
    }
}
