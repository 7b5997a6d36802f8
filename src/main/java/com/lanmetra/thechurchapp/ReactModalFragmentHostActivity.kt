package com.lanmetra.thechurchapp

import android.os.Bundle
import com.lanmetra.thechurchapp.s_BCR84X.R

class ReactModalFragmentHostActivity : FullscreenFragmentActivity() {

    /**
     * Passing null to the superclass discards any saved fragment state, so after process death the
     * hosted fragment is built fresh rather than restored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // We do not want to restore the state here.
        super.onCreate(null)
    }

    override fun getLayoutId() = R.layout.modal_fragment_host_activity

}
