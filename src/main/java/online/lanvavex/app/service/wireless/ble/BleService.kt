/*
 * Drives Bluetooth LE devices for the web bridge: connect opens a GATT connection to an address,
 * and the shared callback keeps connected GATTs by address and starts discovery. sendCommand
 * writes command then checksum bytes to the first writable characteristic of that GATT, or logs
 * and drops the command.
 */
package online.lanvavex.app.service.wireless.ble

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import online.lanvavex.app.service.wireless.WirelessService
import online.lanvavex.app.utils.errorlog

@SuppressLint("MissingPermission")
class BleService(private val activity: Activity) : WirelessService {
    // Connected devices, by address
    private val connected = HashMap<String, BluetoothGatt>()

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val address = gatt.device.address
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected[address] = gatt
                gatt.discoverServices()
            } else {
                // Any other state removes the entry, so later commands to it are dropped.
                connected.remove(address)
            }
        }
    }

    /**
     * Before Android 12 (API 31) Bluetooth connect is not a runtime permission, so it counts as
     * granted.
     */
    override fun hasPermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    override fun connect(deviceType: String, deviceId: String, commandType: String, commandToken: String?) {
        val manager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        manager.adapter.getRemoteDevice(deviceId).connectGatt(activity, false, callback)
    }

    @Suppress("DEPRECATION")
    override fun sendCommand(deviceId: String, checksum: String, command: String, commandType: String) {
        val gatt = connected[deviceId]
        val writable = BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        // Services stay empty until discovery ends, so a command sent just after connecting is
        // dropped as well.
        val characteristic = gatt?.services?.flatMap { it.characteristics }?.firstOrNull { it.properties and writable != 0 }
        if (gatt == null || characteristic == null) {
            errorlog("BLE command dropped: $deviceId is not connected or has no writable characteristic")
            return
        }
        characteristic.value = hexToBytes(command) + hexToBytes(checksum)
        gatt.writeCharacteristic(characteristic)
    }

    /**
     * Two hex digits per byte, so "ff" gives 255, stored as -1; an odd length ends in a one-digit
     * byte ("abc" gives 0xab, 0x0c), and a non-hex digit throws NumberFormatException.
     */
    private fun hexToBytes(hex: String) = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
