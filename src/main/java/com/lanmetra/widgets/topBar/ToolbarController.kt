/*
 * Keeps the BaseActivity it was made for behind a weak reference, so holding the controller does
 * not stop the activity from being collected.
 */
package com.lanmetra.widgets.topBar

import com.lanmetra.thechurchapp.BaseActivity
import java.lang.ref.WeakReference

/**
 * Controls the Toolbar of one [BaseActivity]; BaseActivity creates it on first use and drops it
 * in clearManagers. It holds its activity weakly.
 */
class ToolbarController(activity: BaseActivity) {
    private val activityRef = WeakReference(activity)

    /** The controlled activity, or null once it is gone. */
    val activity: BaseActivity?
        get() = activityRef.get()
}
