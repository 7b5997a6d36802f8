/*
 * Navigation handler for the schedule action. It names itself "schedule", opens ScheduleActivity
 * by default, and lazily creates one ScheduleFragment that it reuses until resetFragment clears
 * it.
 */
package com.lanmetra.thechurchapp.handlers.schedule

import com.lanmetra.thechurchapp.handlers.common.ActionType
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler

class ScheduleHandler : ReactNativeHandler() {

    private var fragment: HandlerFragment? = null

    init {
        type = ActionType.Schedule
        handlerName = JSON_VALUE
    }

    override fun getFragment(): HandlerFragment {
        if (fragment == null) {
            fragment = ScheduleFragment(this)
        }

        // Non-null here because the branch above assigns it when it is missing.
        return fragment!!
    }

    override fun resetFragment() {
        fragment = null
    }

    override fun getDefaultActivityClass(): Class<*> {
        return ScheduleActivity::class.java
    }

    override fun isContentDomainAuthorized(): Boolean {
        return true
    }

    /**
     * Deep links open without first returning to the main tabs.
     */
    override fun shouldPopToMainTabsBeforeDeepLink(): Boolean {
        return false
    }

    companion object {
        const val JSON_VALUE = "schedule"
    }

}
