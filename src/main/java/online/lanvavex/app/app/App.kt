/*
 * Builds the shared dependency container when the process starts, initializes it, then starts
 * loading the advertising id in the background.
 */
package online.lanvavex.app.app

import android.app.Application
import online.lanvavex.app.di.Dependencies
import online.lanvavex.app.utils.AdvertisingIdStorage

class App : Application() {
    companion object {
        lateinit var di: Dependencies
    }

    override fun onCreate() {
        super.onCreate()
        di = Dependencies(this)
        di.initialize()
        AdvertisingIdStorage.load(this)
    }
}
