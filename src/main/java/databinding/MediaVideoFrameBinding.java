package databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.s_BCR84X.R;

/**
 * Binding for the merged media_video_frame layout. It has no variables; the view that hosts it refreshes its
 * children from the playback state.
 */
public class MediaVideoFrameBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;

    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        // Slot 0 is the first root view, which carries the layout tag.
        viewsWithIds.put(R.id.video_shutter_view, 1);
    }

    private long dirtyFlags = -1L;

    @NonNull
    public final View videoShutterView;

    public MediaVideoFrameBinding(@Nullable DataBindingComponent bindings, @NonNull View[] root) {
        this(bindings, root, ViewDataBinding.mapBindings(bindings, root, 2, includes, viewsWithIds));
    }

    private MediaVideoFrameBinding(DataBindingComponent bindings, View[] root, Object[] boundViews) {
        super(bindings, root[0], 0);
        this.videoShutterView = (View) boundViews[1];
        ((View) boundViews[0]).setTag(null);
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
