/*
 * Turns the triggers JSON into a list and shows each trigger once as a popup under the view bound
 * to its anchor. loadTriggers fills the list, attachTrigger maps anchors to view ids, and dispatch
 * walks the list, skipping triggers that have no bound anchor or that were already shown. A
 * trigger whose anchor view is not yet on screen makes dispatch register a one-shot global-layout
 * listener that runs dispatch again. Shown state lives in the app's SharedPreferences, so it lasts
 * across runs.
 */
package com.lanmetra.util.trigger;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Feed-defined triggers bound to on-screen anchors. Each trigger of the setup feed's "triggers"
 * array names its anchor ("key": "chat" | "kebabmenu") and carries a "message"; dispatching shows
 * the message once (remembered by the trigger's "id", or its key) as a tip next to the anchor view
 * of the current activity.
 */
public class TriggerManager {

	private static final String TAG = "TriggerManager";
	private static final String PREF_SHOWN_PREFIX = "trigger_shown_";
	private static final int TIP_DURATION_MS = 5000;

	private static class Trigger {
		String id;
		TriggerKey key;
		String message;
	}

	/**
	 * Triggers stay in their JSON order and dispatch shows them in that order; shown ones remain
	 * in the list and are skipped through the preference check.
	 */
	private final List<Trigger> triggers = new ArrayList<>();
	/**
	 * A trigger whose key has no entry here is neither shown nor marked as shown, so it stays
	 * pending until attachTrigger binds its anchor.
	 */
	private final Map<TriggerKey, Integer> anchors = new EnumMap<>(TriggerKey.class);
	/**
	 * Activity that currently has a pending layout listener, or null; it keeps one activity from
	 * getting a second listener.
	 */
	private Activity layoutListenerActivity;

	public TriggerManager() {
	}

	/** Replaces the triggers with those of the JSON array; malformed entries are skipped. */
	public void loadTriggers(String json) {
		// Clearing first means a null or unparsable string leaves no triggers at all, not the old
		// ones.
		triggers.clear();
		if (json == null) return;
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.optJSONObject(i);
				if (o == null) continue;
				Trigger t = new Trigger();
				t.key = TriggerKey.fromName(o.optString("key", null));
				t.message = o.optString("message", null);
				// Without an "id" the lower-case key name is used, so two id-less triggers on the
				// same anchor share one shown flag.
				t.id = o.optString("id", t.key != null ? t.key.name().toLowerCase() : null);
				// Entries with an unknown key or an empty or missing message are dropped without a
				// log.
				if (t.key != null && t.message != null && t.message.length() > 0) {
					triggers.add(t);
				}
			}
		} catch (JSONException e) {
			Log.w(TAG, "Invalid triggers: " + e.getMessage());
		}
	}

	/** Binds the anchor to the view id it is shown at. */
	public void attachTrigger(TriggerKey key, int viewId) {
		if (key != null) anchors.put(key, viewId);
	}

	/**
	 * Shows the pending triggers whose anchor view is on screen in the activity; those whose anchor
	 * is not there yet (the top bar is built once the content is ready) wait for its next layout.
	 */
	public void dispatch(Activity activity) {
		if (activity == null || activity.isFinishing()) return;
		SharedPreferences prefs = TheChurchApp.getPreferences();
		boolean waiting = false;
		for (Trigger t : triggers) {
			Integer viewId = anchors.get(t.key);
			// Triggers without a bound anchor do not set waiting, so no layout listener is added
			// for them.
			if (viewId == null) continue;
			String shownKey = PREF_SHOWN_PREFIX + t.id;
			// apply updates the in-memory preferences at once, so a later trigger with the same id
			// in this loop is skipped too.
			if (prefs.getBoolean(shownKey, false)) continue;
			View anchor = activity.findViewById(viewId);
			// A view that is found but hidden, or not yet attached to a window, cannot anchor a
			// popup, so the trigger is retried after the next layout.
			if (anchor == null || !anchor.isShown() || anchor.getWindowToken() == null) {
				waiting = true;
				continue;
			}
			showTip(activity, anchor, t.message);
			// The flag is written only after the popup is shown, so a trigger that never finds its
			// anchor is never marked.
			prefs.edit().putBoolean(shownKey, true).apply();
		}
		// One listener covers every waiting trigger, because the next dispatch rechecks them all.
		if (waiting) dispatchAfterLayout(activity);
	}

	private void dispatchAfterLayout(final Activity activity) {
		// Repeated dispatches before the next layout would otherwise stack listeners on the same
		// activity, and each of them would dispatch again.
		if (layoutListenerActivity == activity) return;
		layoutListenerActivity = activity;
		final ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The observer is fetched again from the decor view and not taken from the
				// captured one, since a ViewTreeObserver can be replaced and a removal must reach
				// the live one; removing first makes the listener fire only once.
				activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
				layoutListenerActivity = null;
				// The field is reset before re-dispatching, so a dispatch that still finds anchors
				// missing can register a fresh listener.
				dispatch(activity);
			}
		});
	}

	private static void showTip(Activity activity, View anchor, String message) {
		TextView text = new TextView(activity);
		text.setText(message);
		text.setTextColor(Color.WHITE);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		// 12dp converted to pixels for the current screen, for example 24px at density 2.0.
		int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, activity.getResources().getDisplayMetrics()));
		text.setPadding(padding, padding, padding, padding);
		text.setBackgroundColor(0xE6323232);
		// The popup is not focusable, so the activity keeps input focus while the tip shows.
		final PopupWindow popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		popup.setOutsideTouchable(true);
		// The transparent background drawable lets the outside-touch setting actually dismiss the
		// popup on touches outside it.
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		popup.showAsDropDown(anchor);
		// Runs on the tip's own view after five seconds; the isShowing check covers a tip that was
		// already closed by a tap or an outside touch.
		text.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (popup.isShowing()) popup.dismiss();
			}
		}, TIP_DURATION_MS);
	}
}
