/*
 * Robolectric tests of how UnityMessageBridge dispatches calls, with three cases. A plugin added
 * through UnityPluginManager answers through the callback, handlers registered on PluginManager's
 * bridge answer either on return or later, and callCpp fails before a callback is set. Each test
 * installs a callback that queues every (tag, message) reply in replies. Later answers are
 * therefore read with a timed poll, and an answer that never comes reads as null once the wait
 * runs out.
 */
package com.synero.core.internal

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MessageRoutingTest {
    /**
     * JUnit builds a new test instance for each test method, so this queue starts empty in every
     * test and holds only that test's replies.
     */
    private val replies = LinkedBlockingQueue<Pair<String, String>>()

    private fun initializeBridge() = UnityMessageBridge.initialize(object : UnityMessageBridge.Callback {
        override fun callCpp(tag: String, message: String) {
            replies.add(tag to message)
        }
    })

    @Test
    fun pluginIsCreatedWithTheActivityAndRemoved() {
        initializeBridge()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPluginManager.setActivity(activity)
        assertSame(activity, UnityPluginManager.activity)

        UnityPluginManager.addPlugin("com.synero.BillingBridge")
        assertEquals("", UnityMessageBridge.call("BillingBridgeGetProducts", ""))
        assertEquals("BillingBridgeGetProducts" to "[]", replies.poll(5, TimeUnit.SECONDS))

        // After removal the same call must produce no reply at all, so the check below waits its
        // full 300 ms and expects null rather than an empty list.
        UnityPluginManager.removePlugin("com.synero.BillingBridge")
        UnityMessageBridge.call("BillingBridgeGetProducts", "")
        assertEquals(null, replies.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun messagesAreRoutedToTheirHandlers() {
        initializeBridge()
        val bridge = PluginManager.instance.bridge
        bridge.registerHandler("echo") { "plain:$it" }
        bridge.registerAsyncHandler("later") { "async:$it" }

        assertEquals("plain:a", UnityMessageBridge.call("echo", "a"))
        assertEquals("", UnityMessageBridge.call("later", "b"))
        assertEquals("later" to "async:b", replies.poll(5, TimeUnit.SECONDS))
        // A tag that no handler claims still returns an empty string instead of throwing.
        assertEquals("", UnityMessageBridge.call("nobody", "c"))

        bridge.deregisterHandler("echo")
        bridge.deregisterHandler("later")
        assertEquals("", UnityMessageBridge.call("echo", "a"))
        UnityMessageBridge.call("later", "b")
        assertEquals(null, replies.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun callCppBeforeInitializeThrows() {
        // Clears the static _callback by reflection, so the bridge counts as uninitialized even
        // when an earlier test in the same JVM called initialize.
        UnityMessageBridge::class.java.getDeclaredField("_callback").apply { isAccessible = true }.set(null, null)
        assertThrows(IllegalStateException::class.java) { UnityMessageBridge.callCpp("tag", "message") }
    }
}
