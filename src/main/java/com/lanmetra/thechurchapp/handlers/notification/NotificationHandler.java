/*
 * Turns a push payload into an Android system notification and reports its progress as metrics.
 * navigate goes straight to onParseCompleted when the body has text; otherwise it loads the feed
 * instead. onParseCompleted uploads a "received" metric, then hands off to a background task. That
 * task loads the large icon through Glide, makes sure the channel exists and builds a
 * PendingIntent to SplashActivity that carries the serialized actions and metric fields. It then
 * posts the notification under the id from getRequestHash and uploads a "displayed" metric.
 */
package com.lanmetra.thechurchapp.handlers.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.UriTypeAdapter;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StringUtils;

import com.bumptech.glide.Glide;
import com.lanmetra.util.ImageLoader;
import com.bumptech.glide.RequestBuilder;

import com.lanmetra.util.glide.RoundedTransformation;

import com.lanmetra.util.http.HttpOptions;

import java.util.List;
import java.util.concurrent.Future;

public class NotificationHandler extends NavigationHandler
{
	public static final String TAG = "NotificationHandler";

    /**
     * Used in pixels, both as the target size when picking a URL from the ImageSet and as the size
     * Glide decodes the bitmap to.
     */
    public static final int IMAGE_SIZE = 256;

    /**
     * Every notification built here goes to this one channel; on API 26+ it is created on first
     * use only.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "sapPushNotifications";
    private static final String NOTIFICATION_CHANNEL_NAME = "Push Notifications";

	@Expose public String title;
	@Expose public String body;
	/**
	 * The same value is the upload target for both metrics and is put into the launch intent under
	 * the "metrics_url" key.
	 */
	@Expose @SerializedName("metrics_url") public String metricsUrl;
	@Expose public String subtitle;
	@Expose public String subtype;

	@Expose
	public List<ActionHandler> actions;

	@Expose
	public ImageSet images;

	/**
	 * A non-null conversationId alone rounds the large icon. If conversationName and
	 * conversationSenderName are also non-empty, on API 30+ it switches the notification to
	 * messaging style with a shortcut.
	 */
	@Expose
	public String conversationId;
	@Expose
	public String conversationName;
	@Expose
	public String conversationMessage;
	@Expose
	public String conversationSenderName;

	@Override
	protected boolean shouldLogFeedLoadError() { return true; }
	
	/**
	 * Starts from the parent's defaults and changes only useCaches, so any other connection
	 * settings are inherited.
	 */
	@Override
	public HttpOptions getHttpURLConnectionOptions()
	{
		// get the default request options
		HttpOptions options = super.getHttpURLConnectionOptions();

		// turn off caching
		options.useCaches = false;

		return options;
	}

	@Override
	public void navigate(Context context, int msgResId, int flags)
	{
		// Returns without touching dataState, so neither a metric nor a notification is produced.
		if (!StringUtils.hasValue(feedUri) && !hasContent())
		{
			// nothing to display and no feed to load
			return;
		}
		
		dataState = DataState.NOT_LOADED;
		
		// A non-empty body wins: when both body and feedUri are set, the feed is never loaded.
		if (hasContent())
		{
			// if we're showing the notification directly, generate the
			// notification
			onParseCompleted();
		}
		else if (StringUtils.hasValue(feedUri))
		{
			// if this notification is pointing to a feed, we just need to
			// load the feed data. The feed handler will process the data
			// when parsing is complete.
			loadData();
		}
	}

	/**
	 * The parent's version runs first. The "received" metric carries command as its context, which
	 * the later "displayed" metric does not.
	 */
	@Override
	protected void onParseCompleted()
	{
		super.onParseCompleted();
		
		if (StringUtils.isNotEmpty(identifier))
		{
			// push this information to metrics
			MetricData metric = new MetricData();
			metric.type = "notification_event";
			metric.subtype = subtype;
			metric.action = "received";
			metric.context = command;
			metric.id = identifier;
			
			AsyncDataUploader.getInstance().uploadMetric(metric, metricsUrl);
		}

		// Uses the application-wide context, not the one given to navigate.
		generateNotificationAsync(TheChurchApp.getAppContext());
	}

	/**
	 * Generates the notification asynchronously.
	 */
	private void generateNotificationAsync(final Context context)
	{
		// Runs off the main thread because generateNotification blocks on the Glide future. Any
		// exception is only logged, so the notification and the "displayed" metric are both
		// skipped.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					generateNotification(context);
				}
				catch(Exception e)
				{
					Log.e(TAG, "Failed to generate notification: " + e.getLocalizedMessage());
				}
				
