/*
 * Plain data holder pairing a card name with an Int id; data class equality compares both.
 */
package com.soltador.taash.model

data class DeckCardPojo(
    val name: String,
    val id: Int
)
