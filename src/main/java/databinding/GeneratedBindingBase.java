/*
 * Abstract base for the splash binding that stores the splash layout's views as final public
 * fields. A subclass finds the views and passes them up through the constructor, which also
 * forwards the local field count to ViewDataBinding.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.widgets.BetterImageView;

/**
 * Base of the splash binding: holds the splash layout's views. The brand images are the views
 * tagged binding_1 (brandImage) and binding_2 (secondBrandImage); the others are found by id.
 */
public abstract class GeneratedBindingBase extends ViewDataBinding {

    @NonNull
    public final BetterImageView brandImage;

    @NonNull
    public final BetterImageView launchBackground;

    @NonNull
    public final ConstraintLayout launchFooter;

    @NonNull
    public final BetterImageView launchLogo;

    /**
     * The container view of the splash layout, kept under this name as the subclass supplies it.
     */
    @NonNull
    public final ConstraintLayout reactContainerForCommon;

    @NonNull
    public final BetterImageView secondBrandImage;

    /**
     * The parameters come in a different order from the field declarations, so a subclass must
     * pass the views in exactly this order to avoid swapping the images.
     */
    protected GeneratedBindingBase(@Nullable DataBindingComponent bindings, View root, int localFieldCount,
            BetterImageView launchBackground, BetterImageView secondBrandImage, ConstraintLayout launchFooter,
            BetterImageView brandImage, BetterImageView launchLogo, ConstraintLayout reactContainerForCommon) {
        super(bindings, root, localFieldCount);
        this.launchBackground = launchBackground;
        this.secondBrandImage = secondBrandImage;
        this.launchFooter = launchFooter;
        this.brandImage = brandImage;
        this.launchLogo = launchLogo;
        this.reactContainerForCommon = reactContainerForCommon;
    }
}
