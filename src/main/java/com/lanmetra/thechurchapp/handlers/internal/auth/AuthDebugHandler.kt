/*
 * Navigation handler that opens no screen; it applies tokens taken from the "tokens" object in its
 * JSON instead. A guest token goes to GuestTokenManager. The sap and access tokens are each sent
 * to React Native as a set_token module command. An access token is also applied and saved on the
 * default auth providers of both the base and the current app instance, or clears their sessions
 * when its value is null. Last, it signals completion on the current instance's provider, or on
 * the base instance's provider if the current one has none.
 */
package com.lanmetra.thechurchapp.handlers.internal.auth

import android.content.Context
import android.os.Bundle
import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanmetra.thechurchapp.ReactPlatformBridge
import com.lanmetra.thechurchapp.auth.AuthToken
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.util.GuestTokenManager
import com.lanmetra.util.StringUtils

class AuthDebugHandler : NavigationHandler() {

    @SerializedName("tokens")
    @Expose
    var customTokens: JsonObject? = null

    /**
     * requestCode and flags are ignored, because navigating here only activates the tokens.
     */
    override fun navigate(context: Context, requestCode: Int, flags: Int) {
        activateTokens(context)
    }

    private fun activateTokens(context: Context) {
        // With no tokens object, nothing is applied and notifyFinished is never called.
        val tokens = customTokens ?: return

        if (tokens.has("guest_token")) {
            val token = StringUtils.getString(tokens, "guest_token")
            // The result of getString is stored as it is, so a null value replaces the guest token
            // with null.
            GuestTokenManager.instance.guestToken = token
        }

        if (tokens.has("sap_token")) {
            val token = StringUtils.getString(tokens, "sap_token")
            val bundle = Bundle()
            val moduleCommand = Bundle()
            moduleCommand.putString("name", "set_token")
            moduleCommand.putString("resource", "sap_token")
            moduleCommand.putString("value", token)
            bundle.putBundle("moduleCommand", moduleCommand)
            ReactPlatformBridge.registerCommonModule(context, bundle)
        }

        // The base instance is updated before the current one; if both are the same instance, the
        // token is applied and saved twice.
        if (tokens.has("access_token")) {
            val token = StringUtils.getString(tokens, "access_token")
            if (token != null) {
                val authToken = AuthToken()
                authToken.accessToken = token
                authToken.tokenType = "Bearer"
                GuestTokenManager.instance.appStack.baseInstance.authManager?.defaultProvider?.applyToken(authToken)
                GuestTokenManager.instance.appStack.baseInstance.authManager?.defaultProvider?.saveToken()
                GuestTokenManager.instance.appStack.getCurrent().authManager?.defaultProvider?.applyToken(authToken)
                GuestTokenManager.instance.appStack.getCurrent().authManager?.defaultProvider?.saveToken()
            } else {
                // Both sessions are cleared with false, and React Native still receives a
                // set_token command with a null value below.
                GuestTokenManager.instance.appStack.baseInstance.authManager?.defaultProvider?.clearSession(false)
                GuestTokenManager.instance.appStack.getCurrent().authManager?.defaultProvider?.clearSession(false)
            }
            val bundle = Bundle()
            val moduleCommand = Bundle()
            moduleCommand.putString("name", "set_token")
            moduleCommand.putString("resource", "access_token")
            moduleCommand.putString("value", token)
            bundle.putBundle("moduleCommand", moduleCommand)
            ReactPlatformBridge.registerCommonModule(context, bundle)
        }

        // This runs even when none of the three keys was present, so any non-null tokens object
        // leads to a notifyFinished(true) call.
        val authProvider = GuestTokenManager.instance.appStack.getCurrent().authManager?.defaultProvider
                ?: GuestTokenManager.instance.appStack.baseInstance.authManager?.defaultProvider
        authProvider?.notifyFinished(true)
    }
}
