/*
 * Maintains a stack of ApplicationInstance objects, with the base at index 0 and a cursor marking
 * the current one. getCurrent repairs the cursor and creates an instance when the stack is empty,
 * and most properties read through it or through fixed positions. getOrCreateInstance appends,
 * while setCurrentInstance, removeCurrentInstance and popToInstance drop entries from the top.
 * saveStack takes a snapshot of the list, and restoreSavedStack replays it above the base.
 */
package com.lanmetra.util

import android.util.Log
import com.lanmetra.thechurchapp.MainActivity
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.FeedApi
import java.lang.reflect.Type

open class AppStackManager {
    private val instances = ArrayList<ApplicationInstance>()
    /**
     * -1 means unset; getCurrent moves any out-of-range value to the top, so 5 on a stack of 3
     * becomes 2.
     */
    private var currentInstanceIndex = -1
    private var savedStack: ArrayList<ApplicationInstance>? = null

    companion object

    /**
     * The current instance when StringUtils.isNotEmpty accepts its auth manager's providers,
     * otherwise the base instance.
     */
    val authenticatedInstance: ApplicationInstance
        get() {
            val currentInstance = getCurrent()
            return if (StringUtils.isNotEmpty(currentInstance.getAuthManager()?.getProviders())) {
                currentInstance
            } else {
                baseInstance
            }
        }

    val activeAppInstance: ApplicationInstance
        get() {
            val isAppUtility = FeedApi.isAppUtility()
            // In app-utility mode with two or more instances the second entry is picked, so [R, U,
            // X] gives U.
            return if (isAppUtility && instances.size > 1) {
                instances[1]
            } else {
                ApplicationInstance.getCurrentInstance()
            }
        }

    fun getCurrent(): ApplicationInstance {
        if (instances.size == 0) {
            instances.add(GuestTokenManager.createApplicationInstance("YOUR_APP_KEY"))
        }
        if (currentInstanceIndex < 0 || currentInstanceIndex > instances.size - 1) {
            currentInstanceIndex = instances.size - 1
        }
        return instances[currentInstanceIndex]
    }

    open val defaultInstance: ApplicationInstance
        get() {
            val isAppUtility = FeedApi.isAppUtility()
            // Unlike homeInstance, a container-app base also selects the second entry.
            return if ((isAppUtility || baseInstance.isContainerApp) && instances.size > 1) {
                instances[1]
            } else {
                ApplicationInstance.getRootInstance()
            }
        }

    /**
     * The search runs top-down with case-insensitive keys; on a miss the new instance is appended
     * without moving a valid cursor.
     */
    fun getOrCreateInstance(appKey: String): ApplicationInstance {
        for (i in instances.lastIndex downTo 0) {
            val appInstance = instances[i]
            if (appInstance.appKey.equals(appKey, ignoreCase = true)) {
                return appInstance
            }
        }

        val newInstance = GuestTokenManager.createApplicationInstance(appKey)
        instances.add(newInstance)
        return newInstance
    }

    val instanceCount: Int
        get() = instances.size

    val previousInstance: ApplicationInstance?
        get() {
            // Second from the top by position, whatever the cursor points at.
            return if (instances.size > 1) instances[instances.size - 2] else null
        }

    val baseInstance: ApplicationInstance
        get() {
            return if (instances.size > 1) {
                instances[0]
            } else {
                getCurrent()
            }
        }

    val homeInstance: ApplicationInstance
        get() {
            val isAppUtility = FeedApi.isAppUtility()
            return if (isAppUtility && instances.size > 1) {
                instances[1]
            } else {
                ApplicationInstance.getRootInstance()
            }
        }

    fun containsAppKey(appKey: String?): Boolean {
        if (appKey == null) return false
        for (appInstance in instances) {
            if (appInstance.appKey.equals(appKey, ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    /**
     * Null auth managers, provider lists and providers are skipped.
     */
    fun clearSapTokens() {
        for (appInstance in instances) {
            appInstance.appUser.setSapToken(null)
            val authManager = appInstance.getAuthManager()
            if (authManager != null) {
                val providers = authManager.getProviders()
                if (providers != null) {
                    for (authProvider in providers) {
                        authProvider?.logout()
                    }
                }
            }
        }
    }

    /**
     * Removes the entry at the cursor, which is not always the top; removing index 0 leaves -1,
     * and getCurrent then moves it to the new top.
     */
    fun removeCurrentInstance(): ApplicationInstance? {
        var removedInstance: ApplicationInstance? = null
        if (currentInstanceIndex >= 0 && currentInstanceIndex < instances.size) {
            removedInstance = instances[currentInstanceIndex]
            Log.d("AppStackManager", "Removing instance ${removedInstance.appKey}")
            instances.removeAt(currentInstanceIndex)
            currentInstanceIndex--
        }
        return removedInstance
    }

    open val instanceType: Type get() = ApplicationInstance::class.java

    fun popToInstance(instance: ApplicationInstance) {
        if (getCurrent() === instance) return
        // If the instance is not in the stack, nothing is removed.
        if (instances.none { it === instance }) return
        // The loop ends because each pass removes one entry that is not the target and the target
        // is known to be present, so [R, A, B] with target A removes only B.
        while (true) {
            if (getCurrent() === instance) return
            removeCurrentInstance()
        }
    }

    fun clearSavedStack() {
        savedStack?.clear()
    }

    fun restoreSavedStack() {
        // The first saved entry is taken as the base, so live [R, C] with saved [R, A, B] becomes
        // [R, A, B] with the cursor on B.
        if (savedStack != null && savedStack!!.size > 0) {
            popToInstance(baseInstance)
            if (savedStack!!.size > 1) {
                var i = 1
                while (i < savedStack!!.size) {
                    instances.add(savedStack!![i])
                    i++
                }
            }
            currentInstanceIndex = instances.size - 1
            // This empties the snapshot, so a repeat call does nothing until saveStack runs again.
            clearSavedStack()

            // Handle special cases after restoring the saved stack
            val isAppUtility = FeedApi.isAppUtility()
            // Landing on the root instance in app-utility mode finishes the activity instead of
            // applying the instance to it.
            if (isAppUtility && getCurrent() === ApplicationInstance.getRootInstance()) {
                TheChurchApp.getCurrentActivity().finish()
            } else if (TheChurchApp.getCurrentActivity() is MainActivity) {
                (TheChurchApp.getCurrentActivity() as MainActivity).applyAppInstance(getCurrent())
            }
        }
    }

    fun saveStack() {
        if (instances.size <= 0) return
        if (savedStack == null) {
            savedStack = ArrayList()
        }
        savedStack?.clear()
        for (instance in instances) {
            savedStack?.add(instance)
        }
    }

    /**
     * Removes every entry above the target and points the cursor at it, so [R, A, B, C] with
     * target A leaves [R, A] and cursor 1; an absent target empties the stack.
     */
    fun setCurrentInstance(value: ApplicationInstance) {
        var targetInstance: ApplicationInstance? = null
        for (i in instances.lastIndex downTo 0) {
            val inst = instances[i]
            if (inst === value) {
                currentInstanceIndex = i
                targetInstance = inst
                break
            }
            instances.removeAt(i)
        }

        targetInstance?.let {
            val message = String.format(
                "setCurrentInstance:: App Key: %s Is Sub App: %b",
                it.appKey,
                it.isSubApp
            )
            Log.d("AppStackManager", message)
        }
    }
}
