/*
 * Stand-in for the Welvaren Dial (a device), built on Robolectric's BLE shadows. putInRange()
 * enables the phone's Bluetooth and advertises DialProtocol.SERVICE; a GATT connection to it
 * connects on the main looper and offers the Dial service: INFO reads as
 * {"hardware_id":…,"firmware":…,"paired":…} in UTF-8, and once the app has written
 * ENABLE_NOTIFICATION_VALUE to EVENT's CCCD, send() notifies one UTF-8 cue line.
 */
package com.welvaren.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.welvaren.app.DialProtocol
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class Dial(
    private val hardwareId: String,
    private val firmware: String,
    val address: String = "D1:A1:00:00:00:01",
) {
    private var gatt: BluetoothGatt? = null
    private val event = BluetoothGattCharacteristic(
        DialProtocol.EVENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0,
    ).apply {
        addDescriptor(BluetoothGattDescriptor(DialProtocol.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
    }

    /** Whether the app has turned EVENT notifications on. */
    val subscribed: Boolean
        get() = event.getDescriptor(DialProtocol.CCCD).value
            ?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true

    fun putInRange(context: Context) {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50, 0L),
        )
        shadowOf(device).setGattConnectionInterceptor { g ->
            gatt = g
            val service = BluetoothGattService(DialProtocol.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            val info = BluetoothGattCharacteristic(
                DialProtocol.INFO, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ,
            )
            info.value = JSONObject().put("hardware_id", hardwareId).put("firmware", firmware)
                .put("paired", true).toString().toByteArray(Charsets.UTF_8)
            service.addCharacteristic(info)
            service.addCharacteristic(event)
            shadowOf(g).addDiscoverableService(service)
            shadowOf(g).allowCharacteristicNotification(event)
            // A real link comes up a moment after the request, not inside it.
            Handler(Looper.getMainLooper()).post {
                shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
            }
        }
    }

    /** Notifies [line] on EVENT; false when the app is not subscribed. */
    fun send(line: String): Boolean {
        val g = gatt ?: return false
        if (!subscribed) return false
        shadowOf(g).gattCallback.onCharacteristicChanged(g, event, line.toByteArray(Charsets.UTF_8))
        return true
    }

    /** Flags, then the complete list of 128-bit service UUIDs (least significant byte first). */
    private fun advertisement(): ByteArray {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(DialProtocol.SERVICE.leastSignificantBits)
            .putLong(DialProtocol.SERVICE.mostSignificantBits)
            .array()
        return byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid
    }
}
