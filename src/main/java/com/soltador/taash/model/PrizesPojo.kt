/*
 * Immutable record of four strings (title, color, prize and rank) and a Long number.
 */
package com.soltador.taash.model

data class PrizesPojo(
    val title: String,
    val color: String,
    val prize: String,
    val number: Long,
    val rank: String
)
