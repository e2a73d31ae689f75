/*
 * Looks up the resource id the current theme gives for selectableItemBackground, returning 0 if
 * the theme sets none.
 */
package com.soltador.taash.util

import android.annotation.SuppressLint
import android.content.Context

import com.soltador.taash.R

object ThemeAttrs {
    @SuppressLint("Recycle")
    fun getSelectableBackgroundRes(context: Context): Int {
        val attrs = intArrayOf(R.attr.selectableItemBackground)
        val typedArray = context.obtainStyledAttributes(attrs)
        return typedArray.getResourceId(0, 0)
    }

}
