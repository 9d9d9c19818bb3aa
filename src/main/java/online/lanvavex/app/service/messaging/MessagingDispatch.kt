/*
 * Exposes the current push token, which may be null.
 */
package online.lanvavex.app.service.messaging

interface MessagingDispatch {
    val pushToken: String?
}
