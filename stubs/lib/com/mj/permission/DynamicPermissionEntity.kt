// Stand-in for the com.mj.permission library (not served by any registry): one permission's
// grant state as DynamicPermissionEmitter reports it.
package com.mj.permission

class DynamicPermissionEntity(val permissionName: String, val isGranted: Boolean)
