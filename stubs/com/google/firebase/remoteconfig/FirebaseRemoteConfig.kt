// Stand-in for Firebase Remote Config (a Google server that can't be had here): there is no server to
// fetch from, so the values in hand stay active and the fetch completes at once.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {
    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }

    // True when fetched values were activated: never, with no server
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)
}