				return null;
			}
		}.execute();
	}

	private void generateNotification(Context context)
	{
		// Checked again because this path is also reached after a feed load, where body may still
		// be empty.
		if (!hasContent())
		{
			return;
		}

		Bitmap largeIcon = null;
		ImageSet imageSet = this.images;

		// If the image set is missing or the load throws, largeIcon stays null and the
		// notification is posted without a large icon.
		if (imageSet != null) {
			String largeIconUrl = imageSet.getOptimalUrlString(IMAGE_SIZE, IMAGE_SIZE, null);
			try {
				RequestBuilder<Bitmap> requestBuilder = ImageLoader.loadBitmap(largeIconUrl, Glide.with(context));
				if (this.conversationId != null) {
					requestBuilder = requestBuilder.transform(new RoundedTransformation(context, 128.0F, 0));
				}
				Future<Bitmap> imageFuture = requestBuilder.submit(IMAGE_SIZE, IMAGE_SIZE);
				// Blocks this background thread until the bitmap is decoded or the load fails.
				largeIcon = imageFuture.get();
			}
			catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
		
		// android 8.0 compatibility
		AppUtil.deleteOldNotificationChannels();
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Skipped when the channel already exists, so creating it repeatedly is avoided.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
			NotificationChannel mChannel = new NotificationChannel(
				NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME,
				NotificationManager.IMPORTANCE_HIGH);
			mNotificationManager.createNotificationChannel(mChannel);
		}

		// Extras are added only for non-null or non-empty values, so a missing extra means the
		// field was absent.
		Intent starterIntent = new Intent(context, SplashActivity.class);
		starterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		String actionsJsonData = getActionsJsonData();
		if (actionsJsonData != null)
		{
			starterIntent.putExtra("actions", actionsJsonData);
		}

		if (StringUtils.isNotEmpty(identifier))
		{
			starterIntent.putExtra("id", identifier);
		}

		if (StringUtils.isNotEmpty(metricsUrl))
		{
			starterIntent.putExtra("metrics_url", metricsUrl);
		}

		if (StringUtils.isNotEmpty(subtype))
		{
			starterIntent.putExtra("subtype", subtype);
		}

		// One value serves as both the PendingIntent request code and the notification id. The
		// same notification sent again replaces the earlier one, and FLAG_UPDATE_CURRENT refreshes
		// its extras.
		final int lastChildRequestCode = getRequestHash();
		
		// ONE_SHOT lets the intent fire once. From API 31 a mutability flag must be given
		// explicitly, hence MUTABLE.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flags = flags | PendingIntent.FLAG_MUTABLE;
		}

		PendingIntent pendingIntent = PendingIntent.getActivity(context,
																lastChildRequestCode, starterIntent,
																flags);
		
		// This changes the field itself; on N and later a null title is passed on unchanged.
		if (title == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
		{
			title = TheChurchApp.getAppContext().getResources()
					.getString(R.string.app_name);
		}

		// BigTextStyle lets a long body expand. setOnlyAlertOnce keeps a reposted notification
		// with the same id from alerting again.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
			.setAutoCancel(true)
			.setContentIntent(pendingIntent)
			.setContentText(body)
			.setContentTitle(title)
			.setSubText(subtitle)
			.setSmallIcon(R.drawable.icon_notification)
			.setLargeIcon(largeIcon)
			.setOnlyAlertOnce(true)
			.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
			.setStyle(new NotificationCompat.BigTextStyle().bigText(body)
					  .setBigContentTitle(title))
			.setTicker(body)
			.setWhen(System.currentTimeMillis());

		// Requires API 30+. The action is set before publishing because shortcut intents must
		// carry one. MessagingStyle replaces the BigTextStyle set above.
		if (conversationId != null && StringUtils.isNotEmpty(conversationName) && StringUtils.isNotEmpty(conversationSenderName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			ShortcutPublisher publisher = new ShortcutPublisher(conversationId, conversationName, conversationSenderName, largeIcon);
			starterIntent.setAction(Intent.ACTION_VIEW);
			String shortcutId = publisher.publishShortcut(context, starterIntent);

			builder.setStyle(new NotificationCompat.MessagingStyle(publisher.getCompatSender())
									 .addMessage(new NotificationCompat.MessagingStyle.Message(conversationMessage, System.currentTimeMillis(), publisher.getCompatSender()))
			);
			builder.setShortcutId(shortcutId);
		}

		// Before API 26 there are no channels, so priority stands in for the channel's high
		// importance.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		}
		
		mNotificationManager.notify(lastChildRequestCode, builder.build());

		if (StringUtils.isNotEmpty(identifier))
		{
			// push this information to metrics
			MetricData metric = new MetricData();
			metric.type = "notification_event";
			metric.subtype = subtype;
			metric.action = "displayed";
			metric.id = identifier;
			
			AsyncDataUploader.getInstance().uploadMetric(metric, metricsUrl);
		}
	}

	/**
	 * Gets the JSON data for the list of child actions that this handler activates.
	 */
	private String getActionsJsonData()
	{
        // Stays null when actions is null or empty, so no "actions" extra is added and the hash
        // uses a null input.
        String actionJsonData = null;
        if (actions != null && !actions.isEmpty())
        {
			// Only @Expose fields of each action are written, with UriTypeAdapter's factory
			// registered.
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapterFactory(UriTypeAdapter.FACTORY).create();
			actionJsonData = gson.toJson(actions);
        }
        
		return actionJsonData;
	}

	/**
	 * Gets the request hash used to get an action.
	 */
	private int getRequestHash()
	{
		// For example, an identifier hashing to 5 gives 31*1+5 = 36. An identifier hashing to 0
		// falls back to 31*(31+bodyHash)+actionsHash, with int overflow wrapping.
		int hash = 1;

		int commandHash = StringUtils.nullSafeHashCode(identifier);
		
		if (commandHash != 0)
		{
			// if this handler has a unique identifier, use that to generate a unique request hash
			hash = 31 * hash + commandHash;
		}
		else
		{
			// use our text data for the request hash
			hash = 31 * hash + StringUtils.nullSafeHashCode(body);
			hash = 31 * hash + StringUtils.nullSafeHashCode(getActionsJsonData());
		}
		
		return hash;
	}

	/**
	 * Returns a value indicating whether this notification has text
	 * content to display.
	 */
	private boolean hasContent()
	{
		// Only the body counts; a title or image alone does not make a notification.
		return StringUtils.isNotEmpty(body);
	}

	public static final Parcelable.Creator<NavigationHandler> CREATOR = new HandlerCreator();

	/**
	 * The read order must match writeToParcel: parent fields first, then metricsUrl, then subtype.
	 * Only these two fields of this class travel in the parcel.
	 */
	@Override
	public void readFromParcel(Parcel in)
	{
		super.readFromParcel(in);

		metricsUrl = in.readString();
		subtype = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);

		dest.writeString(metricsUrl);
		dest.writeString(subtype);
	}
}
