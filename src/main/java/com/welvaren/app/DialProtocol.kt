package com.welvaren.app

import java.util.UUID

/**
 * BLE contract between the Dial and this app.
 *
 * One GATT service with an event and an info characteristic.
 */
object DialProtocol {
    /** Welvaren Dial service (128-bit). */
    val SERVICE: UUID = UUID.fromString("7d2a0001-6b1e-4c4a-9f3b-0b5e2a7c1d01")

    /** Dial event characteristic. */
    val EVENT: UUID = UUID.fromString("7d2a0002-6b1e-4c4a-9f3b-0b5e2a7c1d01")

    /** Device info characteristic. */
    val INFO: UUID = UUID.fromString("7d2a0003-6b1e-4c4a-9f3b-0b5e2a7c1d01")

    /** Client Characteristic Configuration descriptor (standard). */
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /** ATT_MTU used with the Dial. */
    const val MTU = 247
}
