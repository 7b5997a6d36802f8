/*
 * Holds a connection bar's visibility, text and expand state for data binding, and turns its
 * actions into NavigationHandler requests aimed at the app's current activity. The giving and
 * website links are read from the current app configuration on each call, not stored here.
 */
package com.lanmetra.thechurchapp.dataObjects

import androidx.databinding.BaseObservable
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.util.GuestTokenManager

class ConnectionBarData : BaseObservable() {
    private var visible = false

    private var text: String? = null

    private var expanded = false

    private var expandable = false


    /**
     * @return the visible
     */
    fun getVisible(): Boolean {
        return visible
    }


    /**
     * @param visible the visible to set
     */
    fun setVisible(visible: Boolean) {
        this.visible = visible
    }


    fun getText(): String? {
        return text
    }


    fun setText(text: String?) {
        this.text = text
    }


    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
    }


    fun setExpandable(expandable: Boolean) {
        this.expandable = expandable
    }


    /**
     * @return the expanded
     */
    fun getExpanded(): Boolean {
        return expanded
    }


    /**
     * @return the expandable
     */
    fun getExpandable(): Boolean {
        return expandable
    }


    /**
     * Flips expanded and calls notifyChange so bound views re-read every property; the setters
     * above do not notify, so their changes show only on a later rebind.
     */
    fun toggleExpandedState() {
        expanded = !expanded
        notifyChange()
    }


    /**
     * givingUrl may be null when the configuration has no such constant.
     */
    fun dispatchGiving() {
        NavigationHandler.navigate("externalBrowser", this.givingUrl, TheChurchApp.getCurrentActivity())
    }


    fun dispatchMediaDownloads() {
        NavigationHandler.navigate("mediaDownloads", null as String?, TheChurchApp.getCurrentActivity())
    }


    fun dispatchWebsite() {
        NavigationHandler.navigate("externalBrowser", this.websiteUrl, TheChurchApp.getCurrentActivity())
    }


    fun dispatchStatusPage() {
        NavigationHandler.navigate("externalBrowser", "https://status.example/", TheChurchApp.getCurrentActivity())
    }


    val givingUrl: String?
        get() {
            val instance = GuestTokenManager.instance
            val config = instance.appStack.getCurrent()
            // A missing key gives null, but a value that is not a String makes this cast throw.
            return config.constants["giving_url"] as String?
        }

    val websiteUrl: String?
        get() {
            val instance = GuestTokenManager.instance
            val config = instance.appStack.getCurrent()
            return config.constants["website_url"] as String?
        }

}
