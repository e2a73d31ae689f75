/*
 * Reads this app's own version code from the package manager and returns it as a Long on every API
 * level.
 */
package com.soltador.taash.util

import android.content.Context
import android.os.Build

object AppVersion {
    fun getVersionCode(context: Context): Long {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // From API 28 the 64-bit longVersionCode is read; older levels only offer the Int
        // versionCode, which is widened.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode.toLong()
        }
    }
}
