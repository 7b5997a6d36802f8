package com.lanmetra.thechurchapp.handlers.groups

import android.view.Menu
import app.ActionMenuItem

class GroupsActivity : ActionMenuItem() {

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }
}
