/*
 * Navigation handler for the search action that records which search domains are enabled. Gson
 * exposes the two flags and an optional domains list. getProps turns them into a "domains" string
 * array for the Search component, and the parcel methods carry the same three fields in a fixed
 * order. The handler lazily creates and reuses one SearchFragment and opens SearchActivity by
 * default.
 */
package com.lanmetra.thechurchapp.handlers.search

import android.os.Bundle
import android.os.Parcel
import com.google.gson.annotations.Expose
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.ActionType
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler

class SearchHandler : ReactNativeHandler() {

    private var fragment: HandlerFragment? = null

    @Expose
    var appSearchEnabled: Boolean = true

    @Expose
    var mediaSearchEnabled: Boolean = true

    /**
     * An empty list here passes an empty array to the component, because only null triggers
     * rebuilding the list from the flags.
     */
    @Expose
    var domains: List<String>? = null

    init {
        type = ActionType.Search
        handlerName = JSON_VALUE
    }

    override fun getFragment(): HandlerFragment {
        if (fragment == null) {
            fragment = SearchFragment(this)
        }

        return fragment!!
    }

    override fun resetFragment() {
        fragment = null
    }

    override fun getDefaultActivityClass(): Class<*> {
        return SearchActivity::class.java
    }

    override fun isContentDomainAuthorized(): Boolean {
        return true
    }

    override fun shouldPopToMainTabsBeforeDeepLink(): Boolean {
        return false
    }

    /**
     * Passes the search domains ("apps" or "library") down to the Search component as props.
     *
     * If a domains property already exists, it is used. Otherwise the search domains are built
     * based on the appSearchEnabled and mediaSearchEnabled properties, and added to the domains
     * property so it may be used on future calls.
     */
    override fun getProps(): Bundle {
        val bundle = super.getProps()

        // Example: appSearchEnabled true and mediaSearchEnabled false give ["apps"]. Both false
        // give an empty list, which is stored and sent as an empty array.
        if (domains == null) {
            val domainsList = ArrayList<String>()
            if (appSearchEnabled) {
                domainsList.add("apps")
            }
            if (mediaSearchEnabled) {
                domainsList.add("library")
            }
            domains = domainsList
        }

        // Requires the superclass to return a bundle; otherwise this line throws.
        bundle!!.putStringArray("domains", domains!!.toTypedArray())
        return bundle
    }

    override fun readFromParcel(`in`: Parcel) {
        super.readFromParcel(`in`)
        val domainsList = ArrayList<String>()
        `in`.readStringList(domainsList)
        // An empty list read back becomes null, so getProps rebuilds it from the flags that are
        // read next.
        domains = if (domainsList.size > 0) domainsList else null

        // The flags are read after the list, in the same order writeToParcel writes them, and any
        // positive int counts as true.
        appSearchEnabled = `in`.readInt() > 0
        mediaSearchEnabled = `in`.readInt() > 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeStringList(domains)
        out.writeInt(if (appSearchEnabled) 1 else 0)
        out.writeInt(if (mediaSearchEnabled) 1 else 0)
    }

    override fun equals(other: ActionHandler): Boolean {
        val result = super.equals(other)

        // Only another SearchHandler can be equal; a handler of any other type returns false even
        // when the superclass comparison matches.
        if (result && other is SearchHandler) {
            val otherHandler = other

            // Domains should also equal.
            if (this.domains != otherHandler.domains) {
                if (this.domains == null || this.domains != otherHandler.domains) {
                    return false
                }
            }

            return this.appSearchEnabled == otherHandler.appSearchEnabled && this.mediaSearchEnabled == otherHandler.mediaSearchEnabled && (this.moduleCommand == otherHandler.moduleCommand || this.moduleCommand != null && this.moduleCommand == otherHandler.moduleCommand)
        }

        return false
    }

    companion object {
        const val JSON_VALUE = "search"
    }

}
