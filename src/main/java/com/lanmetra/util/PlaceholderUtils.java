/*
 * Adapts LogoLoader to download rows by using the album art's parent as the logo container.
 */
package com.lanmetra.util;

import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;
import com.lanmetra.thechurchapp.s_BCR84X.R;

/**
 * The app-logo placeholder behind a download row's album art, shown while the art loads or when
 * it fails.
 */
public class PlaceholderUtils {

	/** Puts the logo placeholder, width x height, behind the row's album art (R.id.item_albumart). */
	public static void bindPlaceholder(RequestManager requestManager, View row, int width, int height) {
		if (row == null) return;
		View art = row.findViewById(R.id.item_albumart);
		if (art == null || !(art.getParent() instanceof ViewGroup)) return;
		// Background 0 is fully transparent, so only the icon shows; the logo goes behind the
		// album art inside the same parent.
		LogoLoader.attachLogo(requestManager, (ViewGroup) art.getParent(), width, height, 0);
	}

	/** Shows or hides the placeholder inside the row or the album-art container. */
	public static void setPlaceholderVisibility(View view, int visibility) {
		// findViewWithTag searches the given view and its descendants, so either the row or the
		// art's container works.
		LogoLoader.setVisibility(view, visibility);
	}
}
