/*
 * Wires up the app's services in a fixed order: user settings load at once, then remote config,
 * and only after config finishes (on the main thread) messaging, optional Mindbox push and
 * optional AppsFlyer analytics. Callers call initialize() once and subscribe through
 * addOnInitCompleteListener. Completion is signalled by the messaging callback, which sets
 * initialized and invokes every listener with mainActivityLaunched. Listeners added after that
 * point are invoked immediately.
 */
package online.lanvavex.app.di

import android.app.Activity
import android.os.Handler
import android.os.Looper
import online.lanvavex.app.R
import online.lanvavex.app.app.App
import online.lanvavex.app.data.repository.UserSettingsRepository
import online.lanvavex.app.service.analytics.AnalyticsService
import online.lanvavex.app.service.analytics.AppsFlyerService
import online.lanvavex.app.service.config.Config
import online.lanvavex.app.service.config.firebase.RemoteConfig
import online.lanvavex.app.service.messaging.MessagingDispatch
import online.lanvavex.app.service.messaging.firebase.MessagingFirebase
import online.lanvavex.app.service.push.mindbox.MindboxPushService
import online.lanvavex.app.service.storage.UserPreferencesRepository
import online.lanvavex.app.service.wireless.WirelessService
import online.lanvavex.app.service.wireless.ble.BleService

class Dependencies (
    val app: App
) {
    /**
     * Filled only by initAppsflyerIfRequired, so analyticsEvent calls made before remote config
     * completes reach whatever services the set holds at that moment.
     */
    var analyticsServices = HashSet<AnalyticsService>()

    /**
     * Assigned in initialize(); reading this or config before initialize() throws
     * UninitializedPropertyAccessException.
     */
    lateinit var userSettings: UserSettingsRepository
    lateinit var config: Config
    var messagingDispatch: MessagingDispatch? = null

    var mindbox: MindboxPushService? = null

    var initialized = false
    var mainActivityLaunched = false
    var onInitCompleteListeners = HashSet<(Boolean) -> Unit>()

    var appsflyerId: String = ""

    fun initialize() {
        initUserSettings()
        initConfig()
    }

    fun wirelessService(activity: Activity): WirelessService {
        return BleService(activity)
    }

    fun analyticsEvent(event: String) { analyticsEvent(event, null, null) }

    /**
     * The listener stays in the set even when it is invoked at once, so a later
     * notifyOnInitCompleteListeners call invokes it again.
     */
    fun addOnInitCompleteListener(listener: (Boolean) -> Unit) {
        onInitCompleteListeners.add(listener)
        if (initialized) {
            listener.invoke(mainActivityLaunched)
        }
    }

    fun removeOnInitCompleteListener(listener: (Boolean) -> Unit) {
        onInitCompleteListeners.remove(listener)
    }

    private fun analyticsEvent(event: String, describe: String?, value: Int?) {
        for (service in analyticsServices) {
            service.event(event, describe, value)
        }
    }

    private fun initUserSettings() {
        val context = app.applicationContext
        userSettings = UserPreferencesRepository(context)
    }

    private fun initConfig() {
        config = RemoteConfig()
        // The config callback may run off the main thread. Posting to the main looper keeps
        // messaging setup, AppsFlyer setup and listener calls on the UI thread.
        config.initialize {
            // Finish initialization on the main thread
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                finalizeInitConfig()
            }
        }
    }

    private fun finalizeInitConfig() {
        initMessaging()
        initAppsflyerIfRequired()
    }

    private fun notifyOnInitCompleteListeners() {
        // Set before the loop, so any addOnInitCompleteListener call from then on fires its
        // listener immediately.
        initialized = true
        for (function in onInitCompleteListeners) {
            function.invoke(mainActivityLaunched)
        }
    }

    private fun initMessaging() {
        val fcm = MessagingFirebase()
        initMindboxIfRequired()
        // Mindbox is registered before fcm.initialize() so it is attached before messaging starts.
        mindbox?.let { fcm.registerListener(it) }

        fcm.initialize() { notifyOnInitCompleteListeners() }

        messagingDispatch = fcm
    }

    private fun initMindboxIfRequired() {
        val endpoint = app.resources.getString(R.string.mindboxPushEndpoint)
        // An empty resource string turns Mindbox off, leaving mindbox null.
        if (endpoint.isNotEmpty()) {
            mindbox = MindboxPushService(app.applicationContext)
        }
    }

    private fun initAppsflyerIfRequired() {
        val appsflyerKey = app.resources.getString(R.string.appsflyerTrackingKey)
        if (appsflyerKey.isNotEmpty()) {
            val service = AppsFlyerService(app.baseContext, appsflyerKey, app)
            // If the ID is null, appsflyerId keeps its empty default.
            service.getAppsflyerId()?.let {
                appsflyerId = it
            }

            analyticsServices.add(service)
        }
    }

}
