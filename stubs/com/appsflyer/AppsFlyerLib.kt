// Stand-in for the AppsFlyer SDK, which calls AppsFlyer's servers at start: no run here may do that. It keeps
// the install's id (made once and kept) and the events logged.
package com.appsflyer

import android.content.Context
import java.util.UUID

class AppsFlyerLib private constructor() {
    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance() = instance
    }

    val loggedEvents = ArrayList<Pair<String, Map<String, Any>?>>()

    fun init(key: String, conversionListener: Any?, context: Context): AppsFlyerLib = this

    /**
     * Does nothing, unlike the AppsFlyer SDK, which starts tracking and reports the launch.
     */
    fun start(context: Context) {}

    fun getAppsFlyerUID(context: Context): String {
        val preferences = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE)
        return preferences.getString("uid", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("uid", it).apply() }
    }

    fun logEvent(context: Context, eventName: String, eventValues: Map<String, Any>?) {
        loggedEvents.add(eventName to eventValues)
    }
}
