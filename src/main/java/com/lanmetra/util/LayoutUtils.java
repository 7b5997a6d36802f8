/*
 * Sizes image containers and puts the LogoLoader logo in them as a placeholder; every method
 * returns quietly for a null view.
 */
package com.lanmetra.util;

import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;
import com.lanmetra.thechurchapp.s_BCR84X.R;

/**
 * Size/visibility helpers for image containers; a sized container also gets the app-logo
 * placeholder that shows until its image arrives.
 */
public class LayoutUtils {

	/** Puts the logo placeholder, width x height, behind the detail artwork (R.id.detail_artwork). */
	public static void setupProgressView(RequestManager requestManager, View root, int width, int height) {
		if (root == null) return;
		View artwork = root.findViewById(R.id.detail_artwork);
		// The logo goes into the artwork's parent, not the artwork itself; an artwork that is
		// missing or has no ViewGroup parent is left alone.
		if (artwork == null || !(artwork.getParent() instanceof ViewGroup)) return;
		LogoLoader.attachLogo(requestManager, (ViewGroup) artwork.getParent(), width, height, 0);
	}

	/** Sizes the view to width x height and, for a container, puts the logo placeholder in it. */
	public static void setSize(RequestManager requestManager, View view, int width, int height) {
		if (view == null) return;
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// A view without layout params keeps its size, but a container still gets the logo.
		if (lp != null) {
			// The values are stored as given, so the MATCH_PARENT and WRAP_CONTENT constants work
			// here as well as pixel sizes.
			lp.width = width;
			lp.height = height;
			view.setLayoutParams(lp);
		}
		if (view instanceof ViewGroup) {
			LogoLoader.attachLogo(requestManager, (ViewGroup) view, width, height, 0);
		}
	}

	public static void setVisibility(View view, int visibility) {
		if (view == null) return;
		view.setVisibility(visibility);
	}
}
