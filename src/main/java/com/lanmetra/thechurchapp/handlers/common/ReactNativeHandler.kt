/*
 * Base navigation handler for React-backed screens. It turns handler state into the initial props
 * bundle that the React fragment reads. It sends auth and sap tokens only when
 * isContentDomainAuthorized allows it, and it delivers a pending module command once before
 * clearing it. It picks the modal host activity for kitModal and otherwise the subclass default.
 * It writes and reads its own fields on a Parcel after the base class, in the same order both
 * ways.
 */
package com.lanmetra.thechurchapp.handlers.common

import android.os.Bundle
import android.os.Parcel
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanmetra.thechurchapp.ReactModalFragmentHostActivity
import com.lanmetra.thechurchapp.api.FeedApi
import com.lanmetra.thechurchapp.auth.AuthProvider
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.GuestTokenManager
import com.lanmetra.util.ReactJsonUtils
import com.lanmetra.thechurchapp.ReactFullscreenFragmentActivity

open class ReactNativeHandler : NavigationHandler() {
    /**
     * Consumed by the first getProps call, which clears it afterwards.
     */
    @Expose
    @SerializedName("moduleCommand")
    var moduleCommand: JsonObject? = null

    @Expose
    var onScrollTopBarStyle: TopBarStyle? = defaultOnScrollTopBarStyle

    @Expose
    var nativeEventKey: String? = defaultNativeEventKey

    @Expose
    var leftNavButtonStyle: String? = null

    open val defaultOnScrollTopBarStyle: TopBarStyle
        get() = TopBarStyle.DEFAULT

    open val defaultNativeEventKey: String?
        get() = null

    open fun getDefaultActivityClass(): Class<*> {
        return ReactFullscreenFragmentActivity::class.java
    }

    /**
     * Builds the props from scratch on every call. Subclasses call super and then overwrite keys,
     * for example "url".
     */
    open fun getProps(): Bundle {
        val bundle = Bundle()
        bundle.putString("url", feedUri?.toString())
        bundle.putString("appKey", ApplicationInstance.getCurrentInstance().appKey)
        bundle.putString("rootAppKey", ApplicationInstance.getRootInstance().appKey)
        bundle.putString("screenshotAppKey", FeedApi.getScreenshotAppKey())

        // auth and token urls
        val authProvider: AuthProvider? = GuestTokenManager.instance.appStack.authenticatedInstance.authManager.getProviderById(authProviderId)
        bundle.putString("tokenUrl", authProvider?.tokenUrl)
        bundle.putString("authProviderId", authProviderId)

        // add authorization data if hosts match
        if (isContentDomainAuthorized()) {
            bundle.putString("accessToken", authProvider?.authorization)
            bundle.putString("sapToken", ApplicationInstance.getCurrentInstance().appUser.sapToken)
        } else {
            bundle.putString("accessToken", null)
            bundle.putString("sapToken", null)
        }

        bundle.putString("guestToken", ApplicationInstance.getCurrentInstance().guestToken)
        bundle.putString("nativeEventKey", nativeEventKey)
        bundle.putString("theme", theme)

        val primaryColor = ApplicationInstance.getCurrentInstance().displayOptions.getPalette("brand")?.primary
        bundle.putString("brandColor", primaryColor)

        // Serializes the enum through Gson, so it takes its serialized name as a string, for
        // example KITMODAL becomes "kitModal".
        bundle.putString("topBarStyle", GsonBuilder().create().toJsonTree(topBarStyle).asString)
        bundle.putString("leftNavButtonStyle", leftNavButtonStyle)
        bundle.putString("onScrollTopBarStyle", GsonBuilder().create().toJsonTree(onScrollTopBarStyle).asString)
        bundle.putString("presentationStyle", GsonBuilder().create().toJsonTree(presentationStyle).asString)

        // pass the module command on once as a bundle, then clear it
        val command = moduleCommand
        if (command != null) {
            try {
                val json = ReactJsonUtils.toBundle(command)
                bundle.putBundle("moduleCommand", json)
            } catch (e: Exception) {
                // ignore
            }

            // Cleared even when conversion failed, so a later getProps never resends the command.
            moduleCommand = null
        }

        return bundle
    }

    override fun getTargetActivityClass(): Class<*> {
        // Only KITMODAL gets the modal host. DEFAULT, MODAL and null all use the subclass's
        // default activity.
        return when (presentationStyle) {
            PresentationStyle.KITMODAL -> {
                ReactModalFragmentHostActivity::class.java
            }
            else -> {
                return getDefaultActivityClass()
            }
        }
    }

    /**
     * Use this to determine if the native app should provide auth and sap tokens for
     * react native api requests.
     *
     * @return true if the content domain is allowed by this handler's authProviderId
     */
    open fun isContentDomainAuthorized(): Boolean {
        // only allow sending auth data if the content domain is known to be ours
        val authProvider: AuthProvider? = GuestTokenManager.instance.appStack.authenticatedInstance.authManager.getProviderById(authProviderId)
        // Requires both a known provider and a feed URI host that this provider allows.
        return authProvider != null && authProvider.isHostAllowed(feedUri)
    }

    override fun loadData(data: String?): Boolean {
        // No data is downloaded here, so the handler reports the download as complete right away.
        dataState = DataState.DOWNLOAD_COMPLETE
        return true
    }

    /**
     * Reads fields in the same order writeToParcel writes them, after the base class fields.
     */
    override fun readFromParcel(parcel: Parcel) {
        super.readFromParcel(parcel)
        leftNavButtonStyle = parcel.readString()
        nativeEventKey = parcel.readString()
        val topBarString = parcel.readString()
        // writeToParcel always writes an enum name here, so this value is never null after
        // writing.
        onScrollTopBarStyle = TopBarStyle.valueOf(topBarString!!)
        try {
            // Parse errors are swallowed, which leaves the command as it was.
            moduleCommand = GsonBuilder().create().fromJson(parcel.readString(), JsonObject::class.java)
        } catch (e: Exception) {
        }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeString(leftNavButtonStyle)
        out.writeString(nativeEventKey)
        // Falls back to the default name so readFromParcel can always call valueOf.
        out.writeString(onScrollTopBarStyle?.name ?: defaultOnScrollTopBarStyle.name)
        try {
            out.writeString(GsonBuilder().create().toJson(moduleCommand))
        } catch (e: Exception) {
        }
    }
}
