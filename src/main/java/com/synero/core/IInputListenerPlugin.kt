/*
 * Receives key-down events passed on with their key code and Android KeyEvent.
 */
package com.synero.core

import android.view.KeyEvent

interface IInputListenerPlugin {
    fun onKeyDown(keyCode: Int, event: KeyEvent)
}
