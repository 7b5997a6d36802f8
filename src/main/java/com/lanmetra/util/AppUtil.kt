/*
 * Gathers app-wide Android helpers: a small instance API that activities reach through impl, and
 * static functions for task, dialer, browser, email, toast, keyboard and margin work. Several of
 * them read global state from TheChurchApp, such as the current activity, the application context
 * and its preferences. dispatchTriggersWhenReady either dispatches the current instance's triggers
 * at once or defers them to a lifecycle callback that removes itself after the first MainActivity
 * resume. getUserInstallId moves an old value into no-backup preferences, or else generates a
 * UUID.
 */
package com.lanmetra.util

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.lanmetra.thechurchapp.MainActivity
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.s_BCR84X.R
import com.google.android.gms.security.ProviderInstaller
import java.net.MalformedURLException
import java.net.URL
import java.util.Calendar
import java.util.Date
import java.util.UUID

class AppUtil {
    /** The up button's app-side handling: the soft keyboard is closed before the activity goes. */
    fun handleHomePressed(activity: Activity) {
        hideKeyboard(activity)
    }

    fun openChat() {
        // Does nothing when chat is disabled or when no chat handler is created.
        openChatIfEnabled()
    }

    /** Makes the activity the current one at once, before its first resume. */
    fun registerActivity(activity: Activity) {
        TheChurchApp.onActivityAttached(activity)
    }

    /** Logs only in debuggable builds. */
    fun logDebug(message: String) {
        // Kotlin's infix and binds tighter than !=, so this tests the FLAG_DEBUGGABLE bit of the
        // installed app's flags.
        if (TheChurchApp.getContext().applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            Log.d("AppUtil", message)
        }
    }

    companion object {
        /** The instance side of AppUtil, for the activities. */
        @JvmStatic
        val impl = AppUtil()

        /**
         * One-shot listener: it waits for the first MainActivity resume, dispatches the current
         * instance's triggers and unregisters itself, so later resumes dispatch nothing more.
         */
        private class MainActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Not implemented
            }

            override fun onActivityResumed(activity: Activity) {
                // Resumes of other activities are ignored and leave the callback registered.
                if (activity is MainActivity) {
                    val currentInstance = ApplicationInstance.getCurrentInstance()
                    currentInstance.dispatchTriggers()
                    TheChurchApp.getInstance().unregisterActivityLifecycleCallbacks(this)
                }
            }

            override fun onActivityStarted(activity: Activity) {
                // Not implemented
            }

            override fun onActivityPaused(activity: Activity) {
                // Not implemented
            }

            override fun onActivityStopped(activity: Activity) {
                // Not implemented
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                // Not implemented
            }

