/*
 * Holds the device's advertising id, loaded once on a background thread at app start; until that
 * ends, or if it fails, readers get an empty string.
 */
package online.lanvavex.app.utils

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

object AdvertisingIdStorage {
    @Volatile
    var advertisingId: String = ""

    // The advertising id service must not be asked on the main thread
    fun load(context: Context) {
        Thread {
            try {
                advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).id ?: ""
            } catch (e: Exception) {
                errorlog("Could not get the advertising id: $e")
            }
        }.start()
    }
}
