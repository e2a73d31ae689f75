/*
 * Parses an HTML string into styled Spanned text on any API level.
 */
package com.soltador.taash.util

import android.os.Build
import android.text.Html
import android.text.Spanned

object HtmlUtils {
    fun fromHtml(source: String): Spanned {
        // API 24 and up need an explicit mode, and legacy mode matches the older single-argument
        // parse.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(source)
        }
    }
}
