/*
 * Ties the dynamicMedia action to DynamicMediaFragment, opened in ReactFullscreenFragmentActivity.
 * It supplies the top bar defaults: TRANSPARENT normally and DARK as the on-scroll default. The
 * fragment is created lazily on the first getFragment call and reused until resetFragment clears
 * it.
 */
package com.lanmetra.thechurchapp.handlers.dynamicMedia

import com.lanmetra.thechurchapp.ReactFullscreenFragmentActivity
import com.lanmetra.thechurchapp.handlers.common.ActionType
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle

class DynamicMediaHandler : ReactNativeHandler() {
    companion object {
        const val JSON_VALUE = "dynamicMedia"
    }

    private var fragment: HandlerFragment? = null

    init {
        type = ActionType.DynamicMedia
        handlerName = "dynamicMedia"
    }

    override val defaultOnScrollTopBarStyle get() = TopBarStyle.DARK

    override fun getDefaultTopBarStyle() = TopBarStyle.TRANSPARENT

    override fun getFragment(): HandlerFragment {
        if (fragment == null) {
            fragment = DynamicMediaFragment(this)
        }
        return fragment!!
    }

    override fun resetFragment() {
        fragment = null
    }

    override fun getDefaultActivityClass(): Class<*> {
        return ReactFullscreenFragmentActivity::class.java
    }

    /**
     * Reports "dynamicMedia" as the default native event key, the same string as handlerName and
     * JSON_VALUE.
     */
    override val defaultNativeEventKey: String? get() = "dynamicMedia"

}
