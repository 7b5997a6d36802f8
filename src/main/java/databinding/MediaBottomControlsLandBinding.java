/*
 * Binding for the landscape bottom controls layout, which reuses the default binding's views,
 * variable and behaviour unchanged.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/**
 * Binding for the layout-land variant of the media bottom controls: the same views and variable as the
 * default layout.
 */
public class MediaBottomControlsLandBinding extends MediaBottomControlsBinding {

    public MediaBottomControlsLandBinding(@Nullable DataBindingComponent bindings, @NonNull View root) {
        // All view lookup and the first bind happen in the parent constructor.
        super(bindings, root);
    }
}
