package com.welvaren.app

/** State read from / broadcast by the Dial. */
data class DialInfo(
    val hardwareId: String,
    val firmware: String,
    val paired: Boolean,
)
