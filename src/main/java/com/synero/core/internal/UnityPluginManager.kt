/*
 * Gives static Java-callable entry points that forward to `PluginManager.instance`: `activity`
 * reads its activity, and `addPlugin` and `removePlugin` pass the plugin name straight through.
 */
package com.synero.core.internal

import android.app.Activity
import java.lang.reflect.InvocationTargetException

object UnityPluginManager {
    @JvmStatic
    fun setActivity(activity: Activity) {
        PluginManager.instance.activity = activity
    }

    @JvmStatic
    val activity: Activity
        get() = PluginManager.instance.activity

    @JvmStatic
    fun initializePlugins(version: String) {
    }

    @JvmStatic
    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    fun addPlugin(name: String) {
        PluginManager.instance.addPlugin(name)
    }

    @JvmStatic
    fun removePlugin(name: String) {
        PluginManager.instance.removePlugin(name)
    }
}
