/*
 * Calls each method the web page can use on the NextApp bridge of a real NextAppActivity under
 * Robolectric and checks the effect through shadows of the activity, window, location and package
 * managers and Bluetooth. Permissions are granted on the application's shadow and started
 * activities are read back as intents.
 */
package online.lanvavex.app

import android.Manifest.permission
import android.app.Activity
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.webkit.WebView
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import online.lanvavex.app.flows.nextapp.NextAppActivity
import online.lanvavex.app.flows.nextapp.NextAppJavaScriptInterface
import online.lanvavex.app.utils.AdvertisingIdStorage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class NextAppJavaScriptInterfaceTest {
    private lateinit var activity: Activity
    private lateinit var bridge: NextAppJavaScriptInterface

    @Before
    fun start() {
        // A fresh activity per test; setup idles the main looper, and the bridge is the object
        // registered on its WebView as NextApp.
        activity = Robolectric.buildActivity(NextAppActivity::class.java).setup().get()
        val webView = shadowOf(activity).contentView as WebView
        bridge = shadowOf(webView).getJavascriptInterface("NextApp") as NextAppJavaScriptInterface
    }

    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)
    private fun lastRequested() = shadowOf(activity).lastRequestedPermission
    /**
     * Each call pops the next started intent, so a second read gives null when nothing else was
     * started.
     */
    private fun nextStarted(): Intent = shadowOf(activity).nextStartedActivity

    // As the WebView does: the page's calls run on a bridge thread while the main looper runs
    private fun <T> onBridgeThread(call: () -> T): T {
        var result: T? = null
        val thread = Thread { result = call() }.apply { start() }
        // Idling the main looper every 10 ms runs whatever the call posts there, so a call that
        // waits on the main thread can finish.
        while (thread.isAlive) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // Seeing isAlive false orders the thread's write before this read; if call threw, result
        // stays null and null comes back.
        @Suppress("UNCHECKED_CAST") return result as T
    }

    @Test
    fun infoGettersDescribeAppAndDevice() {
        val advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(activity).id
        // The advertising id arrives from a background thread, so this waits up to 200 tries of 10
        // ms for the bridge to report it.
        repeat(200) { if (bridge.getDeviceId() != advertisingId) Thread.sleep(10) }
        assertEquals(advertisingId, bridge.getDeviceId())
        assertEquals("NF.2.2307.2614", bridge.getAppVersion())
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}", bridge.getDeviceModel())
        assertEquals("Android", bridge.getPlatformType())
        assertEquals("35", bridge.getPlatformVersion())
        assertEquals("scootersharing", bridge.getTargetName())
        assertEquals("rf.scootersharing.app", bridge.getBundleId())
    }

    @Test
    fun getLocationAsksForPermissionThenGivesAFreshGpsFix() {
        // Without location permission the call gives null and requests coarse then fine location.
        assertNull(bridge.getLocation())
        assertArrayEquals(arrayOf(permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION), lastRequested().requestedPermissions)

        grant(permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION)
        // A fix stamped now counts as fresh; the JSON drops a zero fraction, so bearing 90f reads
        // 90.
        val fix = Location("gps").apply { latitude = 55.75; longitude = 37.5; bearing = 90f; time = System.currentTimeMillis() }
        shadowOf(activity.getSystemService(LocationManager::class.java)!!).simulateLocation(fix)
        assertEquals("""{"lat":55.75,"lon":37.5,"bearing":90}""", bridge.getLocation())
    }

    @Test
    fun getLocationWithoutAFreshGpsFixGivesEachCallTheProvidersCurrentLocation() {
        grant(permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(activity.getSystemService(LocationManager::class.java)!!)
        // Only a network fix is given, so each call must read the provider's current location.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        for (lat in listOf(55, 56)) {
            locations.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = lat.toDouble(); longitude = 37.0; time = System.currentTimeMillis() })
            // Called from another thread as the WebView does; a location with no bearing reads 0.
            assertEquals("""{"lat":$lat,"lon":37,"bearing":0}""", onBridgeThread { bridge.getLocation() })
        }
    }

    @Test
    fun sessionIdIsKept() {
        bridge.setSessionId("s-42")
        assertEquals("s-42", bridge.getSessionId())
    }

    @Test
    fun goBackMovesTheTaskToTheBack() {
        bridge.goBack()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun shareTextOpensAPlainTextChooser() {
        bridge.shareText("Ride with me")
        // The started intent is a chooser whose EXTRA_INTENT holds the plain text intent.
        val shared = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", shared.type)
        assertEquals("Ride with me", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun setTitleBarColorTakesColorsWithOrWithoutHashAndIgnoresEmpty() {
        bridge.setTitleBarColor("#FF0000")
        assertEquals(Color.RED, activity.window.statusBarColor)
        bridge.setTitleBarColor("00FF00")
        // An empty color changes nothing, so the status bar stays green.
        bridge.setTitleBarColor("")
        assertEquals(Color.GREEN, activity.window.statusBarColor)
    }

    @Test
    fun startSmsUserConsentLogsTheOutcome() {
        bridge.startSmsUserConsent()
        // Idling the main looper lets the bridge's completion callback for the consent task run
        // and log its outcome.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowLog.getLogsForTag("lanvavex").any { it.msg.endsWith("LISTENING_SUCCESS") })
    }

    @Test
    fun cameraAndStoragePermissionsAreRequestedUntilGranted() {
        assertFalse(bridge.hasCameraPermission())
        bridge.requestCameraPermission()
        assertEquals(122, lastRequested().requestCode)
        assertFalse(bridge.hasStoragePermission())
        bridge.requestStoragePermission()
        assertEquals(124, lastRequested().requestCode)
        assertArrayEquals(arrayOf(permission.READ_EXTERNAL_STORAGE), lastRequested().requestedPermissions)

        // Both checks turn true only after the application's shadow grants the permissions.
        grant(permission.CAMERA, permission.READ_EXTERNAL_STORAGE)
        assertTrue(bridge.hasCameraPermission() && bridge.hasStoragePermission())
    }

    @Test
    fun openBrowserSendsEachLinkToItsIntent() {
        // mailto becomes SENDTO with the address in EXTRA_EMAIL, tel becomes DIAL and a web link a
        // browsable view.
        bridge.openBrowser("mailto:help@mail.test")
        nextStarted().let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertArrayEquals(arrayOf("help@mail.test"), it.getStringArrayExtra(Intent.EXTRA_EMAIL))
        }
        bridge.openBrowser("tel:+100")
        assertEquals(Intent.ACTION_DIAL, nextStarted().action)
        bridge.openBrowser("https://site.test/")
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_BROWSABLE))

        // A messenger that isn't installed gets its store page alone; once installed, the link alone
        bridge.openBrowser("https://wa.me/100")
        assertEquals("https://play.google.com/store/apps/details?id=com.whatsapp", nextStarted().dataString)
        // Null here shows one activity alone was started for the link.
        assertNull(shadowOf(activity).nextStartedActivity)
        // Registering the package with the package manager shadow makes the messenger count as
        // installed.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        bridge.openBrowser("https://wa.me/100")
        // The number in the short link moves into the messenger's send URL: wa.me/100 gives
        // phone=100.
        assertEquals("https://api.whatsapp.com/send?phone=100", nextStarted().dataString)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun showDirectionsOffersMapsAndYandexRoutes() {
        // The chooser wraps a Google Maps route to the given point and adds the Yandex navigator
        // and maps apps as initial choices.
        assertTrue(bridge.showDirections("55.7", "37.6"))
        val chooser = nextStarted()
        assertEquals("http://maps.google.com/maps?daddr=55.7,37.6", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.dataString)
        val routes = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!
        assertEquals(listOf("ru.yandex.yandexnavi", "ru.yandex.yandexmaps"), routes.map { it.`package` })
        assertEquals("55.7", routes[0].getStringExtra("lat_to"))
    }

    @Test
    fun bleCommandsReachTheConnectedDevice() {
        // Starts false, as this runs on Android 12 or later, where BLUETOOTH_CONNECT needs a
        // runtime grant.
        assertFalse(bridge.hasBlePermission())
        grant(permission.BLUETOOTH_CONNECT)
        assertTrue(bridge.hasBlePermission())

        val address = "00:11:22:33:AA:BB"
        bridge.connectBle("scooter", address, "unlock", null)
        val device = activity.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(address)
        // connectBle opened one GATT on the device's shadow, which single() requires.
        val gatt = shadowOf(device).bluetoothGatts.single()
        val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
        // One writable characteristic, found by discovery once the connection is up.
        shadowOf(gatt).addDiscoverableService(service)

        // Not connected yet: dropped
        bridge.sendBleCommand(address, "ff", "0a01", "unlock")
        assertNull(shadowOf(gatt).latestWrittenBytes)

        // Reporting the connection makes BleService keep the GATT by address and discover the
        // service added above.
        shadowOf(gatt).notifyConnection(address)
        bridge.sendBleCommand(address, "ff", "0a01", "unlock")
        // Command 0a01 then checksum ff give 0x0a, 0x01 and 0xff, which is -1 as a signed byte.
        assertArrayEquals(byteArrayOf(0x0a, 0x01, -1), shadowOf(gatt).latestWrittenBytes)
    }
}
