/*
 * Winner record where only status is a var, so it alone can change after construction.
 */
package com.soltador.taash.model

data class WinnersPojo(
    val name: String,
    val pic: String,
    val points: Number,
    val prize: Number,
    val uid: String,
    var status: Long,
    val rank: Number
)
