/*
 * Fills two text views with the app name, and with the "version" label followed by the installed
 * versionName.
 */
package com.soltador.taash.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.widget.TextView

import com.soltador.taash.R

object VersionInfo {
    @SuppressLint("SetTextI18n")
    fun showAppInfo(context: Context, tvAppName: TextView, tvVersionNumber: TextView){
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            tvAppName.text = context.getString(R.string.app_name)
            tvVersionNumber.text = context.getString(R.string.version)+" "+ packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

}
