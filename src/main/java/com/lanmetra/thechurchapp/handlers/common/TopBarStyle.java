/*
 * Gson maps each constant to and from the lowercase string on its SerializedName, so JSON never
 * holds the constant names, and changing a string changes which JSON values are recognised.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.annotations.SerializedName;

/**
 * How the top bar of a screen is drawn. NONE means "no custom style": the handler's own
 * topBarStyle applies. TRANSPARENT and HIDDEN draw the content under the bar.
 * The serialized names are the values sent to and read from JSON.
 */
public enum TopBarStyle {
    @SerializedName("default")
    DEFAULT,
    @SerializedName("none")
    NONE,
    @SerializedName("transparent")
    TRANSPARENT,
    @SerializedName("hidden")
    HIDDEN,
    @SerializedName("dark")
    DARK,
    @SerializedName("light")
    LIGHT
}
