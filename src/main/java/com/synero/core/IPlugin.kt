/*
 * Lifecycle callbacks an activity forwards to a plugin, plus explicit destroy.
 */
package com.synero.core

import android.app.Activity

interface IPlugin {
    fun onStop()

    fun onPause()

    fun onResume()

    fun onStart()

    fun onCreate(activity: Activity)

    fun onDestroy()

    fun destroy()
}
