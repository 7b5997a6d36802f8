package com.lanmetra.thechurchapp.dataObjects

import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanmetra.thechurchapp.handlers.common.DateTypeAdapter
import java.util.Date

/**
 * A data object that represents the meta data associated with a http request.
 *
 *
 * The actual json object looks like this:
 *
 *
 * {
 * id: "12345asdf345645hdfghsd345"
 * resource_id: "/v1/apps/:id/screens/:id",
 * type: "screen",
 * last_accessed_at: "timestamp"
 * }
 */
class ResourceRequestData {
    @JvmField
    @Expose
    var id: String? = null
    @JvmField
    @SerializedName("resource_id")
    @Expose
    var resourceId: String? = null
    @JvmField
    @Expose
    var type: String? = null

    /**
     * Set to the time the object is created unless it is assigned afterwards.
     */
    @JvmField
    @SerializedName("last_accessed_at")
    @Expose
    var lastAccessedAt: Date = Date()

    /**
     * Create a new gson builder
     */
    private fun createGsonBuilder(): GsonBuilder {
        // The InstanceCreator returns this same object, so any deserialization done through this
        // builder fills in the current instance rather than a new one.
        val builder = GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeAdapterFactory(DateTypeAdapter.FACTORY)
            .registerTypeAdapter(
                ResourceRequestData::class.java,
                InstanceCreator { this@ResourceRequestData })
        return builder
    }

    fun toJson(): String {
        val gson = createGsonBuilder().create()
        return gson.toJson(this)
    }
}
