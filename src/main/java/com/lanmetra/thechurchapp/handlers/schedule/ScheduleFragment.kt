/*
 * Fragment that shows the "Schedule" React component and suppresses the main toolbar.
 */
package com.lanmetra.thechurchapp.handlers.schedule

import android.annotation.SuppressLint
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment

class ScheduleFragment : ReactNativeHandlerFragment {

    /**
     * No-argument constructor so the system can re-create the fragment.
     */
    constructor()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler)

    override fun getReactMainComponentName(): String {
        return "Schedule"
    }

    override fun suppressMainToolbar(): Boolean {
        return true
    }
}
