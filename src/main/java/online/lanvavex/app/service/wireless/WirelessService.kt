/*
 * Checks permission, connects to devices by id and sends them commands.
 */
package online.lanvavex.app.service.wireless

interface WirelessService {
    fun hasPermission(): Boolean
    fun connect(deviceType: String, deviceId: String, commandType: String, commandToken: String?)
    fun sendCommand(deviceId: String, checksum: String, command: String, commandType: String)
}
