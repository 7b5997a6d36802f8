/*
 * Binds the merged media layout, whose roots may be several views, to a playback object and a
 * system insets rectangle. Each setter records a dirty bit and requests a rebind. executeBindings
 * reacts only to the insets bit or to invalidateAll: it pads the top and bottom controls with the
 * inset edges. The playback object is only kept, and nothing in this class observes it.
 */
package databinding;

import android.graphics.Rect;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.BaseObservable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.s_BCR84X.R;

/**
 * Binding for the merged media layout. Variable 9 is the MediaPlayback instance, variable 17 the
 * system window insets: the top controls are padded by the top, left and right insets and the
 * bottom controls by the bottom, left and right insets, so they stay clear of the system bars.
 */
public class MediaLayoutBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;

    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        // Slot 0 is the first root (media_background_view), which carries the layout tag.
        viewsWithIds.put(R.id.top_controls, 1);
        // The top and bottom controls are the only views the bind pass changes.
        viewsWithIds.put(R.id.bottom_controls, 2);
    }

    /** Variable id of the MediaPlayback instance. */
    public static final int VARIABLE_PLAYBACK = 9;

    /** Variable id of the system insets. */
    public static final int VARIABLE_SYSTEM_INSETS = 17;

    // 0x1: playback variable set, 0x2: insets variable set, 0x4: invalidateAll.
    private long dirtyFlags = -1L;

    @NonNull
    private final View mediaBackgroundView;

    @NonNull
    public final View topControls;

    @NonNull
    public final View bottomControls;

    @Nullable
    private BaseObservable playback;

    @Nullable
    private Rect systemInsets;

    public MediaLayoutBinding(@Nullable DataBindingComponent bindings, @NonNull View[] root) {
        // 3 slots: the first root plus the top and bottom controls.
        this(bindings, root, ViewDataBinding.mapBindings(bindings, root, 3, includes, viewsWithIds));
    }

    private MediaLayoutBinding(DataBindingComponent bindings, View[] root, Object[] boundViews) {
        // Zero local fields: neither variable is observed for internal changes.
        super(bindings, root[0], 0);
        this.mediaBackgroundView = (View) boundViews[0];
        this.topControls = (View) boundViews[1];
        this.bottomControls = (View) boundViews[2];
        this.mediaBackgroundView.setTag(null);
        // The array form tags each of the merged roots.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // 0x4 falls inside the mask that executeBindings tests, so invalidateAll always
            // reapplies the insets.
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
        if (VARIABLE_PLAYBACK == variableId) {
            setPlayback((BaseObservable) variable);
        } else if (VARIABLE_SYSTEM_INSETS == variableId) {
            setSystemInsets((Rect) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setPlayback(@Nullable BaseObservable playback) {
        // Only stored; its bit 0x1 is outside the mask that executeBindings tests, so setting
        // playback alone changes no view.
        this.playback = playback;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(VARIABLE_PLAYBACK);
        super.requestRebind();
    }

    @Nullable
    public BaseObservable getPlayback() {
        return playback;
    }

    public void setSystemInsets(@Nullable Rect systemInsets) {
        // A rectangle changed in place after this call reaches the views only when the setter is
        // called again or invalidateAll runs.
        this.systemInsets = systemInsets;
        synchronized(this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(VARIABLE_SYSTEM_INSETS);
        super.requestRebind();
    }

    @Nullable
    public Rect getSystemInsets() {
        return systemInsets;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are read and cleared together under the lock, so bits set during the pass are
        // kept for the next one.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        Rect insets = this.systemInsets;

        // 0x6 is 0x2 | 0x4. The initial -1 also matches, so the first pass always pads.
        if ((dirtyFlags & 0x6L) != 0) {
            // Null insets mean zero on every side, which clears any inset padding applied earlier.
            int left = insets != null ? insets.left : 0;
            int top = insets != null ? insets.top : 0;
            int right = insets != null ? insets.right : 0;
            int bottom = insets != null ? insets.bottom : 0;

            // The top controls take the top, left and right insets and keep their current bottom
            // padding. With insets of (0, 63, 0, 126) they get top padding 63.
            this.topControls.setPadding(left, top, right, this.topControls.getPaddingBottom());
            // The bottom controls take the bottom, left and right insets and keep their current
            // top padding. With the same insets they get bottom padding 126.
            this.bottomControls.setPadding(left, this.bottomControls.getPaddingTop(), right, bottom);
        }
    }
}
