/*
 * Lists the wrapper's own command entries and handles them before other commands.
 * checkSelfCmdTriggered matches an incoming name against the fixed names in the companion. It then
 * switches the debug overlay through the DebugController, or runs the show or hide callback passed
 * to the constructor.
 */
package com.synero.com.synero.command

import com.synero.com.synero.debug.DebugController
import com.synero.command.CmdData

/**
 * Quản lý các command đặc biệt của wrapper (self-commands).
 * Gồm: toggle_debug_view, toggle_show_on_start, toggle_hide_cheat_on_close.
 */
class SelfCmd(
    private val _debugCtrl: DebugController,
    private val _onHideFab: () -> Unit,
    private val _onShowFab: () -> Unit,
) {
    /**
     * The debug entry's sample is the opposite of the current visibility, so sending it back flips
     * the overlay: when visible, the sample is "false", which hides it.
     */
    fun getCmd(): List<CmdData> {
        return listOf(
            CmdData("Bật tắt nút Debug Analytics", kToggleDebugView,
                if (_debugCtrl.isDebugViewVisible) kFalse else kTrue, "Misc", 98),
            CmdData("Ẩn Cheat - Bấm Volume 4 lần để mở lên", kToggleHideCheatOnClose,
                kTrue, "Misc", 100),
        )
    }

    fun checkSelfCmdTriggered(cmd: String, data: String): Boolean {
        if (cmd == kToggleDebugView) {
            // Any other data, even an empty string, hides the view.
            if (data == kTrue) {
                _debugCtrl.showDebugView()
            } else {
                _debugCtrl.hideDebugView()
            }
            return true
        }
        if (cmd == kToggleShowOnStart) {
            _onShowFab()
            return true
        }
        if (cmd == kToggleHideCheatOnClose) {
            _onHideFab()
            return true
        }
        // False tells the caller the command is not one of these.
        return false
    }

    companion object {
        private const val kTrue = "true"
        private const val kFalse = "false"

        private const val kToggleDebugView = "toggle_debug_view_98"
        private const val kToggleShowOnStart = "toggle_show_on_start_99"
        private const val kToggleHideCheatOnClose = "toggle_hide_cheat_on_close_100"
    }
}
