/*
 * Links the app to Mindbox: as a messaging listener it passes each push token on, and initialize
 * sets up the SDK before sending the customer's name, email and phone.
 */
package online.lanvavex.app.service.push.mindbox

import android.content.Context
import cloud.mindbox.mobile_sdk.Mindbox
import online.lanvavex.app.service.messaging.MessagingListener

class MindboxPushService(private val context: Context) : MessagingListener {
    override fun onNewToken(token: String) {
        Mindbox.updatePushToken(context, token)
    }

    fun initialize(endPointId: String, domain: String, name: String, email: String, phone: String) {
        // Domain comes first here, the reverse of initialize's parameter order.
        Mindbox.init(context, domain, endPointId)
        updateUserInfo(name, email, phone)
    }

    fun updateUserInfo(name: String, email: String, phone: String) {
        Mindbox.updateCustomer(context, name, email, phone)
    }
}
