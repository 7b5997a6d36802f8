package app.tabs;

import com.lanmetra.thechurchapp.s_BCR84X.R;

/**
 * Attribute arrays of the app's custom views, read by index with
 * {@code obtainStyledAttributes}. Each array lists the attribute ids in index order; the
 * attribute names sort in that order, so the ids ascend as obtainStyledAttributes needs.
 */
public final class KitStyleable {
    private KitStyleable() {
    }

    /** KitButton: 0 background colour, 1 button type, 2 font family, 3 text, 4 text colour, 5 text size. */
    public static final int[] Kit = {
            R.attr.kitBackgroundColor,
            R.attr.kitButtonType,
            R.attr.kitFontFamily,
            R.attr.kitText,
            R.attr.kitTextColor,
            R.attr.kitTextSize,
    };

    /** TypefaceTextView: 0 font asset path, 1 fading edge mode. */
    public static final int[] TypefaceTextView = {
            R.attr.typefaceAsset,
            R.attr.typefaceFadingEdge,
    };

    /** WindowInsetFitterView: 0-3 fitBottom/Left/Right/Top, 4-7 padChildBottom/Left/Right/Top. */
    public static final int[] WindowInsetFitterView = {
            R.attr.fitBottom,
            R.attr.fitLeft,
            R.attr.fitRight,
            R.attr.fitTop,
            R.attr.padChildBottom,
            R.attr.padChildLeft,
            R.attr.padChildRight,
            R.attr.padChildTop,
    };
}
