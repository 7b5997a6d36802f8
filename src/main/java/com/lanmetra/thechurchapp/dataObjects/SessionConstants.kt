/*
 * Turns a JSON payload into a holder whose one field, sessionId, comes from the "sessionid" key.
 */
package com.lanmetra.thechurchapp.dataObjects

import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SessionConstants {
    @SerializedName("sessionid")
    @Expose
    var sessionId: String? = null

    companion object {
        /**
         * Parse a json string into a SessionConstants object
         */
        @JvmStatic
        fun fromJson(json: String): SessionConstants {
            // Only @Expose fields are mapped; any field added without it stays null.
            val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
            return gson.fromJson<SessionConstants>(json, SessionConstants::class.java)
        }
    }

}
