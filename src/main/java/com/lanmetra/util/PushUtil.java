/*
 * Tracks, per app key, whether push notifications are enabled, and registers the device with
 * Firebase Cloud Messaging so its token can be uploaded to each app's push token endpoint. The
 * registry is a JSON map of app key to Boolean kept in the no-backup preferences; every read or
 * write first reloads it into the static appKeyRegistry, and every write saves the whole map back.
 * A flag saved by setPendingPushPrompt is consumed by showPendingPushPrompt, which calls
 * promptForPushNotifications; that either registers at once or asks the app handler to show the
 * prompt. registerForPush marks the app enabled, fetches the token in the background, stores it
 * and uploads it through uploadTokenForAllApps, recording failures in lastRegistrationError and
 * lastRequestError.
 */
package com.lanmetra.util;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;

import com.lanmetra.util.http.DownloadCallback;

import com.google.android.gms.tasks.OnSuccessListener;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PushUtil {
	/**
	 * In-memory copy of the registry; loadRegistry replaces it whole whenever stored JSON exists,
	 * so its entries are only current right after a load.
	 */
	private static HashMap<String, Boolean> appKeyRegistry = new HashMap<String, Boolean>();

	/**
	 * Message from the latest failed token fetch; set back to null when a token is obtained.
	 */
	public static String lastRegistrationError = null;
	/**
	 * Set by reportEndpointError and set back to null when an upload response parses as JSON.
	 */
	public static String lastRequestError = null;

	/**
	 * Extra key under which the local "pushRegEvent" broadcast carries its RegistrationResult.
	 */
	public static String eventTypeKey = "eventType";

	public enum RegistrationResult {
		SUCCESS
	}

	/**
	 * Removes only the stored token; registry entries are left as they are.
	 */
	public static void clearDeviceToken() {
		SharedPreferences.Editor prefsEditor = TheChurchApp.getPreferences().edit();
		prefsEditor.remove("PushDeviceToken");
		prefsEditor.apply();
	}

	public static void setPendingPushPrompt(AppHandler appHandler) {
		// Flag the push prompt to display the next time this appkey is seen
		if (appHandler != null && appHandler.supportsPushNotifications()) {
			SharedPreferences.Editor prefsEditor = TheChurchApp.getPreferences().edit();
			prefsEditor.putString("pending_appkey_for_push_notifications_prompt", appHandler.appKey);
			// commit writes synchronously, so the flag is stored before the method returns.
			prefsEditor.commit();
		}
	}

	public static void showPendingPushPrompt() {
		String lastInstanceNeedingPrompt = TheChurchApp.getPreferences().getString("pending_appkey_for_push_notifications_prompt", null);
		AppHandler curAppHandler = ApplicationInstance.getCurrentInstance();
		// Each early return leaves the flag in place, so a later call for the matching app key can
		// still show the prompt.
		if (lastInstanceNeedingPrompt == null) {
			return;
		}
		if (!curAppHandler.supportsPushNotifications()) {
			return;
		}
		if (!lastInstanceNeedingPrompt.equals(curAppHandler.appKey)) {
			return;
		}
		if (ApplicationInstance.getRootInstance().activeShowcaseHandler != null) {
			return; // Defer prompting until showcase screen is dismissed
		}
		// Remove the flag to prompt (whether they respond to the prompt or not)
		SharedPreferences.Editor prefsEditor = TheChurchApp.getPreferences().edit();
		// Cleared before prompting so a second call finds no flag and returns early.
		prefsEditor.remove("pending_appkey_for_push_notifications_prompt");
		prefsEditor.commit();
		promptForPushNotifications(curAppHandler);
	}

	public static void promptForPushNotifications(AppHandler appHandler) {
		if(ApplicationInstance.getRootInstance().activeShowcaseHandler != null) {
			return; // Defer until showcase screen is dismissed
		}
		if(appHandler == null) {
			return; // no action if we have no instance to act on
		}
		// An already registered app re-registers. One that was never asked is marked false and the
		// prompt is shown.
		if(appHandler.supportsPushNotifications()) {
			if(PushUtil.isPushRegistered(appHandler)) {
				// If this device is already registered for push
				// we can just go ahead and register the new instance without prompting
				PushUtil.registerForPush(appHandler);
			} else {
				// Null when the app was never asked; false once it was, whatever the answer.
				if(PushUtil.getPushRegistration(appHandler) == null) {
					// Recording false before dispatching means a second call finds a non-null
					// entry and does not prompt again.
					PushUtil.setRegistryEntry(appHandler, false);
					appHandler.dispatchPromptForPushNotification();
				}
			}
		}
	}

	/**
	 * Uploads token to endpoint for the given app handler
	 * @param appHandler The app handler
	 * @param deviceToken The device token
	 */
	private static void uploadPushToken(final AppHandler appHandler, String deviceToken) {
		// No upload happens when the app has no push token URL.
		if (appHandler == null || appHandler.getPushTokenUrl() == null) {
			return;
		}

		final String url = String.format("%s?token=%s&suiid=%s",
				appHandler.getPushTokenUrl(), deviceToken, AppUtil.getUserInstallId());

		GuestTokenManager.createDownloader(new DownloadCallback() {
			@Override
			public void onComplete(byte[] data, int statusCode, Map<String, String> headers, boolean fromCache, boolean revalidated) {
				// Success needs a non-error status, status 200 and a body that TableHandler parses
				// as JSON; any other non-error response is neither reported nor broadcast.
				if (!UriUtils.isErrorStatus(statusCode)) {
					TableHandler tableHandler = new TableHandler();
					if (statusCode == 200 && data != null && tableHandler.safeParseJson(new String(data))) {
						PushUtil.lastRequestError = null;
						Intent localIntent = new Intent("pushRegEvent");
						localIntent.putExtra(eventTypeKey, RegistrationResult.SUCCESS);
						// Broadcasts the Intent to receivers in this app.
						androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(localIntent);
						// Called on the handler that just parsed the response body.
						tableHandler.dispatchNavigationItems();
					}
				} else {
					reportEndpointError(url, data, statusCode, null);
				}
			}

			@Override
			public void onError(Exception e) {
				// Transport failures are reported with status 0 and the exception.
				reportEndpointError(url, null, 0, e);
			}
		}).download(url);
	}

	public static String getPushDeviceToken() {
		SharedPreferences preferences = TheChurchApp.getPreferences();
		return preferences.getString("PushDeviceToken", null);
	}

	/**
	 * Returns null when the handler or its key is missing or the key has no entry, otherwise the
	 * stored flag, after reloading from preferences.
	 */
	public static Boolean getPushRegistration(AppHandler appHandler) {
		if(appHandler == null || appHandler.appKey == null) return null;
		//BIG TODO: Do we load the registry every time we get this?
		loadRegistry();
		return appKeyRegistry.get(appHandler.appKey);
	}

	private static GsonBuilder createRegistryGsonBuilder() {
		// The InstanceCreator lets Gson build a HashMap when it needs a fresh registry instance.
		return new GsonBuilder().registerTypeAdapter(getRegistryType(), new InstanceCreator<HashMap<String, Boolean>>() {
			@Override
			public HashMap<String, Boolean> createInstance(Type type) {
				return new HashMap<String, Boolean>();
			}
		});
	}

	private static Type getRegistryType() {
		return new TypeToken<HashMap<String, Boolean>>() {
		}.getType();
	}

	public static void reportEndpointError(final String url, byte[] data, final int statusCode, final Exception ex) {
		// Prefers the exception's message; without an exception this becomes, for status 500,
		// "Request failed with status code: 500".
		PushUtil.lastRequestError = ex != null ?
				ex.getLocalizedMessage() :
				String.format(Locale.US, "Request failed with status code: %d", statusCode);

		// Chooses the exception message if there is one, else the response body decoded with the
		// default charset, else the bare status code; no exception, null data and status 0 give
		// "0".
		final String errorDescription = ((ex != null) ? ex.getLocalizedMessage() : null) != null ?
				ex.getLocalizedMessage() :
				((data != null) ? new String(data) : null) != null ?
						new String(data) :
						String.format(Locale.US, "%d", statusCode);

		final String trackEventName = "platform_endpoints_error";
		// The anonymous HashMap subclass fills the event properties in an instance initializer.
		Analytics.INSTANCE.logAnalyticsEvent(trackEventName, new HashMap<String, Object>() {{
			put("error_code", statusCode);
			put("error_description", errorDescription);
			put("url", url);
		}});
	}

	public static boolean isPushRegistered(AppHandler appHandler) {
		Boolean isRegistered = getPushRegistration(appHandler);
		// An unknown (null) entry counts as not registered.
		return isRegistered != null ? isRegistered : false;
	}

	public static boolean hasAnyPushEnabled() {
		//BIG TODO: Do we load the registry every time we get this?
		// We are guessing yes
		loadRegistry();
		boolean hasRegisteredPush = false;

		// True only when at least one stored entry is true and the system also allows
		// notifications for this app.
		for (Map.Entry<String, Boolean> entry : appKeyRegistry.entrySet()) {
			if (entry.getValue()) {
				hasRegisteredPush = true;
				break;
			}
		}

		return hasRegisteredPush && areSystemNotificationsEnabled();
	}

	public static boolean areSystemNotificationsEnabled() {
		Context appContext = TheChurchApp.getAppContext();
		NotificationManager notificationManager =
				(NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

		return notificationManager.areNotificationsEnabled();
	}

	private static void loadRegistry() {
		SharedPreferences noBackupPrefs = TheChurchApp.getNoBackupPreferences();
		SharedPreferences prefs = TheChurchApp.getPreferences();
		// MIGRATION: Look for old preferences value
		if (prefs.contains("pushNotificationAppKeyRegistry")) {
			String registryStr = prefs.getString("pushNotificationAppKeyRegistry", null);
			noBackupPrefs.edit().putString("pushNotificationAppKeyRegistry", registryStr).commit();
			prefs.edit().remove("pushNotificationAppKeyRegistry").commit();
		}

		String registryStr = noBackupPrefs.getString("pushNotificationAppKeyRegistry", null);
		// With nothing stored, the in-memory map is kept as it is.
		if (registryStr == null) {
			return;
		}
		Gson gson = createRegistryGsonBuilder().create();
		appKeyRegistry = gson.fromJson(registryStr, getRegistryType());
	}

	public static void openNotificationSettings() {
		Intent settingsIntent;
		// API 26 and up opens this app's own notification settings; older versions open the
		// general Settings screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Supports settings for each individual app on API level >= 26
			settingsIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, TheChurchApp.getAppContext().getPackageName());
		} else {
			settingsIntent = new Intent(Settings.ACTION_SETTINGS);
		}
		TheChurchApp.getCurrentActivity().startActivity(settingsIntent);
	}

	public static void registerForPush(final AppHandler appHandler) {
		if (appHandler == null) {
			return;
		}
		if (appHandler.supportsPushNotifications()) {
			// The entry becomes true before the permission check, so the app counts as registered
			// even when this call stops to ask for POST_NOTIFICATIONS.
			PushUtil.setRegistryEntry(appHandler, true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// On API 33 and up without the permission, it is requested and no token is fetched
				// in this call.
				if (!TheChurchApp.hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
					TheChurchApp.checkAndRequestPermission(Manifest.permission.POST_NOTIFICATIONS);
					// Request the permission and stop here
					return;
				}
			}

			// Check for updated tokens
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... args) {
					// The instance-ID lookup starts on a background thread; its success and
					// failure listeners run later, after doInBackground has returned.
					try {
						Log.d("PushUtil", "Trying to register for push notifications");
						com.google.firebase.FirebaseApp firebaseApp = TheChurchApp.getFirebaseApp();
						if (firebaseApp != null) {
							FirebaseInstanceId
									.getInstance(firebaseApp)
									.getInstanceId()
									.addOnSuccessListener(new OnSuccessListener<com.google.firebase.iid.InstanceIdResult>() {
										@Override
										public void onSuccess(com.google.firebase.iid.InstanceIdResult instanceIdResult) {
											String deviceToken = instanceIdResult.getToken();
											if (deviceToken != null) {
												Log.d("PushUtil", "Got token");
												// Save token in preferences to retrieve later pass to endpoint
												SharedPreferences.Editor prefsEditor = TheChurchApp.getPreferences().edit();
												// Saved before uploading so getPushDeviceToken can
												// return it later.
												prefsEditor.putString("PushDeviceToken", deviceToken);
												prefsEditor.commit();

												PushUtil.lastRegistrationError = null;
												// Uploads to this app's endpoint and, when the root
												// is a container app, to the root's as well.
												uploadTokenForAllApps(appHandler, deviceToken);
											} else {
												String message = "Unable to register for push notifications: Device token unavailable";
												PushUtil.lastRegistrationError = message;
												Log.e("PushUtil", message);
											}
										}
									}).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
										@Override
										public void onFailure(Exception e) {
											String message = "Unable to register for push notifications: " + e.getLocalizedMessage();
											PushUtil.lastRegistrationError = message;
											Log.e("PushUtil", message);
										}
									});
						} else {
							// Without a Firebase app no token is requested; only the error message
							// is recorded.
							String message = "Failed to register for push notifications: Unable to initialize FCM";
							PushUtil.lastRegistrationError = message;
							Log.e("PushUtil", message);
						}
					} catch (Exception e) {
						// Any exception while starting the lookup is recorded the same way as a
						// failed fetch.
						String message = "Failed to register for push notifications: " + e.getMessage();
						PushUtil.lastRegistrationError = message;
						Log.e("PushUtil", message);
					}
					return null;
				}
			}.execute();
		}
	}

	public static void uploadTokenForAllApps(AppHandler appHandler, String deviceToken) {
		uploadPushToken(appHandler, deviceToken);

		boolean isRootContainerApp = ApplicationInstance.getRootInstance().isContainerApp();
		// We want to make sure we're also updating along the root of the app, so it can have push as well.
		if (isRootContainerApp && appHandler != ApplicationInstance.getRootInstance()) {
			uploadPushToken(ApplicationInstance.getRootInstance(), deviceToken);
		}
	}

	/**
	 * Removing the key makes getPushRegistration return null again, so promptForPushNotifications
	 * will prompt anew for that app.
	 */
	public static void removeFromRegistry(AppHandler appHandler) {
		if(appHandler == null || appHandler.appKey == null) return;
		loadRegistry();
		appKeyRegistry.remove(appHandler.appKey);
		saveRegistry();
	}

	/**
	 * Writes the whole map as JSON, replacing the stored registry.
	 */
	private static void saveRegistry() {
		Gson gson = createRegistryGsonBuilder().create();
		Type type = getRegistryType();
		String json = gson.toJson(appKeyRegistry, type);
		SharedPreferences noBackupPrefs = TheChurchApp.getNoBackupPreferences();
		SharedPreferences.Editor prefsEditor = noBackupPrefs.edit();
		prefsEditor.putString("pushNotificationAppKeyRegistry", json);
		prefsEditor.commit();
	}


	/**
	 * Reload, modify, save keeps entries written by other calls since the last load.
	 */
	private static void setRegistryEntry(AppHandler appHandler, boolean pushEnabled) {
		if(appHandler == null || appHandler.appKey == null) return;
		loadRegistry();
		appKeyRegistry.put(appHandler.appKey, new Boolean(pushEnabled));
		saveRegistry();
	}

	/**
	 * Deletes the FCM token in the background; the registry and the stored token are left
	 * unchanged, and failures are only logged.
	 */
	public static void unregisterFromPush() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... args) {
				try {
					Log.d("PushUtil", "Trying to unregister push notifications");
					com.google.firebase.FirebaseApp firebaseApp = TheChurchApp.getFirebaseApp();
					if (firebaseApp != null) {
						FirebaseInstanceId.getInstance(firebaseApp).deleteToken("YOUR_FCM_SENDER_ID", "FCM");
					}
				} catch(Exception e) {
					Log.e("PushUtil", "Failed to unregister for push notifications: " + e.getMessage());
				}
				return null;
			}
		}.execute();
	}
}
