/*
 * Static bitmap helpers grouped in BitmapStreamLoader. load decodes from a provider in two passes,
 * first bounds and then pixels, using a power-of-two subsample. blur shrinks the image and runs
 * three separable box-blur passes over the pixel array. roundCorners centre-crops through a
 * shader, and prepareBitmap caps album art size. Every helper converts hardware bitmaps to
 * software ones first, since the pixel work and shaders here need readable pixels.
 */
package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers: decode a bitmap from a stream scaled to a target width, and blur, round or
 * prepare bitmaps.
 */
public class BitmapUtil {

	public static class BitmapStreamLoader {

		/** Opens the stream of the image to decode; called once per decoding pass. */
		public interface BitmapProvider {
			/**
			 * With a positive imageWidth, load opens the stream twice, so each call must return a
			 * new stream positioned at the start.
			 */
			InputStream getBitmapStream() throws IOException;
		}

		/** Largest side of album art handed to the media session/notification. */
		private static final int MAX_ART_SIZE = 512;
		/** Images are shrunk by this factor before blurring (cheaper and softer). */
		private static final int BLUR_DOWNSCALE = 4;
		/**
		 * Radius on the downscaled image, giving a 17-pixel window per pass.
		 */
		private static final int BLUR_RADIUS = 8;

		/**
		 * Decodes the image subsampled so that it is not much wider than imageWidth (<= 0 decodes
		 * at full size). Returns null when the stream cannot be read or decoded.
		 */
		public static Bitmap load(BitmapProvider provider, int imageWidth) {
			if (provider == null) return null;
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				if (imageWidth > 0) {
					// The first pass only reads the dimensions; no pixels are decoded.
					options.inJustDecodeBounds = true;
					decode(provider, options);
					int sample = 1;
					// For example, a 3000 px image and imageWidth 400: 1500 and 750 are both at
					// least 400, so sample becomes 4. At 8 the width would be 375, so the loop
					// stops with the decoded image still at least as wide as asked. If the bounds
					// could not be read, outWidth is 0 and sample stays 1.
					while (options.outWidth > 0 && options.outWidth / (sample * 2) >= imageWidth) {
						sample *= 2;
					}
					// Fresh options clear inJustDecodeBounds, so the second pass decodes the
					// pixels.
					options = new BitmapFactory.Options();
					options.inSampleSize = sample;
				}
				return decode(provider, options);
			} catch (IOException | OutOfMemoryError e) {
				return null;
			}
		}

		private static Bitmap decode(BitmapProvider provider, BitmapFactory.Options options) throws IOException {
			InputStream in = provider.getBitmapStream();
			// A provider with no stream yields null.
			if (in == null) return null;
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				// The stream is closed even when decoding throws.
				in.close();
			}
		}

		/** A blurred copy of the bitmap at a quarter of its size (box blur, three passes). */
		public static Bitmap blur(Bitmap source) {
			if (source == null) return null;
			// For example, 1000x600 becomes 250x150; the max keeps images narrower than 4 px at 1
			// instead of 0.
			int w = Math.max(1, source.getWidth() / BLUR_DOWNSCALE);
			int h = Math.max(1, source.getHeight() / BLUR_DOWNSCALE);
			Bitmap small = Bitmap.createScaledBitmap(ensureSoftware(source), w, h, true);
			int[] pixels = new int[w * h];
			small.getPixels(pixels, 0, w, 0, 0, w, h);
			int[] tmp = new int[w * h];
			// Each round blurs rows into tmp and then columns back into pixels, so the result
			// always ends up in pixels.
			for (int pass = 0; pass < 3; pass++) {
				boxBlur(pixels, tmp, w, h, BLUR_RADIUS, true);
				boxBlur(tmp, pixels, w, h, BLUR_RADIUS, false);
			}
			Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			result.setPixels(pixels, 0, w, 0, 0, w, h);
			// Only the scaled intermediate is recycled; when createScaledBitmap returned the
			// source itself, it is left alone.
			if (small != source) small.recycle();
			return result;
		}

		/** One horizontal or vertical box-blur pass from src into dst. */
		private static void boxBlur(int[] src, int[] dst, int w, int h, int radius, boolean horizontal) {
			int lines = horizontal ? h : w;
			int length = horizontal ? w : h;
			for (int line = 0; line < lines; line++) {
				// The running sums start with the window centered on position 0. Indices outside
				// the line are clamped, so the edge pixel is counted repeatedly.
				long a = 0, r = 0, g = 0, b = 0;
				int count = 0;
				for (int i = -radius; i <= radius; i++) {
					int p = src[index(line, clamp(i, length), w, horizontal)];
					a += p >>> 24; r += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; b += p & 0xFF;
					count++;
				}
				// Sliding window: write the average, then drop the pixel leaving on the left and
				// add the one entering on the right. Each channel is divided separately and
				// truncated.
				for (int i = 0; i < length; i++) {
					dst[index(line, i, w, horizontal)] = (int) ((a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count));
					int out = src[index(line, clamp(i - radius, length), w, horizontal)];
					int in = src[index(line, clamp(i + radius + 1, length), w, horizontal)];
					a += (in >>> 24) - (out >>> 24);
					r += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
					g += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
					b += (in & 0xFF) - (out & 0xFF);
				}
			}
		}

		private static int index(int line, int pos, int w, boolean horizontal) {
			// Rows are contiguous; a vertical line steps by w through a column.
			return horizontal ? line * w + pos : pos * w + line;
		}

		private static int clamp(int i, int length) {
			return i < 0 ? 0 : (i >= length ? length - 1 : i);
		}

		/**
		 * The bitmap scaled (centre-cropped) to width x height with its corners rounded by radius;
		 * a radius of half the side gives a circle.
		 */
		public static Bitmap roundCorners(Bitmap source, int width, int height, float radius) {
			if (source == null || width <= 0 || height <= 0) return null;
			Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			BitmapShader shader = new BitmapShader(ensureSoftware(source), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			// The larger scale makes the image cover the target. For example, a 200x100 source
			// into 100x100 uses scale 1 and shifts left by 50, cropping 50 px from each side.
			float scale = Math.max(width / (float) source.getWidth(), height / (float) source.getHeight());
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			matrix.postTranslate((width - source.getWidth() * scale) / 2f, (height - source.getHeight() * scale) / 2f);
			shader.setLocalMatrix(matrix);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			paint.setShader(shader);
			canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
			return result;
		}

		/**
		 * A software ARGB_8888 copy of the album art no larger than 512 px on its longer side, as
		 * the media session and notification want it.
		 */
		public static Bitmap prepareBitmap(Bitmap source) {
			if (source == null) return null;
			Bitmap bitmap = ensureSoftware(source);
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			int longer = Math.max(w, h);
			// For example, 1024x768 scales by 0.5 to 512x384.
			if (longer > MAX_ART_SIZE) {
				float scale = MAX_ART_SIZE / (float) longer;
				return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
			}
			// Images already small enough are still copied, so the caller always gets a new
			// immutable ARGB_8888 bitmap.
			return bitmap.copy(Bitmap.Config.ARGB_8888, false);
		}

		private static Bitmap ensureSoftware(Bitmap bitmap) {
			// Hardware bitmaps are copied into a software ARGB_8888 bitmap; all others are
			// returned as they are.
			if (bitmap.getConfig() == Bitmap.Config.HARDWARE) {
				return bitmap.copy(Bitmap.Config.ARGB_8888, false);
			}
			return bitmap;
		}
	}
}
