/*
 * Receives each push token as it becomes known.
 */
package online.lanvavex.app.service.messaging

interface MessagingListener {
    fun onNewToken(token: String)
}
