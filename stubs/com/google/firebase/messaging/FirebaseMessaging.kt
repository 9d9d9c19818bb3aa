// Stand-in for Firebase Cloud Messaging (a Google push service that can't be had here): the push token is
// an id made at random once.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }

    private val id = UUID.randomUUID().toString()

    /**
     * Succeeds at once; Firebase's own task can fail.
     */
    val token: Task<String>
        get() = Tasks.forResult(id)
}
