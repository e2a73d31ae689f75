/*
 * Plain data holder pairing a name with a locale string; data class equality compares both.
 */
package com.soltador.taash.model

data class LanguagePojo(
    val name: String,
    val locale: String
)
