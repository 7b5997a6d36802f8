/*
 * Binds the media bottom controls layout. It exposes the seek and play views and stores one
 * variable, the playback object. Setting that variable records a dirty bit and requests a rebind,
 * but executeBindings updates no views; it only clears the flags, so hasPendingBindings turns
 * false after each pass. The landscape and sw720dp classes reuse this whole class through its
 * public constructor.
 */
package databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.BaseObservable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.s_BCR84X.R;

/**
 * Binding for the media bottom controls (default layout; the landscape and sw720dp variants
 * subclass it). Variable 9 is the MediaPlayback instance, which MediaBottomControls itself reads
 * when it refreshes, so the binding only keeps it.
 */
public class MediaBottomControlsBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;

    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        viewsWithIds.put(R.id.nowplaying_seek, 1);
        viewsWithIds.put(R.id.nowplaying_play, 2);
    }

    /** Variable id of the MediaPlayback instance. */
    public static final int VARIABLE_PLAYBACK = 9;

    // 0x1: playback variable set, 0x2: invalidateAll.
    private long dirtyFlags = -1L;

    @NonNull
    private final View rootLayout;

    @NonNull
    public final View nowplayingSeek;

    @NonNull
    public final View nowplayingPlay;

    @Nullable
    private BaseObservable playback;

    public MediaBottomControlsBinding(@Nullable DataBindingComponent bindings, @NonNull View root) {
        // 3 slots: the root plus the seek and play views.
        this(bindings, root, ViewDataBinding.mapBindings(bindings, root, 3, includes, viewsWithIds));
    }

    private MediaBottomControlsBinding(DataBindingComponent bindings, View root, Object[] boundViews) {
        // Zero local fields: nothing is registered for observation, so changes inside the playback
        // object never reach onFieldChange.
        super(bindings, root, 0);
        this.rootLayout = (View) boundViews[0];
        this.nowplayingSeek = (View) boundViews[1];
        this.nowplayingPlay = (View) boundViews[2];
        // Clears the layout tag on the root before setRootTag stores this binding there.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            dirtyFlags = 0x2L;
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
            // The cast accepts any BaseObservable; a value of another type fails here with
            // ClassCastException.
            setPlayback((BaseObservable) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setPlayback(@Nullable BaseObservable playback) {
        // Only stored; it is not registered, so later property changes on it trigger no rebind.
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

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // No view takes a value from the variable; the flags only mark the pass as done.
            this.dirtyFlags = 0;
        }
    }
}
