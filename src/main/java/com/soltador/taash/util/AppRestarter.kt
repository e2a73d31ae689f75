/*
 * Restarts the app: finishes the activities sharing the caller's affinity, then starts the
 * package's launch intent in a new task with the top cleared.
 */
package com.soltador.taash.util

import android.app.Activity
import android.content.Intent

object AppRestarter {
    fun restartApp(act: Activity) {
        androidx.core.app.ActivityCompat.finishAffinity(act)
        val intent = act.packageManager.getLaunchIntentForPackage(act.packageName)
        intent!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        act.startActivity(intent)
    }
}
