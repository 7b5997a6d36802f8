/*
 * Binding for the single-root media info layout that exposes the media album view. The constructor
 * fills two slots, clears the root's layout tag, links the root to this binding and requests the
 * first bind. The landscape variant subclasses it without changes.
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
 * Binding for the media info view (default layout; the landscape variant subclasses it). It has
 * no variables: the album view inside refreshes itself from the playback state.
 */
public class MediaInfoViewBinding extends NoVariablesBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;

    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        viewsWithIds.put(R.id.media_album_view, 1);
    }

    @NonNull
    private final View rootLayout;

    @NonNull
    public final View mediaAlbumView;

    public MediaInfoViewBinding(@Nullable DataBindingComponent bindings, @NonNull View root) {
        // 2 slots: the root and the album view.
        this(bindings, root, ViewDataBinding.mapBindings(bindings, root, 2, includes, viewsWithIds));
    }

    private MediaInfoViewBinding(DataBindingComponent bindings, View root, Object[] boundViews) {
        super(bindings, root);
        this.rootLayout = (View) boundViews[0];
        // Cast to plain View, so callers cast it to the album view type they expect.
        this.mediaAlbumView = (View) boundViews[1];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
}
