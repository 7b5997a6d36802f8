/*
 * Binding for the landscape media info layout, which keeps the default layout's two slots.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/**
 * Binding for the layout-land variant of the media info view: the same views as the default
 * layout.
 */
public class MediaInfoViewLandBinding extends MediaInfoViewBinding {

    public MediaInfoViewLandBinding(@Nullable DataBindingComponent bindings, @NonNull View root) {
        // The parent constructor maps the views and requests the first bind.
        super(bindings, root);
    }
}
