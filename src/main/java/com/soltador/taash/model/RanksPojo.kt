/*
 * Immutable record of a name, a string pic and points typed as Number, so any numeric kind fits.
 */
package com.soltador.taash.model

data class RanksPojo(
    val name: String,
    val pic: String,
    val points: Number
)
