/*
 * Robolectric tests for PermissionHelper, plus one test of Logger's level filter. The tests cover
 * reporting granted permissions at once, requesting denied ones under request code 100, treating a
 * repeated refusal as permanent, and sending a permanently denied permission to the app's settings
 * screen under code 101. Each test uses a fresh activity and a helper built with the name "test",
 * whose counts live in the preferences file "permission_prefs_test".
 */
package com.synero.core

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log
import com.synero.core.PermissionHelper.PermissionResult
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PermissionHelperTest {
    private val camera = PermissionRequired(Manifest.permission.CAMERA, "Scan codes")
    private val results = mutableListOf<PermissionResult>()
    private lateinit var activity: Activity
    private lateinit var helper: PermissionHelper

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        helper = PermissionHelper(activity, "test")
    }

    @Test
    fun loggerDropsMessagesBelowItsLevel() {
        // A logger at WARN is expected to drop the debug and info messages and keep the warning
        // and both errors.
        val logger = Logger("level", Log.WARN)
        logger.debug("d")
        logger.info("i")
        logger.warn("w")
        logger.error("e")
        logger.error("t", RuntimeException())
        assertEquals(listOf("w", "e", "t"), ShadowLog.getLogsForTag("level").map { it.msg })
    }

    @Test
    fun grantedPermissionsAreReportedAtOnce() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // A permission with minApi 99 is expected to be left out on this SDK, so the camera grant
        // alone completes the request.
        val later = PermissionRequired("com.example.FUTURE", "Not on this SDK", minApi = 99)
        helper.requestPermissions(listOf(camera, later)) { results.add(it) }
        assertEquals(listOf(PermissionResult(true, emptyList(), emptyList())), results)
        // No permission request is expected when everything needed is already granted.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun deniedPermissionIsRequestedAndASecondRefusalIsPermanent() {
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val denied = PermissionResult(false, listOf(Manifest.permission.CAMERA), emptyList())
        // checkPermissions reports CAMERA as denied but not yet permanently denied.
        assertEquals(denied, helper.checkPermissions(listOf(camera)))

        helper.requestPermissions(listOf(camera)) { results.add(it) }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(100, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)

        val refused = intArrayOf(PackageManager.PERMISSION_DENIED)
        helper.handlePermissionResult(100, arrayOf(Manifest.permission.CAMERA), refused)
        // A result under a request code other than 100 is expected to be ignored and add nothing
        // to results.
        helper.handlePermissionResult(7, arrayOf(Manifest.permission.CAMERA), refused)
        // An empty result under code 100 is expected to report not granted, with both lists empty.
        helper.handlePermissionResult(100, emptyArray(), IntArray(0))
        // The second refusal is expected to mark CAMERA as permanently denied.
        helper.handlePermissionResult(100, arrayOf(Manifest.permission.CAMERA), refused)
        val permanent = PermissionResult(false, listOf(Manifest.permission.CAMERA), listOf(Manifest.permission.CAMERA))
        assertEquals(listOf(denied, PermissionResult(false, emptyList(), emptyList()), permanent), results)
    }

    @Test
    fun permanentlyDeniedPermissionOpensSettingsAndIsRecheckedOnce() {
        // Stores a count of 2 for CAMERA, which the helper is expected to treat as permanently
        // denied.
        activity.getSharedPreferences("permission_prefs_test", Context.MODE_PRIVATE).edit()
            .putInt(Manifest.permission.CAMERA, 2).commit()
        helper.requestPermissions(listOf(camera)) { results.add(it) }

        // Instead of asking again, the helper is expected to open this app's details settings
        // screen under code 101 and report nothing yet.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(101, started.requestCode)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.action)
        assertEquals("package:${activity.packageName}", started.intent.dataString)
        assertEquals(emptyList<PermissionResult>(), results)

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        helper.handleActivityResult(101)
        // The second settings result is expected to add nothing, so the permission is rechecked
        // only once.
        helper.handleActivityResult(101)
        assertEquals(listOf(PermissionResult(true, emptyList(), emptyList())), results)
    }
}
