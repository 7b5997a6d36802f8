/*
 * Shows reader posts in a fullscreen activity whose fragment container is pinned to the top of the
 * parent after every top bar change.
 */
package com.lanmetra.thechurchapp.handlers.reader

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanmetra.thechurchapp.FullscreenFragmentActivity
import com.lanmetra.thechurchapp.s_BCR84X.R

class ReaderPostActivity : FullscreenFragmentActivity() {

    override fun onTopBarChanged() {
        // Runs first so that the constraints below override whatever the superclass set for the
        // container.
        super.onTopBarChanged()

        // Anchor the fragment container's top to the parent and clear its other top constraint.
        val fragmentContainer = findViewById<View>(R.id.fragment_container)!!
        val lp = fragmentContainer.layoutParams as? ConstraintLayout.LayoutParams
        lp?.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        lp?.topToBottom = ConstraintLayout.LayoutParams.UNSET
        if (lp != null) {
            fragmentContainer.layoutParams = lp
        }
    }
}
