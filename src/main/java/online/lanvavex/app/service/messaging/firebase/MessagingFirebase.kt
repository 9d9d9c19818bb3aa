/*
 * Fetches the Firebase Cloud Messaging token once in initialize, keeps it in pushToken and passes
 * it to the listeners registered by then; a listener registered after that callback never hears of
 * it.
 */
package online.lanvavex.app.service.messaging.firebase

import com.google.firebase.messaging.FirebaseMessaging
import online.lanvavex.app.service.messaging.MessagingDispatch
import online.lanvavex.app.service.messaging.MessagingListener

class MessagingFirebase : MessagingDispatch {
    override var pushToken: String? = null
    private val listeners = HashSet<MessagingListener>()

    fun registerListener(listener: MessagingListener) {
        listeners.add(listener)
    }

    fun initialize(onComplete: () -> Unit) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result
                pushToken = token
                listeners.forEach { it.onNewToken(token) }
            }
            // Runs on failure too, leaving pushToken null.
            onComplete()
        }
    }
}
