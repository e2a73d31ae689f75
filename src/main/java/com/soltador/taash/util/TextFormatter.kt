/*
 * Lowercases a name and capitalises the first letter of each space-separated word.
 */
package com.soltador.taash.util

import java.util.Locale

object TextFormatter {
    fun toTitleCase(name: String): String {
        // Splitting on single spaces keeps runs of spaces as empty words, so "aNNA  lee" becomes
        // "Anna  Lee".
        return name.lowercase(Locale.getDefault()).split(' ').joinToString(" ") {
            it.replaceFirstChar { char ->
                if (char.isLowerCase()) char.titlecase(Locale.getDefault()) else char.toString()
            }
        }
    }
}
