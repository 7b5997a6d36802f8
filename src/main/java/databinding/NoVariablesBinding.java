/*
 * Keeps only a dirty flag for layouts that declare no variables. invalidateAll sets the flag and
 * asks for a rebind, hasPendingBindings reports whether it is set, and executeBindings clears it
 * without touching any view. setVariable reports every id as set, and onFieldChange never asks for
 * a rebind.
 */
package databinding;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Base of the bindings of layouts that declare no variables: they bind nothing, and the view that
 * hosts them refreshes their children from the playback state.
 */
public abstract class NoVariablesBinding extends ViewDataBinding {

    /**
     * -1 sets every bit, so a new binding reports pending bindings until its first executeBindings
     * runs.
     */
    private long dirtyFlags = -1L;

    protected NoVariablesBinding(@Nullable DataBindingComponent bindings, View root) {
        // The 0 is the count of observed local fields; nothing is observed, which matches
        // onFieldChange always answering false.
        super(bindings, root, 0);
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
