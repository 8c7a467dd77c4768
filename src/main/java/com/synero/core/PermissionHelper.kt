/*
 * Drives runtime permission requests for one activity and keeps a per-permission denial count in
 * SharedPreferences. requestPermissions stores the result callback and pending list. It then
 * either reports at once, opens the app's settings page, or asks the system. The answer comes back
 * through handlePermissionResult (code 100) or handleActivityResult (code 101), which the host
 * activity must forward. Both invoke the stored callback, so requestPermissions must run first or
 * nothing is reported.
 */
package com.synero.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionHelper(
    private val activity: Activity,
    tag: String,
) {
    /**
     * A permission is treated as permanently denied once its stored denial count reaches this
     * value, i.e. after the second recorded refusal.
     */
    private val MAX_REQUEST_ATTEMPTS = 2
    private val PERMISSION_REQUEST_CODE = 100
    private val SETTINGS_REQUEST_CODE = 101

    /**
     * The preferences file name includes the tag, so helpers built with different tags keep
     * separate counts; it is opened lazily on first count access.
     */
    private val sharedPrefs by lazy {
        activity.getSharedPreferences("permission_prefs_$tag", Context.MODE_PRIVATE)
    }

    data class PermissionResult(
        val allGranted: Boolean,
        val deniedPermissions: List<String>,
        val permanentlyDeniedPermissions: List<String>,
    )

    private val permissionRationales = mutableMapOf<String, String>()

    /**
     * Each requestPermissions call replaces this callback, and it is never cleared, so later
     * results from either handler go to the most recent one.
     */
    private var onResultCallback: ((PermissionResult) -> Unit)? = null
    /**
     * Set on every request and cleared only once the settings-screen return has been handled.
     */
    private var pendingPermissions: List<PermissionRequired>? = null

    /**
     * Reads current grant state and stored counts only; it shows no UI and changes no counts.
     */
    fun checkPermissions(permissions: List<PermissionRequired>): PermissionResult {
        // Filter permissions based on the minimum API level
        val deniedPermissions =
            permissions.filter {
                // Permissions whose minApi is above the device SDK are dropped and therefore never
                // reported as denied; the default minApi of 0 always passes.
                Build.VERSION.SDK_INT >= it.minApi
            }.filter {
                ContextCompat.checkSelfPermission(
                    activity,
                    it.permission,
                ) != PackageManager.PERMISSION_GRANTED
            }

        // Permanent means count >= 2, or count > 0 and no rationale would be shown; e.g. count 1
        // with shouldShowRequestPermissionRationale false is permanent, count 1 with true is not.
        val permanentlyDeniedPermissions =
            deniedPermissions.filter { permission ->
                getDeniedCount(permission.permission) >= MAX_REQUEST_ATTEMPTS ||
                    (
                        !ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            permission.permission,
                        ) && getDeniedCount(permission.permission) > 0
                    )
            }

        // allGranted is true whenever nothing is denied, including for an empty input list.
        return PermissionResult(
            deniedPermissions.isEmpty(),
            deniedPermissions.map { it.permission },
            permanentlyDeniedPermissions.map { it.permission },
        )
    }

    // Request permissions
    fun requestPermissions(
        permissions: List<PermissionRequired>,
        onResult: (PermissionResult) -> Unit,
    ) {
        // Filter permissions based on the minimum API level
        val applicablePermissions =
            permissions.filter {
                Build.VERSION.SDK_INT >= it.minApi
            }

        // A later request for the same permission overwrites its earlier description.
        applicablePermissions.forEach {
            permissionRationales[it.permission] = it.desc
        }

        onResultCallback = onResult
        pendingPermissions = applicablePermissions

        val deniedPermissionsToRequest =
            applicablePermissions
                .filter {
                    ContextCompat.checkSelfPermission(
                        activity,
                        it.permission,
                    ) != PackageManager.PERMISSION_GRANTED
                }

        val permanentlyDeniedPermissions =
            deniedPermissionsToRequest.filter { permission ->
                getDeniedCount(permission.permission) >= MAX_REQUEST_ATTEMPTS ||
                    (
                        !ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            permission.permission,
                        ) && getDeniedCount(permission.permission) > 0
                    )
            }

        val actualToRequest =
            deniedPermissionsToRequest.filter {
                it !in permanentlyDeniedPermissions
            }

        // Branch order matters: if any single permission is permanently denied, the settings
        // screen opens and none of the others are requested, and the result arrives later via
        // handleActivityResult.
        if (deniedPermissionsToRequest.isEmpty()) {
            val result = checkPermissions(applicablePermissions)
            onResultCallback?.invoke(result)
        } else if (permanentlyDeniedPermissions.isNotEmpty()) {
            // If any permission is permanently denied, open the app settings
            showSettingsDialog()
        } else if (actualToRequest.isNotEmpty()) {
            // Request the remaining denied permissions
            showRationaleDialog(actualToRequest)
        } else {
            val result = checkPermissions(applicablePermissions)
            onResultCallback?.invoke(result)
        }
    }

    // Handle the result of the permission request
    fun handlePermissionResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        // Results with other request codes are ignored, so the host can forward all results here.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // toMap keeps the last grant code when a permission name appears twice in the
            // response.
            val deniedPermissions =
                permissions.zip(grantResults.toTypedArray())
                    .toMap()
                    .filter { it.value != PackageManager.PERMISSION_GRANTED }
                    .keys

            // Each refusal raises that permission's persistent count by one per system response.
            deniedPermissions.distinct().forEach {
                incrementDeniedCount(it)
            }

            // Evaluated after incrementing, so a second refusal is always permanent, and a first
            // one (count now 1) is permanent when the system no longer offers a rationale.
            val permanentlyDeniedPermissions =
                deniedPermissions.filter { permission ->
                    getDeniedCount(permission) >= MAX_REQUEST_ATTEMPTS ||
                        (
                            !ActivityCompat.shouldShowRequestPermissionRationale(
                                activity,
                                permission,
                            ) && getDeniedCount(permission) > 0
                        )
                }

            // Only permissions present in this response are reported; an empty response means the
            // request was interrupted, so it yields allGranted false.
            val result =
                PermissionResult(
                    permissions.isNotEmpty() && deniedPermissions.isEmpty(),
                    deniedPermissions.toList(),
                    permanentlyDeniedPermissions,
                )
            onResultCallback?.invoke(result)
        }
    }

    // Handle result from starting activity for result (like opening app settings)
    fun handleActivityResult(requestCode: Int) {
        // Re-checks every pending permission against current state after returning from settings,
        // without touching counts; clearing pendingPermissions makes a repeated return a no-op.
        if (requestCode == SETTINGS_REQUEST_CODE) {
            pendingPermissions?.let { permissions ->
                val result = checkPermissions(permissions)
                onResultCallback?.invoke(result)
                pendingPermissions = null
            }
        }
    }

    // Request the given permissions from the system
    private fun showRationaleDialog(permissions: List<PermissionRequired>) {
        val permissionsArray = permissions.map { it.permission }.toTypedArray()
        // Request code 100 routes the system's answer to handlePermissionResult.
        ActivityCompat.requestPermissions(
            activity,
            permissionsArray,
            PERMISSION_REQUEST_CODE,
        )
    }

    // Open the app settings screen for permanently denied permissions
    private fun showSettingsDialog() {
        // Targets this app's own details page in system settings; code 101 routes the return to
        // handleActivityResult.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", activity.packageName, null)
        intent.data = uri
        activity.startActivityForResult(intent, SETTINGS_REQUEST_CODE)
    }

    // Utility to get the number of denied requests
    private fun getDeniedCount(permission: String): Int {
        // A permission never refused has no key and reads as 0.
        return sharedPrefs.getInt(permission, 0)
    }

    // Utility to increment the denied count
    private fun incrementDeniedCount(permission: String) {
        val currentCount = getDeniedCount(permission)
        // apply persists asynchronously but updates the in-memory value at once, so the following
        // getDeniedCount calls see the new count.
        sharedPrefs.edit().putInt(permission, currentCount + 1).apply()
    }
}
