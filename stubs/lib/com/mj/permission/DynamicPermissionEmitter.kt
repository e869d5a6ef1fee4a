// Stand-in for the com.mj.permission library (not served by any registry): asks for the
// permissions not yet granted and calls back with each permission's grant state.
package com.mj.permission

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class DynamicPermissionEmitter(private val activity: Activity) {

    interface ApplyPermissionsCallback {
        fun applyPermissionResult(map: MutableMap<String, DynamicPermissionEntity>)
    }

    /**
     * Requests the missing permissions from the system, then calls back at once with one entry per
     * permission as it stands now (a missing one reads not granted until the user answers).
     */
    fun emitterPermission(callback: ApplyPermissionsCallback, vararg permissions: String) {
        val missing = permissions.filter { !isGranted(it) }
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
        }
        val map = LinkedHashMap<String, DynamicPermissionEntity>()
        for (permission in permissions) {
            map[permission] = DynamicPermissionEntity(permission, isGranted(permission))
        }
        callback.applyPermissionResult(map)
    }

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    private companion object {
        const val REQUEST_CODE = 0x4d4a
    }
}
