/*
 * Ties a WebView's pause and resume to its activity while it is attached to a window. It registers
 * itself as an observer of the activity lifecycle on attach and removes itself on detach, so a
 * detached view gets no events. Only a context that is itself an AppCompatActivity is observed;
 * any other context, such as a wrapper around one, gets no lifecycle tie.
 */
package com.lanmetra.widgets

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.appcompat.app.AppCompatActivity

/**
 * WebView that pauses and resumes with the lifecycle of an AppCompatActivity context while attached.
 */
class LifecycleWebView : WebView, DefaultLifecycleObserver {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val activity: Context = getContext()
        if (activity is AppCompatActivity) {
            // A newly added observer is brought up to the owner's current state, so attaching to
            // an already resumed activity calls onResume at once.
            activity.lifecycle.addObserver(this)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val activity: Context = getContext()
        if (activity is AppCompatActivity) {
            // Removing the observer on detach stops the activity lifecycle from holding this view
            // after it leaves the window.
            activity.lifecycle.removeObserver(this)
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        // Calls WebView's no-argument onPause, not this lifecycle callback again.
        onPause()
    }

    override fun onResume(owner: LifecycleOwner) {
        onResume()
    }
}
