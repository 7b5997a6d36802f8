/*
 * Describes an app by its key. It is filled by Gson or read from a parcel, and navigating it
 * launches the app through MainActivity. The push-token url decides whether the app supports push,
 * and dispatchPromptForPushNotification asks the user and then passes this handler to PushUtil.
 * Display options come from the ApplicationInstance registered under the same key, which exists
 * only after that app has loaded.
 */
package com.lanmetra.thechurchapp.handlers.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ActionType;
import com.lanmetra.thechurchapp.handlers.common.LoadState;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.PushUtil;
import com.lanmetra.util.StringUtils;

import java.util.HashMap;

/**
 * Describes one (sub) app by its app key (handler name "app"). Navigating it launches that app.
 * It also carries the app's push-token URL and the items shown while the app is loading.
 */
public class AppHandler extends NavigationHandler {

	/**
	 * The items an app shows in its load states, keyed by the lower-case state name
	 * ("default", "loading").
	 */
	public static class AppStates extends HashMap<String, NavigationItem> {
		/**
		 * The state name is lower-cased to match the json keys, so LoadState.LOADING finds
		 * "loading"; a null state, or a state with no entry, returns null.
		 */
		public NavigationItem getNavigationItemForState(LoadState state) {
			return state != null ? get(state.name().toLowerCase()) : null;
		}
	}

	@Expose
	@SerializedName("appkey")
	public String appKey;

	@Expose
	@SerializedName("push_token_url")
	protected String pushTokenUrl;

	@Expose
	public AppStates states;

	public AppHandler() {
		super();
		// Both constructors go through this one, so every AppHandler has type App.
		this.type = ActionType.App;
	}

	public AppHandler(String appKey) {
		this();
		this.appKey = appKey;
	}

	public String getPushTokenUrl() {
		return pushTokenUrl;
	}

	public void setPushTokenUrl(String pushTokenUrl) {
		this.pushTokenUrl = pushTokenUrl;
	}

	/**
	 * An app supports push notifications when it has a push-token URL to register with.
	 */
	public boolean supportsPushNotifications() {
		// A null or empty url both mean no push.
		return StringUtils.isNotEmpty(getPushTokenUrl());
	}

	/**
	 * Asks the user, in the current activity, whether this app may send notifications, and
	 * registers for push when they agree.
	 */
	public void dispatchPromptForPushNotification() {
		// The dialog needs a live activity, so the prompt is dropped when there is none or it is
		// finishing; the user is not asked later.
		Activity activity = TheChurchApp.getCurrentActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}

		String appTitle = getTitle();
		// An app with no title of its own is shown under the host app's name.
		if (!StringUtils.isNotEmpty(appTitle)) {
			appTitle = activity.getString(R.string.app_name);
		}

		new AlertDialog.Builder(activity)
				.setTitle(appTitle)
				.setMessage(R.string.push_prompt_message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Registration happens only on "yes"; "no" just closes the dialog and
						// registers nothing.
						PushUtil.registerForPush(AppHandler.this);
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	/**
	 * The display options of this app's instance, or null when the app has not been loaded.
	 */
	public DisplayOptions getDisplayOptions() {
		// The instance is looked up only when it already exists, so this never creates one.
		if (appKey != null && ApplicationInstance.hasInstanceForKey(appKey)) {
			return ApplicationInstance.getInstance(appKey).getDisplayOptions();
		}
		return null;
	}

	/**
	 * Whether this app was opened from within another (network) app.
	 */
	public boolean isLaunchedFromNetworkApp() {
		// Always false here.
		return false;
	}

	@Override
	public void navigate(Context context, int msgResId, int flags) {
		// Without a key there is nothing to launch, and the message whose id the caller passed is
		// shown instead.
		if (StringUtils.isNotEmpty(appKey)) {
			MainActivity.launch(appKey, context, flags);
		} else {
			AppUtil.showToast(context, context.getString(msgResId));
		}
	}

	@Override
	public void readFromParcel(Parcel source) {
		// Values are read back in the order writeToParcel wrote them: the parent's fields first,
		// then appKey, then pushTokenUrl. Changing one side without the other shifts every field.
		super.readFromParcel(source);
		appKey = source.readString();
		pushTokenUrl = source.readString();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		// Only appKey and pushTokenUrl are added at this level; states is not written here.
		parcel.writeString(appKey);
		parcel.writeString(pushTokenUrl);
	}
}
