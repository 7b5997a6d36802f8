/*
 * Describes a block-page action whose blocks arrive as raw JSON. Those blocks are passed to the
 * React component as props, together with the fallback resource and gradient flag. The handler
 * caches one BlockPageFragment until resetFragment clears it, and it round-trips its fields
 * through a Parcel after the base class's data. When an auth refresh ends without renewal, it may
 * reset its data state and load again.
 */
package com.lanmetra.thechurchapp.handlers.blockPage

import android.os.Bundle
import android.os.Parcel

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanmetra.thechurchapp.ReactFullscreenFragmentActivity
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.ActionType
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler

/**
 * Class representing a block page handler rendered through React Native
 */
class BlockPageHandler : ReactNativeHandler() {

    @SerializedName("title")
    @Expose
    var blockPageTitle: String? = null

    @Expose
    var fallbackResource: String? = null

    @Expose
    var pageGradientEnabled: Boolean = false

    @Expose
    var blocks: JsonElement? = null

    private var fragment: HandlerFragment? = null

    init {
        type = ActionType.BlockPage
        handlerName = JSON_VALUE
    }

    public override fun getFragment(): HandlerFragment? {

        if (fragment == null) {
            fragment = BlockPageFragment(this)
        }

        return fragment
    }

    override fun onAuthRefreshSucceeded(authRenewed: Boolean) {
        // A reload happens only when auth was not renewed, a refresh was attempted, and no login
        // was attempted. The data is marked NOT_LOADED before loadData is called.
        if (!authRenewed) {
            if (hasAttemptedAuthRefresh && !hasAttemptedAuthLogin) {
                // reload
                dataState = ActionHandler.DataState.NOT_LOADED
                loadData()
            }
        }
    }

    override fun getProps(): Bundle {
        val props = super.getProps()

        // The handler's own toJson output goes under "data", alongside the separately passed
        // fallback and gradient values.
        props.putString("data", toJson())
        props.putString("fallbackResource", fallbackResource)
        props.putBoolean("pageGradientEnabled", pageGradientEnabled)

        return props
    }

    override fun getDefaultActivityClass(): Class<*> {
        return ReactFullscreenFragmentActivity::class.java
    }

    override fun readFromParcel(source: Parcel) {
        super.readFromParcel(source)
        fallbackResource = source.readString()
        blockPageTitle = source.readString()
        // The flag travels as an int, 1 for true and 0 for false, so any positive value reads back
        // as true.
        pageGradientEnabled = source.readInt() > 0
        try{
            // Blocks travel as a JSON string, read last after the three fields above. If parsing
            // throws, blocks keeps its previous value.
            blocks = GsonBuilder().create().fromJson(source.readString(), JsonElement::class.java)
        }catch (e:Exception){
            //swallow
        }
    }

    override fun resetFragment() {
        fragment = null
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(fallbackResource)
        dest.writeString(blockPageTitle)
        dest.writeInt(if(pageGradientEnabled) 1 else 0)
        try{
            dest.writeString(GsonBuilder().create().toJson(blocks))
        }catch (e:Exception){
            //swallow
        }
    }

    companion object {
        const val JSON_VALUE = "blockPage"
    }
}
