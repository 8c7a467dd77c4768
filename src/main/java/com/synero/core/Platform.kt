/*
 * Device facts the plug-ins need. getAdId gives the id that purchases carry as their obfuscated
 * account id: the device's Settings.Secure.ANDROID_ID, or "" where there is none.
 */
package com.synero.core

import android.content.Context
import android.provider.Settings

object Platform {
    @JvmStatic
    fun getAdId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
