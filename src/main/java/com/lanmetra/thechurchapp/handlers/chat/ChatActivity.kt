package com.lanmetra.thechurchapp.handlers.chat

import android.view.Menu
import react.ActionMenuItem

/**
 * Host activity for chat; when navigation targets an instance of it, the handler sends a module
 * command instead of launching again.
 */
class ChatActivity : ActionMenuItem() {
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }
}
