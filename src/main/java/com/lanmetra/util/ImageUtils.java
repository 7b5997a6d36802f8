/*
 * Builds a view background from the current album art. The art is fetched downscaled and
 * centre-cropped, then blurred, set to the given opacity and layered under a solid overlay colour.
 * Without album art, or when the load fails, the background is just the overlay colour. With
 * animate, the new background cross-fades in from the previous one.
 */
package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lanmetra.thechurchapp.media.PlaybackController;

/**
 * Image effects applied to views.
 */
public class ImageUtils {

	/** The art is loaded this many times smaller than the view before blurring. */
	private static final int BLUR_LOAD_DOWNSCALE = 2;

	/**
	 * Sets the target's background to a blurred copy of the current album art at the given
	 * opacity under the overlay colour. With animate the new background fades in.
	 */
	public static void applyBlurOverlay(RequestManager requestManager, final View target, int width, int height, final int overlayColor, final float artOpacity, final boolean animate) {
		if (requestManager == null || target == null) return;
		String art = PlaybackController.getInstance().getAlbumArtSource();
		if (StringUtils.isEmpty(art)) {
			target.setBackground(new ColorDrawable(overlayColor));
			return;
		}
		// Loading at half size makes decoding and blurring cheaper, e.g. 1080x600 loads at
		// 540x300; max(1, ...) keeps a 1-pixel side from becoming 0.
		int w = Math.max(1, width / BLUR_LOAD_DOWNSCALE);
		int h = Math.max(1, height / BLUR_LOAD_DOWNSCALE);
		requestManager.asBitmap().load(art).override(w, h).centerCrop().into(new CustomViewTarget<View, Bitmap>(target) {
			@Override
			public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
				// Runs in the target's callback, which Glide delivers on the main thread.
				Bitmap blurred = BitmapUtil.BitmapStreamLoader.blur(resource);
				BitmapDrawable artDrawable = new BitmapDrawable(target.getResources(), blurred);
				// Opacity from 0 to 1 maps to alpha from 0 to 255, e.g. 0.4 gives round(102.0) =
				// 102. The overlay layer is drawn over the art.
				artDrawable.setAlpha(Math.round(255 * artOpacity));
				Drawable background = new LayerDrawable(new Drawable[] { artDrawable, new ColorDrawable(overlayColor) });
				Drawable previous = target.getBackground();
				// If the background is still a cross-fade from an earlier call, its last layer is
				// the background that call set; starting from that layer keeps fades from nesting.
				if (previous instanceof TransitionDrawable) {
					TransitionDrawable prior = (TransitionDrawable) previous;
					previous = prior.getDrawable(prior.getNumberOfLayers() - 1);
				}
				// With no previous background there is nothing to fade from, so the new one is set
				// directly even when animate is true.
				if (animate && previous != null) {
					TransitionDrawable fade = new TransitionDrawable(new Drawable[] { previous, background });
					target.setBackground(fade);
					fade.startTransition(300);
				} else {
					target.setBackground(background);
				}
			}

			@Override
			public void onLoadFailed(@Nullable Drawable errorDrawable) {
				target.setBackground(new ColorDrawable(overlayColor));
			}

			// Nothing is reset when Glide clears the request, so the last background stays on the
			// view.
			@Override
			protected void onResourceCleared(@Nullable Drawable placeholder) {
			}
		});
	}
}