            override fun onActivityDestroyed(activity: Activity) {
                // Not implemented
            }
        }

        @JvmStatic
        fun restoreLauncherTask() {
            val errorMsg = "Could not restore launcher task"
            val activityManager =
                TheChurchApp.getContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?

            if (activityManager != null) {
                try {
                    for (task in activityManager.appTasks) {
                        val baseIntent = task.taskInfo.baseIntent
                        val categories = baseIntent.categories

                        if (categories != null && categories.contains(Intent.CATEGORY_LAUNCHER)) {
                            task.moveToFront()
                            return
                        }
                    }

                    Log.e("AppUtil", errorMsg)
                } catch (e: Exception) {
                    Log.e("AppUtil", e.localizedMessage ?: errorMsg)
                }
            } else {
                Log.e("AppUtil", "ActivityManager unavailable")
            }
        }

        @JvmStatic
        fun dialNumber(context: Context, number: String) {
            // Removes every non-digit but keeps a leading "+", so "+1 (555) 010-0199" dials
            // "+15550100199".
            val formattedNumber = (if (number.trim().startsWith("+")) "+" else "") + number.replace("\\D".toRegex(), "")

            try {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call, so no call permission is needed.
                val callIntent = Intent(Intent.ACTION_DIAL)
                callIntent.data = Uri.parse("tel:$formattedNumber")
                context.startActivity(callIntent)
            } catch (e: Exception) {
                // Reached, for example, when no app handles the dial intent.
                showToast(context, context.getString(R.string.error_cannot_place_call))
                Log.e("AppUtil", "Call failed to $formattedNumber", e)
            }
        }

        @JvmStatic
        fun isPlayServicesAvailable(context: Context?): Boolean {
            if (context == null) {
                return false
            }

            val apiAvailability = GoogleApiAvailability.getInstance()
            val resultCode = apiAvailability.isGooglePlayServicesAvailable(context)

            // Every other result code, including ones the user could resolve, counts as
            // unavailable.
            return (resultCode == ConnectionResult.SUCCESS)
        }

        /*
	 * Deletes outdated notification channels.
	 */
        @JvmStatic
        fun deleteOldNotificationChannels() {
            // Notification channels exist only from API 26, so older versions have nothing to
            // delete.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return
            }

            val notificationManager =
                TheChurchApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.deleteNotificationChannel("sap")

            //  The push channel is kept only if its importance is high.
            val notificationChannel = notificationManager.getNotificationChannel("sapPushNotifications")
            // An app cannot change an existing channel's importance, so a push channel below high
            // importance is removed whole; a missing channel comes back null and is left alone.
            if (notificationChannel != null && notificationChannel.importance != NotificationManager.IMPORTANCE_HIGH) {
                notificationManager.deleteNotificationChannel("sapPushNotifications")
            }
        }

        // Intentionally does nothing.
        fun dispatchMessage(context: Context?, message: String?) {
        }

        fun dispatchMessageToApp(message: String?) {
            dispatchMessage(TheChurchApp.getContext(), message)
        }

        /*
	 * Hides the Softkeyboard when no longer needed.
	 */
        fun hideKeyboard(context: Context?) {
            // Non-Activity contexts have no window whose token could be passed, so they are
            // ignored.
            if (context !is Activity) return

            val view = context.window?.decorView ?: return
            // The service comes from the application context, while the token comes from the
            // activity's decor view.
            val imm = TheChurchApp.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        fun openChatIfEnabled() {
            val chatProvider = ApplicationInstance.getChatProviderInstance()
            if (!chatProvider.isChatEnabled()) return

            // The handler may be null; both association extras are set before navigating from the
            // current activity.
            val chatNav = NavigationHandler.CreateHandler("chat", null as String?)
            if (chatNav != null) {
                chatNav.setExtraWithRootAppAssociation()
                chatNav.setExtraWithChatAssociation()
                chatNav.navigate(TheChurchApp.getCurrentActivity())
            }
        }

        @JvmStatic
        fun dispatchTriggersWhenReady() {
            // Each call made while another activity is current registers its own callback, so the
            // triggers are dispatched once per such call when MainActivity next resumes.
            if (TheChurchApp.getCurrentActivity() is MainActivity) {
                val currentInstance = ApplicationInstance.getCurrentInstance()
                currentInstance.dispatchTriggers()
            } else { // MainActivity is not current. Dispatch triggers once it resumes.
                val callback: Application.ActivityLifecycleCallbacks = MainActivityLifecycleCallbacks()

                TheChurchApp.getInstance().registerActivityLifecycleCallbacks(callback)
            }
        }

        @JvmStatic
        fun getAssociatedInstance(context: Context?): ApplicationInstance? {
            if (context !is Activity) {
                return null
            }

            val intent = context.intent

            // Null is returned for a non-Activity, for a missing or empty associated_appkey extra,
            // or for a key with no existing instance.
            val appKey = intent.getStringExtra("associated_appkey")

            if (StringUtils.isNotEmpty(appKey)) {
                if (ApplicationInstance.hasInstanceForKey(appKey)) {
                    return ApplicationInstance.getInstance(appKey)
                }
            }
            return null
        }

        @JvmStatic
        fun getAppContext(): Context = TheChurchApp.getContext()

        @JvmStatic
        fun getFloatResource(resId: Int): Float {
            val value = TypedValue()

            // Passing true for resolveRefs follows references to the final value; a missing id
            // makes getValue throw Resources.NotFoundException.
            TheChurchApp.getContext().resources.getValue(resId, value, true)

            // Any type other than a float falls back to 1, so an integer or dimension resource
            // returns 1f.
            return if (value.type == TypedValue.TYPE_FLOAT) value.float else 1f
        }

        @JvmStatic
        fun getAppInstallUid(): String? {
            val UID_KEY = "app_install_uid"

            val preferences = TheChurchApp.getPreferences()

            // A missing key reads as 0 and only positive values count, so 42 gives "42" while 0 or
            // -1 gives null; nothing is written here.
            val uid = preferences.getLong(UID_KEY, 0)

            return if (uid > 0) uid.toString() else null
        }

        @JvmStatic
        fun getUserInstallId(): String? {
            var installId: String?

            val prefs = TheChurchApp.getNoBackupPreferences()

            val USER_INSTALL_ID = "user_install_id"

            // Lookup order: no-backup preferences first, then the standard preferences, then a new
            // random UUID.
            installId = prefs.getString(USER_INSTALL_ID, null)

            if (installId == null) {
                // Migrate install ID from standard preferences
                val preferences = TheChurchApp.getPreferences()

                installId = preferences.getString(USER_INSTALL_ID, null)

                // The old key is removed from the standard preferences even when it held nothing.
                preferences.edit().remove(USER_INSTALL_ID).apply()

                // With a null value putString acts as a removal, so a migration that finds nothing
                // stores nothing and the UUID branch below runs.
                prefs.edit().putString(USER_INSTALL_ID, installId).apply()
            }

            if (installId == null) {
                // The ID is saved right away so later calls return the same one.
                installId = UUID.randomUUID().toString()

                val editor = prefs.edit()
                editor.putString(USER_INSTALL_ID, installId)

                editor.apply()
            }

            return installId
        }

        @JvmStatic
        fun getCurrentTimeMillis(): Long = getCurrentDate().time

        @JvmStatic
        fun isBrandEnabled(): Boolean {
            // Enabled unless the brand name is "None".
            return !("ExampleBrand" == "None")
        }

        @JvmStatic
        fun openUrl(context: Context?, url: String?) {
            var urlObj: URL? = null
            try {
                // On a malformed string urlObj stays null, so openBrowser shows the failure toast
                // instead of the call failing silently.
                urlObj = URL(url)
            } catch (e: MalformedURLException) {
                Log.e("AppUtil", "Malformed URL", e)
            }

            openBrowser(context, urlObj)
        }

        fun openBrowser(context: Context?, url: URL?) {
            // A null argument ends in the same toast as a failed launch.
            if (context == null || url == null) {
                showToast(context, "Could not launch browser")
                return
            }

            try {
                val intent = Intent(Intent.ACTION_VIEW)
                // toExternalForm turns the URL back into its string form for Uri.parse.
                intent.setData(Uri.parse(url.toExternalForm()))

                context.startActivity(intent)
            } catch (ex: Exception) {
                showToast(context, "Could not launch browser")
                Log.e("AppUtil", "Intent calling external browser failed", ex)
            }
        }

        @JvmStatic
        fun getCurrentDate(): Date {
            val calendar = Calendar.getInstance()
            return calendar.time
        }

        @JvmStatic
        fun showKeyboard(text: EditText?, context: Context) {
            if (text == null) {
                return
            }

            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // SHOW_IMPLICIT marks the request as not made explicitly by the user; a null field has
            // already returned above.
            imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT)
        }

        @JvmStatic
        fun setMarginEnd(params: ViewGroup.MarginLayoutParams?, margin: Int) {
            if (params == null) return
            // marginEnd resolves to right or left according to the layout direction.
            params.marginEnd = margin
        }

        @JvmStatic
        fun setMarginStart(params: ViewGroup.MarginLayoutParams?, margin: Int) {
            if (params == null) return
            params.marginStart = margin
        }

        @JvmStatic
        fun sendEmail(context: Context, subject: String?, text: String?) {
            try {
                val intent = Intent(Intent.ACTION_SEND)

                if (subject != null) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                }
                if (text != null) {
                    intent.putExtra(Intent.EXTRA_TEXT, text)
                }

                intent.setType("plain/text")

                // A Context that is not an Activity fails this cast, and the catch turns that into
                // the toast.
                val activity = context as Activity
                // The chooser is always shown, titled by the email_chooser string, even when only
                // one app matches.
                activity.startActivity(Intent.createChooser(intent, context.getString(R.string.email_chooser)))
            } catch (ex: Exception) {
                showToast(context, "Could not launch email application")
                Log.e("AppUtil", "Could not send email", ex)
            }
        }

        @JvmStatic
        fun showToast(context: Context?, message: String?) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun showAppToast(message: String?) {
            // The application context keeps the toast independent of any activity.
            Toast.makeText(TheChurchApp.getContext().getApplicationContext(), message, Toast.LENGTH_SHORT).show()
        }

        //Use this method to update the Android system's SecurityProvider.
        fun updateSecurityProvider(context: Context?) {
            if (context == null) return

            //Verify whether Google Play Services is available. If not, do not attempt to update the security provider.

            if (isPlayServicesAvailable(context)) {
                try {
                    // installIfNeeded runs synchronously on the calling thread; its failures, such
                    // as Play Services needing repair, are logged and not rethrown.
                    ProviderInstaller.installIfNeeded(context)
                } catch (e: Exception) {
                    Log.e("SecurityException", "Could not update Security Provider.")
                }
            }
        }
    }
}
