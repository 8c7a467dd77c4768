/*
 * Robolectric tests of the debug overlay. DebugController adds a DebugOverlayView to the
 * activity's decor view, stores its visibility under "visible" in the d_ctrl preferences, and
 * lists log rows that drop out after a time. BlankFragment shows timed rows the same way, and
 * SelfCmd maps command names to overlay actions and two callbacks. The tests call idle to run the
 * work queued on the main looper, and pass a duration to move the clock past each row's lifetime.
 */
package com.synero.debug

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.recyclerview.widget.RecyclerView
import com.synero.com.synero.command.SelfCmd
import com.synero.com.synero.debug.DebugController
import com.synero.command.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DebugViewsTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * idleFor runs every task due within the duration and advances the looper clock by it;
     * Duration.ZERO runs only the tasks already due.
     */
    private fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /**
     * Scans only the decor view's direct children, so an overlay nested deeper would not be
     * counted.
     */
    private fun overlays(on: Activity = activity): List<DebugOverlayView> {
        val decor = on.window.decorView as ViewGroup
        return (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<DebugOverlayView>()
    }

    /**
     * Assumes the overlay's first child is its RecyclerView and counts the rows its adapter
     * reports.
     */
    private fun rows(overlay: DebugOverlayView) = (overlay.getChildAt(0) as RecyclerView).adapter!!.itemCount

    private fun savedVisible() = activity.getSharedPreferences("d_ctrl", Context.MODE_PRIVATE).getBoolean("visible", false)

    @Test
    fun overlayShowsTimedRowsAndHides() {
        val controller = DebugController(activity, Insets.NONE)
        controller.showDebugView()
        // The second call must not add another overlay, which single() below checks.
        controller.showDebugView()
        idle()
        val overlay = overlays().single()
        assertTrue(savedVisible())

        // One call gives two rows, so the ";" separates entries; after ten simulated seconds none
        // are left.
        controller.addLog("a;b")
        idle()
        assertEquals(2, rows(overlay))
        idle(Duration.ofSeconds(10))
        assertEquals(0, rows(overlay))

        controller.hideDebugView()
        idle()
        assertEquals(emptyList<DebugOverlayView>(), overlays())
        assertFalse(savedVisible())
    }

    @Test
    fun overlayLeftVisibleIsShownByANewController() {
        DebugController(activity, Insets.NONE).showDebugView()
        idle()
        // The new activity shares the app's preferences, so the visible flag saved above makes its
        // controller report and attach an overlay on its own.
        val next = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(DebugController(next, Insets.NONE).isDebugViewVisible)
        idle()
        assertEquals(1, overlays(next).size)
    }

    @Test
    fun fragmentRowsLeaveAfterTheirDuration() {
        val fragment = BlankFragment.newInstance()
        activity.fragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.showDebug("hello", 1000)
        val list = fragment.view!!.findViewById<RecyclerView>(R.id.debugRecyclerView)
        assertEquals(1, list.adapter!!.itemCount)
        // The row was shown with 1000 ms, and advancing the clock by exactly that much already
        // removes it.
        idle(Duration.ofMillis(1000))
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun selfCommandsDriveTheOverlayAndCallbacks() {
        var shown = 0
        var hidden = 0
        val commands = SelfCmd(DebugController(activity, Insets.NONE), { hidden++ }, { shown++ })
        // Each command carries a sample argument; both start as "true" while the overlay is
        // hidden.
        assertEquals(listOf("toggle_debug_view_98" to "true", "toggle_hide_cheat_on_close_100" to "true"),
            commands.getCmd().map { it.cmd to it.sample })

        assertTrue(commands.checkSelfCmdTriggered("toggle_debug_view_98", "true"))
        idle()
        assertEquals(1, overlays().size)
        // Once the overlay is shown, the first sample turns to "false", and a SelfCmd built for
        // another activity reads the same, so the sample follows the stored state.
        assertEquals("false", commands.getCmd()[0].sample)
        val next = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals("false", SelfCmd(DebugController(next, Insets.NONE), {}, {}).getCmd()[0].sample)
        // With the overlay showing, the same name with an empty argument hides it again.
        assertTrue(commands.checkSelfCmdTriggered("toggle_debug_view_98", ""))
        idle()
        assertEquals(0, overlays().size)

        assertTrue(commands.checkSelfCmdTriggered("toggle_show_on_start_99", ""))
        assertTrue(commands.checkSelfCmdTriggered("toggle_hide_cheat_on_close_100", ""))
        // Only the full suffixed name matches, so the bare name is rejected.
        assertFalse(commands.checkSelfCmdTriggered("toggle_debug_view", "true"))
        // Between them the two toggles above fired each callback exactly once.
        assertEquals(1 to 1, shown to hidden)
    }
}
