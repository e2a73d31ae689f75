/*
 * Plain data holder for a suit: a name, an Int pic and a string id.
 */
package com.soltador.taash.model

data class CardSuitsPojo(
    val name: String,
    val pic: Int,
    val id: String
)
