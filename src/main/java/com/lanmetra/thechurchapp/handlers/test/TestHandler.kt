/*
 * Acts as a navigation handler that runs a test action picked by its name instead of opening a
 * screen. The name is parcelled after the superclass fields. Recognised names send a nested
 * "moduleCommand" Bundle to ReactPlatformBridge.registerCommonModule, and any other name does
 * nothing.
 */
package com.lanmetra.thechurchapp.handlers.test

import android.content.Context
import android.os.Bundle
import android.os.Parcel

import com.google.gson.annotations.Expose
import com.lanmetra.thechurchapp.ReactPlatformBridge
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.util.ApplicationInstance

class TestHandler : NavigationHandler() {

    /**
     * Marked for Gson serialization; null or an unrecognised value makes navigate a no-op.
     */
    @Expose
    var name: String? = null

    override fun readFromParcel(parcel: Parcel) {
        super.readFromParcel(parcel)
        // Must read in the same order writeToParcel writes: superclass fields first, then name.
        name = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(name)
    }

    /**
     * requestCode and animation are ignored; only the context is used.
     */
    override fun navigate(context: Context, requestCode: Int, animation: Int) {
        runTest(context)
    }

    private fun runTest(context: Context) {
        val name = this.name
        if (name == null) {
            return
        } else if (name == "sentry_crash") {
            // Both branches send module name "sentry"; this one sets crash to true, while the
            // error branch passes "test_error" plus the root instance's appKey.
            val params = Bundle()
            val moduleCommand = Bundle()
            moduleCommand.putString("name", "sentry")
            moduleCommand.putBoolean("crash", true)
            params.putBundle("moduleCommand", moduleCommand)
            ReactPlatformBridge.registerCommonModule(context, params)
        } else if (name == "sentry_error") {
            val params = Bundle()
            val moduleCommand = Bundle()
            moduleCommand.putString("name", "sentry")
            moduleCommand.putString("error", "test_error")
            moduleCommand.putString("appKey", ApplicationInstance.getRootInstance().appKey)
            params.putBundle("moduleCommand", moduleCommand)
            ReactPlatformBridge.registerCommonModule(context, params)
        }
    }
}
