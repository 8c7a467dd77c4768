/*
 * The one holder of the plug-ins and of the message bridge they share. `addPlugin` creates the
 * plug-in class named by its full name through its (IMessageBridge, ILogger, Application, Activity,
 * Insets) constructor, calls its `onCreate` and keeps it under that name; `removePlugin` destroys
 * it. `activity` must be set before a plug-in is added.
 */
package com.synero.core.internal

import android.app.Activity
import android.app.Application
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.synero.core.ILogger
import com.synero.core.IMessageBridge
import com.synero.core.IPlugin
import com.synero.core.Logger

class PluginManager private constructor() {
    companion object {
        @JvmStatic
        val instance = PluginManager()
    }

    lateinit var activity: Activity

    val bridge: IMessageBridge = MessageBridge(Logger(MessageBridge::class.java.simpleName))

    private val _plugins = mutableMapOf<String, IPlugin>()

    fun addPlugin(name: String) {
        val insets = ViewCompat.getRootWindowInsets(activity.window.decorView)
            ?.getInsets(WindowInsetsCompat.Type.systemBars()) ?: Insets.NONE
        val plugin = Class.forName(name)
            .getConstructor(
                IMessageBridge::class.java,
                ILogger::class.java,
                Application::class.java,
                Activity::class.java,
                Insets::class.java,
            )
            .newInstance(bridge, Logger(name), activity.application, activity, insets) as IPlugin
        plugin.onCreate(activity)
        _plugins[name] = plugin
    }

    fun removePlugin(name: String) {
        _plugins.remove(name)?.destroy()
    }
}
