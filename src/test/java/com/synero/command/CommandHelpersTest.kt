/*
 * Robolectric tests for three parts of the command package: the volume-button detector's press
 * counting, ListExpandableAdapter's groups and saved header state, and the generated view
 * bindings. A fresh activity is built before each test to serve as context and layout inflater.
 */
package com.synero.command

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.synero.com.synero.command.VolumeButtonDetector
import com.synero.command.databinding.FrgViewBinding
import com.synero.command.databinding.FrgViewItemBinding
import com.synero.command.databinding.ListBoxBinding
import com.synero.core.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommandHelpersTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @Test
    fun fourVolumeDownPressesWithoutALongGapCallTheListener() {
        val detector = VolumeButtonDetector(Logger("volume"))
        var detected = 0
        detector.setListener { detected++ }
        fun press(keyCode: Int = KeyEvent.KEYCODE_VOLUME_DOWN, action: Int = KeyEvent.ACTION_DOWN) =
            detector.onKeyDown(keyCode, KeyEvent(action, keyCode))

        // Three volume-down presses, then a volume-up press and a key-up event, then one more down
        // press. The test expects the two other events neither to count nor to reset the run, so
        // the fourth down press fires the listener.
        repeat(3) { press() }
        press(KeyEvent.KEYCODE_VOLUME_UP)
        press(action = KeyEvent.ACTION_UP)
        press()
        assertEquals(1, detected)

        repeat(3) { press() }
        // A 2.1 s pause before the next press is expected to restart the count. That press becomes
        // the first of a new run, and three more presses complete it.
        Thread.sleep(2100)
        press()
        assertEquals(1, detected)
        repeat(3) { press() }
        assertEquals(2, detected)
    }

    @Test
    fun groupsComeFromTheMapsAndHeadersSaveTheirState() {
        val prefs = activity.getSharedPreferences("groups", Context.MODE_PRIVATE)
        val rows = List(3) { LinearLayout(activity) }
        // The first map gives each group name its rows; the second gives each group position its
        // name.
        val adapter = ListExpandableAdapter(Logger("list"), prefs, activity,
            mapOf("Misc" to rows.take(2), "Debug" to rows.drop(2)), mapOf(0 to "Misc", 1 to "Debug"))

        assertEquals(2, adapter.groupCount)
        assertEquals(2, adapter.getChildrenCount(0))
        // A group position that is absent from the map is expected to have no children rather than
        // throw.
        assertEquals(0, adapter.getChildrenCount(5))
        // The child view is expected to be the row passed in, not a new view.
        assertSame(rows[1], adapter.getChildView(0, 1, true, null, null))

        val header = adapter.getGroupView(1, true, null, null) as TextView
        // Expanding a group is expected to prefix its name with "» " and to save true under that
        // name in the preferences.
        assertEquals("» Debug", header.text.toString())
        assertTrue(prefs.getBoolean("Debug", false))
        // When the header is passed back in, it is expected to be reused, and collapsing saves
        // false.
        assertSame(header, adapter.getGroupView(1, false, header, null))
        assertFalse(prefs.getBoolean("Debug", true))
    }

    @Test
    fun bindingsInflateTheirLayoutsAndNameAMissingView() {
        val inflater = LayoutInflater.from(activity)
        val frame = FrgViewBinding.inflate(inflater)
        // The list is expected to be the frame's first child.
        assertSame(frame.root.getChildAt(0), frame.debugRecyclerView)
        val item = FrgViewItemBinding.inflate(inflater)
        assertSame(item.root, item.textItem)
        val parent = FrameLayout(activity)
        val box = ListBoxBinding.inflate(inflater, parent, true)
        assertSame(parent.getChildAt(0), box.root)
        assertEquals("Close", box.btnClose.contentDescription)

        // bind on a layout that lacks a required view is expected to throw a NullPointerException
        // naming the missing id.
        val noList = assertThrows(NullPointerException::class.java) { FrgViewBinding.bind(FrameLayout(activity)) }
        assertEquals("Missing required view with ID: com.synero.command:id/debugRecyclerView", noList.message)
        val noButton = assertThrows(NullPointerException::class.java) { ListBoxBinding.bind(RelativeLayout(activity)) }
        assertEquals("Missing required view with ID: com.synero.command:id/btnClose", noButton.message)
    }
}
