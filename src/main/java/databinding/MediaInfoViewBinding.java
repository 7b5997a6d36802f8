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
public class MediaInfoViewBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;

    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        viewsWithIds.put(R.id.media_album_view, 1);
    }

    private long dirtyFlags = -1L;

    @NonNull
    private final View rootLayout;

    @NonNull
    public final View mediaAlbumView;

    public MediaInfoViewBinding(@Nullable DataBindingComponent bindings, @NonNull View root) {
        this(bindings, root, ViewDataBinding.mapBindings(bindings, root, 2, includes, viewsWithIds));
    }

    private MediaInfoViewBinding(DataBindingComponent bindings, View root, Object[] boundViews) {
        super(bindings, root, 0);
        this.rootLayout = (View) boundViews[0];
        this.mediaAlbumView = (View) boundViews[1];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // This layout declares no variables. Any id is accepted and reported as set.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            dirtyFlags = 0;
        }
    }
}
