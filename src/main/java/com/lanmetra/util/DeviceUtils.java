/*
 * Reads screen facts from the application context's resources or from an activity's configuration:
 * pixel metrics, a phone/tablet split at 600dp smallest width, landscape tests and system-bar
 * insets. The analytics descriptors (resolution string, UTC offset in minutes, device type code)
 * are built from the same readings. The only shared state is a weak map from each activity to its
 * last configuration key, used by hasConfigurationChanged, so for each activity the result depends
 * on the order of calls.
 */
package com.lanmetra.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

/**
 * Screen/device facts (metrics, tablet vs phone, orientation, system-bar insets) plus the device
 * descriptors sent with analytics.
 */
public class DeviceUtils {

	/** Device type codes returned by getDeviceType(). */
	public static final int DEVICE_TYPE_PHONE = 1;
	public static final int DEVICE_TYPE_TABLET = 2;

	/** Smallest screen width (dp) from which a device counts as a tablet. */
	private static final int TABLET_MIN_WIDTH_DP = 600;

	/** The last configuration seen per activity, for hasConfigurationChanged/needsViewReset. */
	private static final Map<Activity, String> lastConfigurations = new WeakHashMap<>();

	/**
	 * Every query without an activity parameter reads through the application context returned
	 * here.
	 */
	private static Context context() {
		return TheChurchApp.getAppContext();
	}

	public static DisplayMetrics getDisplayMetrics() {
		return context().getResources().getDisplayMetrics();
	}

	public static int getScreenWidth() {
		return getDisplayMetrics().widthPixels;
	}

	/** The larger screen side in pixels, the largest image the device needs. */
	public static int getMaxImageDimension() {
		DisplayMetrics dm = getDisplayMetrics();
		// For example, 1080x2340 in portrait and 2340x1080 in landscape both give 2340, so the
		// value does not change on rotation.
		return Math.max(dm.widthPixels, dm.heightPixels);
	}

	public static boolean isTablet() {
		return isTablet(context().getResources().getConfiguration());
	}

	public static boolean isTablet(Activity activity) {
		// A null activity falls back to the application context's configuration.
		if (activity == null) return isTablet();
		return isTablet(activity.getResources().getConfiguration());
	}

	private static boolean isTablet(Configuration configuration) {
		// Smallest width ignores orientation, so a device stays a tablet or a phone when rotated;
		// exactly 600 counts as a tablet.
		return configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
	}

	public static boolean isLandscape(int width, int height) {
		// Equal sides count as portrait.
		return width > height;
	}

	/**
	 * True when the activity's configuration (orientation or screen size) differs from the one
	 * seen on the previous call for the same activity; the first call returns false.
	 */
	public static boolean hasConfigurationChanged(Activity activity) {
		if (activity == null) return false;
		Configuration c = activity.getResources().getConfiguration();
		// For example, portrait on a 411x891 dp screen gives "1:411x891:411"; a rotation changes
		// the orientation and swaps width and height, so the key differs.
		String key = c.orientation + ":" + c.screenWidthDp + "x" + c.screenHeightDp + ":" + c.smallestScreenWidthDp;
		synchronized (lastConfigurations) {
			// put stores the new key and returns the old one in one step. The weak keys let
			// finished activities drop out without explicit removal. Each call consumes the
			// change, so a second call with no new change returns false.
			String previous = lastConfigurations.put(activity, key);
			return previous != null && !previous.equals(key);
		}
	}

	/** Views sized at creation must be rebuilt after a configuration change. */
	public static boolean needsViewReset(Activity activity) {
		// Shares the stored state with hasConfigurationChanged, so if both are called for one
		// change, only the first call reports it.
		return hasConfigurationChanged(activity);
	}

	/** The system bar (and cutout) insets of the window holding the decor view. */
	public static Rect getSystemWindowInsets(View decor) {
		Rect rect = new Rect();
		// A null decor, or a view with no root insets yet, yields an all-zero rect.
		if (decor == null) return rect;
		WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decor);
		if (insets != null) {
			// Combines system bars and display cutout: each side gets the larger inset of the two
			// types.
			Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
			rect.set(i.left, i.top, i.right, i.bottom);
		}
		return rect;
	}

	public static Rect getSystemUIInsets(View decor) {
		return getSystemWindowInsets(decor);
	}

	/** "widthxheight" in pixels. */
	public static String getDeviceResolution() {
		DisplayMetrics dm = getDisplayMetrics();
		// Locale.US keeps ASCII digits whatever the device locale, e.g. "1080x2340".
		return String.format(Locale.US, "%dx%d", dm.widthPixels, dm.heightPixels);
	}

	/** The current offset from UTC in minutes. */
	public static String getTimezoneOffset() {
		// getOffset at the current instant includes daylight saving. Integer division truncates
		// toward zero, e.g. +19800000 ms gives "330" and -18000000 ms gives "-300".
		int offsetMs = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		return Integer.toString(offsetMs / 60000);
	}

	public static int getDeviceType() {
		return isTablet() ? DEVICE_TYPE_TABLET : DEVICE_TYPE_PHONE;
	}
}
