package com.lanmetra.thechurchapp

/**
 * Full-screen host of a React Native handler's screen (the default host of
 * [com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler]). The handler comes from the
 * intent and its [com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment] fills
 * the screen behind the system bars.
 */
open class ReactFullscreenFragmentActivity : FullscreenFragmentActivity()
