/*
 * Describes a Bible navigation action. Gson fills the four reading-plan fields, getProps passes
 * them to the React component under camelCase keys, and the Parcel methods carry them in a fixed
 * order. The handler creates one BibleFragment on demand and caches it until resetFragment drops
 * it, so the next getFragment builds a new one. It defaults to a transparent top bar and opens in
 * ReactFullscreenFragmentActivity.
 */
package com.lanmetra.thechurchapp.handlers.bible

import android.content.Context
import android.os.Bundle
import android.os.Parcel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanmetra.thechurchapp.ReactFullscreenFragmentActivity
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.ActionType
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle

class BibleHandler : ReactNativeHandler() {

    @Expose
    @SerializedName("reading_plan_id")
    private var readingPlanId: String? = null

    @Expose
    @SerializedName("reading_plan_url")
    private var readingPlanUrl: String? = null

    @Expose
    @SerializedName("reading_plan_start_date")
    private var readingPlanStartDate: String? = null

    @Expose
    @SerializedName("reading_plan_title")
    private var readingPlanTitle: String? = null

    private var fragment: HandlerFragment? = null

    init {
        type = ActionType.Bible
        handlerName = JSON_VALUE

        // BibleFragment falls back to this value when the custom top bar style is NONE, so the bar
        // is transparent by default.
        topBarStyle = TopBarStyle.TRANSPARENT
    }

    override fun isContentDomainAuthorized(): Boolean {
        return true
    }

    override fun equals(other: ActionHandler?): Boolean {
        // Two Bible handlers match only if the base comparison passes and their moduleCommand
        // values are both null or equal.
        return super.equals(other) && other is BibleHandler &&
                (moduleCommand == other.moduleCommand || moduleCommand?.equals(other.moduleCommand) == true)
    }

    override fun getFragment(): HandlerFragment? {
        if (fragment == null) {
            fragment = BibleFragment(this)
        }
        return fragment
    }

    override fun getProps(): Bundle {
        val props = super.getProps()

        props.putString("readingPlanId", readingPlanId)
        props.putString("readingPlanUrl", readingPlanUrl)
        props.putString("readingPlanStartDate", readingPlanStartDate)
        props.putString("readingPlanTitle", readingPlanTitle)
        return props
    }

    override fun navigate(c: Context?, requestCode: Int, flags: Int) {
        // A provider id is filled in only when none was given, so a value from the action data is
        // kept.
        if(authProviderId == null){
            authProviderId = "<AUTH_PROVIDER_ID>"
        }
        super.navigate(c, requestCode, flags)
    }

    override fun readFromParcel(source: Parcel) {
        // Fields are read after the base class's data and in the same order writeToParcel writes
        // them; reordering either side would shift every string.
        super.readFromParcel(source)
        readingPlanId = source.readString()
        readingPlanUrl = source.readString()
        readingPlanStartDate = source.readString()
        readingPlanTitle = source.readString()
    }

    override fun resetFragment() {
        fragment = null
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(readingPlanId)
        dest.writeString(readingPlanUrl)
        dest.writeString(readingPlanStartDate)
        dest.writeString(readingPlanTitle)
    }

    override fun getDefaultActivityClass(): Class<*> {
        return ReactFullscreenFragmentActivity::class.java
    }

    companion object {
        const val JSON_VALUE = "bible"
    }
}
