package com.lanmetra.thechurchapp.dataObjects

import com.lanmetra.thechurchapp.s_BCR84X.R

/**
 * String keys used for headers, preference entries and payloads. Changing a value breaks data that
 * was already stored or sent under the old key.
 */
object Constants {
    /**
     * Key for the resource identifier on a resource request
     */
    const val KEY_RESOURCE_ID: String = "resource_id"

    /**
     * the Authorization header key.
     */
    const val KEY_AUTHORIZATION: String = "Authorization"

    @JvmField
    val ACTIONBAR_TITLE_ID: Int = R.id.actionbar_title

    const val KEY_CACHE_CONTROL: String = "Cache-Control"

    const val KEY_ETAG: String = "Etag"
    const val KEY_CONTENT_TYPE: String = "Content-Type"


    /**
     * the key to retrieve the latest chat badge number for this app.
     */
    const val KEY_SAVED_CHAT_BADGE_NUMBER: String = "savedChatBadgeNumber"

    /**
     * the Auth Provider ID used for Simple Auth
     */
    const val LANMETRA_AUTH_PROVIDER_ID: String = "00000000-0000-0000-0000-000000000000"

    /**
     * Auth Provider ID Key
     */
    const val AUTH_KEY_PROVIDERID: String = "sap_auth_provider_id"

    /**
     * the key to uniquely identify this session
     */
    const val KEY_SESSIONID: String = "sessionid"

    /**
     * the key to use for auth provider IDS in the preferences
     */
    const val AUTH_KEY_LOGINIDS: String = "sap_login_provider_ids"

    /**
     * Tag for authenticate headers
     */
    const val AUTH_KEY_WWWAUTH: String = "WWW-Authenticate"

    /**
     * Simple Auth Key
     */
    const val VALUE_SIMPLEAUTH: String = "simpleauth"

    /**
     * legacy indexed position for the selected tab.
     */
    const val KEY_SELECTEDINDEX: String = "selected_index"


    /**
     * the key in the registration payload that holds the auth provider.
     */
    const val KEY_AUTHPROVIDERID: String = "authproviderid"

    /**
     * Last Visited Timestamp Meta Tag
     */
    const val KEY_LAST_ACCESSED_AT: String = "last_accessed_at"

    /**
     * Guest Token Param Key
     */
    const val KEY_GUEST_TOKEN: String = "guest_token"

    /**
     * The body key expected to be sent along to the authenticate endpoint
     */
    const val AUTH_FROM_BROWSER_LOGIN: String = "browser_login"

    /**
     * The Simple Auth method of exchanging legacy token for guest token
     */
    const val AUTH_FROM_TOKEN_EXCHANGE: String = "token_exchange"
}
