/*
 * Presentation modes read from JSON by their serialized names. Only kitModal changes the target
 * activity.
 */
package com.lanmetra.thechurchapp.handlers.common

import com.google.gson.annotations.SerializedName

enum class PresentationStyle {
    @SerializedName("default")
    DEFAULT,
    @SerializedName("kitModal")
    KITMODAL,
    @SerializedName("modal")
    MODAL
}
