/*
 * A lazily created singleton whose loadData replaces the app's dynamic launcher shortcuts. It
 * reads the navigation items of the current ApplicationInstance's structure and keeps the visible,
 * named items that have a uri. It copies the app's launch intent for each one, changing it to
 * ACTION_VIEW on the item's uri. When the context, structure, item list or launch intent is
 * missing, it returns without changing anything.
 */
package com.lanmetra.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Publishes the app's launcher shortcuts: one per top-level navigation item of the root app's
 * structure that has a link, opening that link in the app.
 */
public class AppShortcutManager {

	private static final String TAG = "AppShortcutManager";

	private static AppShortcutManager instance;

	public static synchronized AppShortcutManager getInstance() {
		if (instance == null) instance = new AppShortcutManager();
		return instance;
	}

	/** Rebuilds the dynamic shortcuts from the current structure. */
	public void loadData() {
		Context context = TheChurchApp.getAppContext();
		ApplicationInstance app = ApplicationInstance.getCurrentInstance();
		ApplicationStructure structure = app != null ? app.getStructure() : null;
		if (context == null || structure == null || structure.navigationItems == null) return;

		// The platform limit per activity caps how many shortcuts are built.
		int max = ShortcutManagerCompat.getMaxShortcutCountPerActivity(context);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch == null) return;

		List<ShortcutInfoCompat> shortcuts = new ArrayList<ShortcutInfoCompat>();
		for (NavigationItem item : structure.navigationItems) {
			// For example, with a limit of 4, items after the fourth qualifying one are dropped.
			if (shortcuts.size() >= max) break;
			// Skipped items do not use up an id or a slot toward the limit.
			if (item == null || item.uri == null || StringUtils.isEmpty(item.getName()) || item.hideItem()) continue;
			Intent intent = new Intent(launch);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(item.uri);
			// Ids follow position (nav_0, nav_1, …), so a later rebuild with different items
			// reuses the same ids for different links.
			shortcuts.add(new ShortcutInfoCompat.Builder(context, "nav_" + shortcuts.size())
					.setShortLabel(item.getName())
					.setIcon(IconCompat.createWithResource(context, context.getApplicationInfo().icon))
					.setIntent(intent)
					.build());
		}
		try {
			// setDynamicShortcuts replaces the whole dynamic set; a RuntimeException is only
			// logged, not rethrown.
			ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts);
		} catch (RuntimeException e) {
			Log.w(TAG, "Could not publish shortcuts: " + e.getMessage());
		}
	}
}
