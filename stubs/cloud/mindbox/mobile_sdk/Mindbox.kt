// Stand-in for the Mindbox SDK (a push and customer data service on Mindbox's servers, which can't be had
// here): it keeps what the app hands it.
package cloud.mindbox.mobile_sdk

import android.content.Context

object Mindbox {
    var pushToken: String? = null
    var domain: String? = null
    var endpointId: String? = null
    var customer: List<String>? = null

    fun init(context: Context, domain: String, endpointId: String) {
        this.domain = domain
        this.endpointId = endpointId
    }

    fun updatePushToken(context: Context, token: String) {
        pushToken = token
    }

    fun updateCustomer(context: Context, name: String, email: String, phone: String) {
        customer = listOf(name, email, phone)
    }
}
