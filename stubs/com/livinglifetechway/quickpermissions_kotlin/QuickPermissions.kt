// Stand-in for quickpermissions-kotlin, which no registry here serves: only what this app calls.
package com.livinglifetechway.quickpermissions_kotlin

import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.livinglifetechway.quickpermissions_kotlin.util.QuickPermissionsOptions

/**
 * Runs [callback] at once when every permission is granted; otherwise asks the system for them
 * and runs it once they are granted, or shows the rationale when they are refused.
 */
fun AppCompatActivity.runWithPermissions(
    vararg permissions: String,
    options: QuickPermissionsOptions = QuickPermissionsOptions(),
    callback: () -> Unit
) {
    if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
        callback()
        return
    }
    lateinit var launcher: ActivityResultLauncher<Array<String>>
    launcher = activityResultRegistry.register(
        "quickpermissions:" + permissions.joinToString(),
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        launcher.unregister()
        if (results.isNotEmpty() && results.values.all { it }) callback()
        else Toast.makeText(this, options.rationaleMessage, Toast.LENGTH_LONG).show()
    }
    launcher.launch(arrayOf(*permissions))
}
