/*
 * Hosts fragments through FragmentHostActivity and lets the options menu show by returning true
 * without changing it.
 */
package com.lanmetra.thechurchapp.handlers.continuePlaying

import android.view.Menu
import com.lanmetra.thechurchapp.FragmentHostActivity

class ContinuePlayingActivity : FragmentHostActivity() {

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }

}
