/*
 * Callback interface with one no-argument completion method.
 */
package com.lanmetra.util

interface Callback2 {
    fun onComplete()
}
