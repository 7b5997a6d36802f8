package com.lanmetra.thechurchapp

/**
 * The main screen of a sub app. [MainActivity.launch] opens it for a sub app's key, so the sub
 * app's tabs run in their own activity above the root app's [MainActivity].
 */
class SubAppMainActivity : MainActivity()
