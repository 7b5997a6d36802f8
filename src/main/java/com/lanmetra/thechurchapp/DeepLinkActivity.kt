/*
 * Passes every incoming intent, whether from launch or from onNewIntent, on to SplashActivity by
 * retargeting that same intent, and then finishes.
 */
package com.lanmetra.thechurchapp

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class DeepLinkActivity : AppCompatActivity() {

    /**
     * When the intent is null, nothing is started and the activity stays open.
     */
    private fun routeIntent(intent: Intent?)= intent?.run {
        setClass(this@DeepLinkActivity, SplashActivity::class.java)
        startActivity(this)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        routeIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        routeIntent(intent)
    }

    companion object
}
