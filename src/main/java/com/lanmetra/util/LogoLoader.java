/*
 * Builds, reuses and toggles an app-icon image view that sits beneath a row's or banner's own
 * content. setUp and setUpBanner find the container; attachLogo creates the tagged view once and
 * re-applies size, background and icon on every call. setVisibility finds the same view again by
 * its tag.
 */
package com.lanmetra.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.bumptech.glide.RequestManager;
import com.lanmetra.thechurchapp.s_BCR84X.R;

/**
 * The app-logo placeholder shown behind row thumbnails and banner images while (or instead of)
 * their images loading. The logo is an image view added at the back of the logo container
 * (R.id.logo_loader_container, or R.id.row_indicator in grid cells) and found again by tag.
 */
public class LogoLoader {

	/**
	 * Shared with PlaceholderUtils through the package-private attachLogo; findViewWithTag
	 * compares tags with equals, so every lookup must use this exact string.
	 */
	static final String LOGO_TAG = "com.lanmetra.util.LogoLoader.logo";

	private static final float SHADOW_ELEVATION_DP = 2;

	public static void setUp(RequestManager requestManager, View row, int thumbWidth, int thumbHeight, int backgroundColor, float indicatorAlpha, boolean shadowEnabled) {
		ViewGroup container = findContainer(row);
		if (container == null) return;
		ImageView logo = attachLogo(requestManager, container, thumbWidth, thumbHeight, backgroundColor);
		logo.setAlpha(indicatorAlpha);
		// The elevation is set on the container, not on the logo, and is reset to 0 when shadows
		// are off, so a container set up again loses a shadow it was given earlier.
		ViewCompat.setElevation(container, shadowEnabled ? ViewUtils.dpToPx(SHADOW_ELEVATION_DP) : 0);
	}

	public static void setUpBanner(RequestManager requestManager, View header, int width, int height, int color) {
		ViewGroup container = findContainer(header);
		if (container == null) return;
		attachLogo(requestManager, container, width, height, color).setAlpha(1f);
	}

	/** Shows or hides the logo placeholder of the row. */
	public static void setVisibility(View row, int visibility) {
		if (row == null) return;
		View logo = row.findViewWithTag(LOGO_TAG);
		if (logo != null) logo.setVisibility(visibility);
	}

	private static ViewGroup findContainer(View root) {
		if (root == null) return null;
		View container = root.findViewById(R.id.logo_loader_container);
		if (container == null) container = root.findViewById(R.id.row_indicator);
		// Falls back to row_indicator only when logo_loader_container is absent; a match that is
		// not a ViewGroup cannot hold the logo, so the callers then do nothing.
		return container instanceof ViewGroup ? (ViewGroup) container : null;
	}

	/**
	 * Adds (once) a logo image view at the back of the container, sized width x height, on the
	 * background colour, with the app's icon loaded through the request manager.
	 */
	static ImageView attachLogo(RequestManager requestManager, ViewGroup container, int width, int height, int backgroundColor) {
		ImageView logo = (ImageView) container.findViewWithTag(LOGO_TAG);
		if (logo == null) {
			logo = new ImageView(container.getContext());
			logo.setTag(LOGO_TAG);
			logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// Index 0 makes the logo the first child, which is drawn first and so sits behind the
			// real image; the tag lets later calls reuse it instead of stacking new views.
			container.addView(logo, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		ViewGroup.LayoutParams lp = logo.getLayoutParams();
		if (width > 0 && height > 0) {
			lp.width = width;
			lp.height = height;
			logo.setLayoutParams(lp);
		}
		logo.setBackgroundColor(backgroundColor);
		// The icon is loaded at half the smaller side, e.g. 120 x 80 gives 40 x 40; Math.max keeps
		// a 1 x 1 thumbnail at 1 pixel rather than 0, and 0 means no override.
		int size = width > 0 && height > 0 ? Math.max(1, Math.min(width, height) / 2) : 0;
		Context context = container.getContext();
		int icon = context.getApplicationInfo().icon;
		if (icon != 0) {
			if (requestManager != null) {
				if (size > 0) {
					requestManager.load(icon).override(size, size).into(logo);
				} else {
					requestManager.load(icon).into(logo);
				}
			} else {
				logo.setImageResource(icon);
			}
		}
		logo.setVisibility(View.VISIBLE);
		return logo;
	}
}
