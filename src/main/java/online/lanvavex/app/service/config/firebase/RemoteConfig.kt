/*
 * Runs the config step on Firebase Remote Config, fetching and activating values in one call
 * before the completion callback.
 */
package online.lanvavex.app.service.config.firebase

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import online.lanvavex.app.service.config.Config

class RemoteConfig : Config {
    // onComplete runs also when fetching fails: the app goes on with the values it has
    override fun initialize(onComplete: () -> Unit) {
        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener { onComplete() }
    }
}
