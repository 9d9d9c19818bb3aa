/*
 * Initializes and starts the AppsFlyer SDK singleton when built, then forwards app events to it
 * and reads the install's AppsFlyer id.
 */
package online.lanvavex.app.service.analytics

import android.app.Application
import android.content.Context
import com.appsflyer.AppsFlyerLib

class AppsFlyerService(private val context: Context, key: String, app: Application) : AnalyticsService {
    init {
        AppsFlyerLib.getInstance().init(key, null, context)
        AppsFlyerLib.getInstance().start(app)
    }

    fun getAppsflyerId(): String? = AppsFlyerLib.getInstance().getAppsFlyerUID(context)

    override fun event(event: String, describe: String?, value: Int?) {
        val values = HashMap<String, Any>()
        // A null describe or value leaves its key out rather than mapping it to null.
        describe?.let { values["describe"] = it }
        value?.let { values["value"] = it }
        AppsFlyerLib.getInstance().logEvent(context, event, values)
    }
}
