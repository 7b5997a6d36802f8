package com.lanmetra.util.glide

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * Hands out the Glide request manager that belongs to a view, fragment, activity or context, so
 * image loads are paused, resumed and cleared with that owner's lifecycle.
 */
object FragmentHelper {

    @JvmStatic
    fun with(view: View): RequestManager = Glide.with(view)

    @JvmStatic
    fun with(activity: Activity): RequestManager =
        if (activity is FragmentActivity) Glide.with(activity) else Glide.with(activity as Context)

    @JvmStatic
    fun with(fragment: Fragment): RequestManager = Glide.with(fragment)

    /** The request manager tied to the fragment's lifecycle. */
    @JvmStatic
    fun forFragment(fragment: Fragment): RequestManager = Glide.with(fragment)

    /** The request manager for a fragment's rows (the fragment hosts the loads). */
    @JvmStatic
    fun getHost(fragment: Fragment): RequestManager = Glide.with(fragment)

    /** The request manager of the activity behind the context, or the application's one. */
    @JvmStatic
    fun getFragmentManager(context: Context): RequestManager = Glide.with(context)

    /** The request manager for a context; off the main thread this is the application's one. */
    @JvmStatic
    fun getRequestManager(context: Context): RequestManager = Glide.with(context)

    @JvmStatic
    fun requestManagerFor(activity: Activity): RequestManager = with(activity)
}
