/*
 * Firebase messaging service that turns each incoming push into either a chat notification or an
 * app push. When the data carries a "sendbird" entry, its JSON fills a NotificationHandler with a
 * ChatHandler action, updates the top bar badge and navigates. Otherwise the "actions" extra
 * becomes an ActionHandler and a "received" metric is queued. Repeats of the previous collapse
 * key, stored in shared preferences, are dropped. Silent pushes then run a navigation action on
 * the main thread, while visible ones build a NotificationHandler. onNewToken re-registers for
 * push only when the current app was already registered.
 */
package com.lanmetra.thechurchapp.api;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.thechurchapp.handlers.chat.ChatHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler;
import com.lanmetra.thechurchapp.handlers.notification.NotificationHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.PushUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.UrlUtils;
import com.lanmetra.widgets.topBar.TopBar;

import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class PushIntentService extends FirebaseMessagingService {
    public PushIntentService() {
        super();
        Log.d("PushIntentService", "Starting push intent service");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Message data arrives as intent extras; a push without any is ignored.
        Intent intent = remoteMessage.toIntent();
        if (intent.getExtras().isEmpty()) return;

        // The sendbird value is itself a JSON string that is parsed below.
        String sendbirdNotification = remoteMessage.getData().get("sendbird");
        if (sendbirdNotification != null) {
            // Handle Sendbird push notifications
            ReactNativeHandler chatHandler = new ChatHandler();
            {
                // The chat module is told to handle this notification and to require login first.
                JsonObject moduleCommand = new JsonObject();
                moduleCommand.add("name", new JsonPrimitive("handle_notification"));
                moduleCommand.add("sendbird", new JsonPrimitive(sendbirdNotification));
                moduleCommand.add("require_login", new JsonPrimitive(true));
                chatHandler.setModuleCommand(moduleCommand);
            }

            NotificationHandler notificationHandler = new NotificationHandler();
            // The default body is the data "message"; direct chats replace it below.
            notificationHandler.body = remoteMessage.getData().get("message");
            notificationHandler.actions = Arrays.asList(new ActionHandler[]{chatHandler});

            // Any missing key throws and skips every later field, including the badge update.
            // Fields set before the failure are kept, and navigation still happens.
            try {
                JSONObject sb = new JSONObject(sendbirdNotification);
                String pushTitle = sb.getString("push_title");
                if (StringUtils.isNotEmpty(pushTitle)) {
                    notificationHandler.title = pushTitle;
                }
                JSONObject channel = sb.getJSONObject("channel");
                JSONObject sender = sb.getJSONObject("sender");
                // Only a channel whose custom_type is "direct" is treated as a private
                // conversation.
                boolean is_private = "direct".equals(channel.getString("custom_type"));
                notificationHandler.conversationId = channel.getString("channel_url");
                notificationHandler.conversationSenderName = sender.getString("name");
                notificationHandler.conversationMessage = sb.getString("message");
                notificationHandler.conversationName = channel.getString("name");
                if (notificationHandler.conversationName == null) {
                    notificationHandler.conversationName = "Message";
                }
                if (is_private) {
                    // In a direct chat, the title and conversation name both become the sender's
                    // name, and the body becomes the message text.
                    notificationHandler.title = notificationHandler.conversationName = notificationHandler.conversationSenderName;
                    notificationHandler.body = notificationHandler.conversationMessage;
                }
                String image_url = sender.getString("profile_url");
                if (StringUtils.isNotEmpty(image_url)) {
                    // The avatar URL is a template; each placeholder is filled so a square PNG of the
                    // notification's image size is requested.
                    image_url = image_url.replace("{width}", String.valueOf(NotificationHandler.IMAGE_SIZE)).replace("{height}", String.valueOf(NotificationHandler.IMAGE_SIZE)).replace("{name}", "image").replace("{ext}", "png");
                    // If the avatar URL cannot be converted, an empty image set is still attached.
                    ImageSet image = new ImageSet();
                    URL image_asset_url = UrlUtils.toUrl(image_url);
                    if (image_asset_url != null) {
                        image.addItem(image_asset_url, NotificationHandler.IMAGE_SIZE, null);
                    }
                    notificationHandler.images = image;
                }

                // The badge shows the unread count carried by the push.
                int number_unread_count = sb.getInt("unread_message_count");
                TopBar.setBadgeNumber(number_unread_count);
            } catch (Exception e) {
                Log.d("PushIntentService", "Unable to update badge number");
            }

            NavigationHandler.navigate(notificationHandler, TheChurchApp.getAppContext());

        } else {
            // Only a case-insensitive "true" makes the push silent; a missing extra means visible.
            String silent_str = intent.getStringExtra("silent");
            boolean bSilent = Boolean.parseBoolean(silent_str);

            String identifier = intent.getStringExtra("id");
            String metricsUrl = intent.getStringExtra("metrics_url");
            String subtype = intent.getStringExtra("subtype");

            String alertsjson = null;
            if (intent.hasExtra("actions")) {
                alertsjson = intent.getStringExtra("actions");
            }
            ActionHandler action = null;
            try {
                // A missing or malformed actions payload leaves action null, because the exception
                // is swallowed.
                action = ActionHandler.CreateHandler(alertsjson);
            } catch (Exception ex) {
            }

            String alert_context = null;
            // The command is used only for silent pushes; it feeds the metric context and the
            // collapse key.
            if (action != null && bSilent) {
                alert_context = action.command;
            }

            // Metrics are recorded only for pushes with a non-empty id.
            if (StringUtils.isNotEmpty(identifier)) {
                // Log received metric
                MetricData metricData = new MetricData();
                metricData.type = "notification_event";
                metricData.subtype = subtype;
                metricData.action = "received";
                metricData.context = alert_context;
                metricData.id = identifier;
                // For silent pushes, a successfully queued metric is sent at once; otherwise it
                // waits in the queue.
                if (AsyncDataUploader.getInstance().queueMetric(metricData, metricsUrl) && bSilent) {
                    AsyncDataUploader.transmitQueuedItems();
                }
            }

            SharedPreferences prefs = TheChurchApp.getPreferences();
            String prevCollapseKey = prefs.getString("prevPushCollapseKey", null);
            String collapseKey = intent.getStringExtra("collapse_key");
            if (collapseKey != null && alert_context != null) {
                // The context is appended, so collapse key "news" with command "refresh" becomes
                // "news_refresh".
                collapseKey = String.format("%s_%s", collapseKey, alert_context);
            }
            // A push whose key equals the previous one is dropped unless the key is exactly
            // "do_not_collapse".
            if (collapseKey != null && collapseKey.equals(prevCollapseKey) && !collapseKey.equals("do_not_collapse")) {
                //Is Duplicate
                return;
            }

            {
                SharedPreferences.Editor editor = prefs.edit();
                // A null key is stored as well, which clears the previous value, so the next push
                // is never treated as a duplicate.
                editor.putString("prevPushCollapseKey", collapseKey);
                editor.commit();
            }

            if (bSilent) {

                // Silent pushes act only on navigation actions; any other action type is ignored.
                if (action instanceof NavigationHandler) {
                    final NavigationHandler nav = (NavigationHandler) action;
                    Handler mainHandler = new Handler(TheChurchApp.getAppContext().getMainLooper());
                    Runnable theRunnable = new Runnable() {
                        public void run() {
                            NavigationHandler.navigate(nav, TheChurchApp.getAppContext());
                        }
                    };

                    // The navigation is posted to the app's main looper instead of running on the
                    // messaging callback thread.
                    mainHandler.post(theRunnable);

                }

            } else {
                // The body falls back from "msg" to "message" to "default".
                String body = intent.getStringExtra("msg");
                if (body == null) {
                    body = intent.getStringExtra("message");
                }
                if (body == null) {
                    body = intent.getStringExtra("default");
                }

                String title = intent.getStringExtra("title");
                String subtitle = intent.getStringExtra("subtitle");

                NotificationHandler notificationHandler = new NotificationHandler();
                notificationHandler.identifier = identifier;
                notificationHandler.metricsUrl = metricsUrl;
                notificationHandler.subtype = subtype;
                notificationHandler.title = title;
                notificationHandler.subtitle = subtitle;
                notificationHandler.body = body;

                // actions stays null when no handler could be built.
                notificationHandler.actions = action != null ? Arrays.asList(new ActionHandler[]{action}) : null;

                String attachmentImage = intent.getStringExtra("attachment_image_url");
                if (attachmentImage != null) {
                    ImageSet image = new ImageSet();
                    URL image_asset_url = UrlUtils.toUrl(attachmentImage);
                    if (image_asset_url != null) {
                        image.addItem(image_asset_url, NotificationHandler.IMAGE_SIZE, null);
                    }
                    notificationHandler.images = image;
                }
                NavigationHandler.navigate(notificationHandler, TheChurchApp.getAppContext());
            }
        }
    }

    /**
     * Token refresh only re-registers apps that already registered; unregistered apps stay
     * unregistered.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("PushIntentService", String.format("%s started", "PushIntentService"));

        if (PushUtil.isPushRegistered(ApplicationInstance.getCurrentInstance())) {
            PushUtil.registerForPush(ApplicationInstance.getCurrentInstance());
        }
    }
}
