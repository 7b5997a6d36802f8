/*
 * Shows the React Native component registered as "Groups" with the main toolbar hidden, and styles
 * the top bar white with black accents and no palette key. GroupsHandler creates it through the
 * handler constructor. The no-argument constructor lets the system recreate the fragment, and in
 * that case groupsHandler stays null.
 */
package com.lanmetra.thechurchapp.handlers.groups

import android.annotation.SuppressLint
import android.graphics.Color
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.TopBarStyler

class GroupsFragment : ReactNativeHandlerFragment {

    private var groupsHandler: GroupsHandler? = null

    override fun suppressMainToolbar(): Boolean {
        return true
    }

    override fun getReactMainComponentName(): String {
        return "Groups"
    }

    override fun getThemeBuilderForTopBar(): TopBarStyler.Builder {
        return super.getThemeBuilderForTopBar()
                .setPaletteKey(null)
                .setPrimaryColor(Color.WHITE)
                .setPrimaryAccentColor(Color.BLACK)
    }

    constructor() {
        //Required for re-instantiation
    }

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        // The cast throws ClassCastException if the handler held by the base class is not a
        // GroupsHandler.
        groupsHandler = this.handler as GroupsHandler
    }
}
