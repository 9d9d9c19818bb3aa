/*
 * Starts the real launcher activity under Robolectric and checks what the app wires up at start:
 * the page loaded with the NextApp bridge attached, init listeners called with true, the push
 * token and AppsFlyer id handed on, events fanned out to analytics services, and Mindbox set up
 * from the page. Asserts read the fields the Mindbox and AppsFlyer classes record.
 */
package online.lanvavex.app

import android.app.Activity
import android.webkit.WebView
import cloud.mindbox.mobile_sdk.Mindbox
import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessaging
import online.lanvavex.app.app.App
import online.lanvavex.app.flows.nextapp.NextAppActivity
import online.lanvavex.app.flows.nextapp.NextAppJavaScriptInterface
import online.lanvavex.app.service.analytics.AnalyticsService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    // Started as Android starts the app: the Application, then the launcher activity; setup idles the main looper
    private fun start(): Activity = Robolectric.buildActivity(NextAppActivity::class.java).setup().get()
    private fun webView(activity: Activity) = shadowOf(activity).contentView as WebView
    private fun bridge(activity: Activity) = shadowOf(webView(activity)).getJavascriptInterface("NextApp") as NextAppJavaScriptInterface

    @Test
    fun startShowsTheWebAppWithTheBridge() {
        val activity = start()
        // Getting the bridge is itself a check: the cast fails if no NextApp interface was added.
        bridge(activity)
        assertEquals(activity.getString(R.string.nextAppUrl), shadowOf(webView(activity)).lastLoadedUrl)
    }

    @Test
    fun initChainNotifiesListenersAndHandsOnPushTokenAndAppsFlyerId() {
        // Mindbox is one object for the process, so the token is cleared first and the later check
        // shows this start set it.
        Mindbox.pushToken = null
        val calls = ArrayList<String>()
        val removed: (Boolean) -> Unit = { calls.add("removed") }
        App.di.addOnInitCompleteListener { calls.add("early $it") }
        App.di.addOnInitCompleteListener(removed)
        // Removed before start, it must never run: "removed" is absent from the expected list.
        App.di.removeOnInitCompleteListener(removed)
        val activity = start()
        // Added after init completed, yet still expected to be called, with true.
        App.di.addOnInitCompleteListener { calls.add("late $it") }

        assertEquals(listOf("early true", "late true"), calls)
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(token, bridge(activity).getFcmId())
        assertEquals(token, Mindbox.pushToken)
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(activity), bridge(activity).getAppsFlyerId())
    }

    @Test
    fun appEventReachesEveryAnalyticsService() {
        val bridge = bridge(start())
        val events = ArrayList<String>()
        // A recording service appended after start must get the page's event alongside the app's
        // own.
        App.di.analyticsServices.add(object : AnalyticsService {
            override fun event(event: String, describe: String?, value: Int?) { events.add(event) }
        })
        bridge.appEvent("ride_started")
        assertEquals(listOf("ride_started"), events)
        assertEquals("ride_started", AppsFlyerLib.getInstance().loggedEvents.last().first)
    }

    @Test
    fun initMindboxAndUserDataReachMindbox() {
        val bridge = bridge(start())
        bridge.initMindbox("endpoint", "api.mindbox.test", "Ann", "ann@mail.test", "+100")
        assertEquals(listOf("endpoint", "api.mindbox.test"), listOf(Mindbox.endpointId, Mindbox.domain))
        assertEquals(listOf("Ann", "ann@mail.test", "+100"), Mindbox.customer)
        // Later user data replaces the stored customer.
        bridge.userDataArrived("Bob", "bob@mail.test", "+200")
        assertEquals(listOf("Bob", "bob@mail.test", "+200"), Mindbox.customer)
    }
}
