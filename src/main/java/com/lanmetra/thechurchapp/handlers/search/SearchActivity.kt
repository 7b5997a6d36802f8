package com.lanmetra.thechurchapp.handlers.search

import android.view.Menu
import base.ActionMenuItem

class SearchActivity : ActionMenuItem() {

    /**
     * Returning true keeps the options menu shown without changing its items.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }
}
