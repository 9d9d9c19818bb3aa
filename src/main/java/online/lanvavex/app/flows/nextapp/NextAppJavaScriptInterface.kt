/*
 * Exposes device and app services to a web page through a WebView JavaScript bridge, where each
 * @JavascriptInterface method can be called from script and answers with a string, a boolean or
 * nothing. Several calls cast the context to Activity, so the object must be built with an
 * Activity. Location lookups block the calling bridge thread while platform callbacks on the main
 * thread fill the shared companion field that the loop polls. BLE work goes to three callback
 * fields that the host sets. Permission requests return at once, so the page must ask again after
 * the user answers.
 */
package online.lanvavex.app.flows.nextapp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.webkit.JavascriptInterface

import androidx.core.app.ActivityCompat
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.auth.api.phone.SmsRetriever

import online.lanvavex.app.app.App
import online.lanvavex.app.utils.AdvertisingIdStorage
import online.lanvavex.app.utils.errorlog

import org.json.JSONObject

/**
 * Methods that cast context to Activity (goBack, initMindbox, shareText, setTitleBarColor,
 * showDirections and permission requests) throw ClassCastException if a non-Activity context is
 * passed.
 */
class NextAppJavaScriptInterface(private val context: Context) {
    companion object {
        /**
         * Lives in the companion, so it is shared by every instance; it is written by location
         * callbacks on the main thread and read by the polling loop on the bridge thread.
         */
        var singleUpdateLocation: Location? = null
    }

    /**
     * Set by the host; while null, hasBlePermission answers false.
     */
    var onBleStatusRequested:(() -> Boolean)? = null
    /**
     * While null, connectBle calls from the page are silently dropped.
     */
    var onConnectBleRequested:((deviceType: String, deviceId: String, commandType: String, commandToken: String?)  -> Unit)? = null
    /**
     * While null, sendBleCommand calls from the page are silently dropped.
     */
    var onSendBleCommandRequested:((deviceId: String, checksum: String, command: String, commandType: String) -> Unit)? = null

    @JavascriptInterface
    fun getAppVersion() = "NF.2.2307.2614"

    @JavascriptInterface
    fun getAppsFlyerId(): String = App.di.appsflyerId

    @JavascriptInterface
    fun getDeviceId(): String = AdvertisingIdStorage.advertisingId

    /**
     * These return a fixed null or false, so the page gets no data or action from them.
     */
    @JavascriptInterface
    fun getBrandingSettings(): String? = null

    @JavascriptInterface
    fun getDeviceModel(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    @JavascriptInterface
    fun getFcmId(): String = App.di.messagingDispatch?.pushToken ?: ""

    @JavascriptInterface
    fun getPlatformType(): String = "Android"

    @JavascriptInterface
    fun getPlatformVersion(): String = "${Build.VERSION.SDK_INT}"

    @JavascriptInterface
    fun getTargetName(): String = "scootersharing"

    @JavascriptInterface
    fun getTranslations(): String? = null

    @JavascriptInterface
    fun getUserState(): String? = null

    @JavascriptInterface
    fun goToBankCardsScreen(): Boolean = false

    @JavascriptInterface
    fun goToCarsMapScreen(): Boolean = false

    @JavascriptInterface
    fun goToLoginScreen(): Boolean = false

    @JavascriptInterface
    fun isNextFrame(): Boolean = true

    @JavascriptInterface
    fun showTranslationCodes(): Boolean? = null

    @JavascriptInterface
    fun switchTorch(on: Boolean) {
    }

    /**
     * Returns true below API 23, where permissions are granted at install, and also when context
     * or the array is null; otherwise every listed permission must be granted.
     */
    private fun hasPermissions(context: Context?, permissions: Array<String>?): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (permission in permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Prefers a GPS fix no older than 60 seconds, then asks each provider in turn for a fresh fix.
     * It returns JSON, or null when nothing arrives or a SecurityException is thrown.
     */
    private fun getLocationInternal(): String? {
        try {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Passing false lists disabled providers too; the loop below checks each one with
            // isProviderEnabled.
            val providers = locationManager.getProviders(false)

            //  Check if we have last known location
            val loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            // Both sides are in whole seconds. For example, a fix taken 45 s ago passes the 60 s
            // check below, while one taken 61 s ago falls through to fresh requests.
            val now = System.currentTimeMillis() / 1000L

            if (loc != null && (now - loc.time/1000L)<=60) return locationToJson(loc)

            //  Now let's iterate through all location providers and get current location
            singleUpdateLocation = null
            // Reverses the list in place, so providers listed last are asked first.
            providers.reverse()
            for (it in providers) {
                if (locationManager.isProviderEnabled(it)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // On API 30 and up, the one-shot request reports on the main executor; a
                        // null result is ignored, so the poll keeps waiting.
                        locationManager.getCurrentLocation(it, null, context.mainExecutor) { loc: Location? ->
                            if (loc != null) singleUpdateLocation = loc
                        }
                    } else {
                        locationManager.requestSingleUpdate(it, { loc: Location -> singleUpdateLocation = loc }, context.mainLooper)
                    }
                }

                //  And await location update for 2 seconds
                var await = 2.0
                // The wait runs for every provider, enabled or not. It checks at 2.0, 1.75 and so
                // on down to 0.0, which gives up to nine 250 ms sleeps, or about 2.25 s per
                // provider, before the next provider is tried.
                while (singleUpdateLocation == null && await >= 0) {
                    // This sleep blocks only the bridge thread, so the main thread stays free to
                    // deliver the callback.
                    Thread.sleep(250) //  Wait 250ms
                    await -= 0.25
                }

                if (singleUpdateLocation != null) return locationToJson(singleUpdateLocation)
            }
        } catch (ex: SecurityException) {
            Log.e("NextAppJavaScript", "Could not get location due to security exception")
        }
        return null
    }

    /**
     * For example, a fix yields {"lat":…,"lon":…,"bearing":…}; bearing is 0.0 when the fix has
     * none. It returns null for a null location.
     */
    fun locationToJson(location: Location?): String? {
        if (location != null) {
            val json = JSONObject()
            json.put("lat", location.latitude)
            json.put("lon", location.longitude)
            json.put("bearing", location.bearing)
            return json.toString()
        }
        return null
    }

    @JavascriptInterface
    fun getLocation(): String? {
        try {
            // Below API 23 there are no runtime permissions, so the lookup runs directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                val result = getLocationInternal()
                if (result != null)
                    Log.d("NextAppJavaScript", "Location: $result")
                return result
            } else {
                val perms = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                if (hasPermissions(context, perms)) {
                    val result = getLocationInternal()
                    if (result != null)
                        Log.d("NextAppJavaScript", "Location: $result")
                    return result
                } else {
                    // Only asks for permission and returns null; the grant arrives later in the
                    // Activity with request code 122, and the page has to call getLocation again.
                    ActivityCompat.requestPermissions(context as Activity, perms, 122)
                }
            }
        } catch (ex: SecurityException) {
            Log.e("NextAppJavaScript", "Could not get location due to security exception")
        }
        return null
    }

    @JavascriptInterface
    fun getSessionId(): String? = PreferenceManager.getDefaultSharedPreferences(context).getString("sessid","")

    @JavascriptInterface
    fun setSessionId(sessid: String) {
        // apply() writes asynchronously, but later reads in this process already see the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sessid",sessid).apply()
    }

    @JavascriptInterface
    fun goBack() = true.apply {
        (context as Activity).moveTaskToBack(true)
    }

    @JavascriptInterface
    fun userDataArrived(name: String, email: String, phone: String) {
        // The safe call makes this a no-op when App.di.mindbox is null.
        App.di.mindbox?.updateUserInfo(name, email, phone)
    }

    @JavascriptInterface
    fun initMindbox(endPointId: String, domain: String, name: String, email: String, phone: String) {
        (context as Activity).runOnUiThread { App.di.mindbox?.initialize(endPointId, domain, name, email, phone) }
    }

    @JavascriptInterface
    fun appEvent(event: String) {
        App.di.analyticsEvent(event)
    }

    fun beforeActivityFinish() {}

    // Forwards a BLE connection request from the web page to the registered handler
    @JavascriptInterface
    fun connectBle(deviceType: String, deviceId: String, commandType: String, commandToken: String?) {
        onConnectBleRequested?.invoke(deviceType, deviceId, commandType, commandToken);
    }

    // Forwards a BLE command from the web page to the registered handler
   @JavascriptInterface
    fun sendBleCommand(deviceId: String, checksum: String, command: String, commandType: String) {
        onSendBleCommandRequested?.invoke(deviceId, checksum, command, commandType);
    }

    @JavascriptInterface
    fun hasBlePermission(): Boolean = (onBleStatusRequested?.invoke() ?: false)

    @JavascriptInterface
    fun shareText(text: String) {
        // Opens the system share chooser with the text as a plain-text payload.
        ShareCompat.IntentBuilder.from(context as Activity)
            .setType("text/plain")
            .setText(text)
            .startChooser()
    }

    @JavascriptInterface
    fun setTitleBarColor(color: String) {
        // Empty input leaves the status bar unchanged.
        if (TextUtils.isEmpty(color)) return
        val activity = context as Activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) activity.runOnUiThread {
            // A bare hex value such as "FF0000" becomes "#FF0000" before parsing.
            val c = if (!color.startsWith("#")) "#$color" else color
            // Status bar contrast enforcement exists only from API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) activity.window.isStatusBarContrastEnforced = true
            activity.window.statusBarColor = Color.parseColor(c)
        }
    }

    @JavascriptInterface
    fun startSmsUserConsent() {
        // A null sender means a message from any sender can trigger the consent prompt; the
        // listeners only log whether listening started.
        SmsRetriever.getClient(context).startSmsUserConsent(null)
            .addOnSuccessListener { Log.d("lanvavex","SMS by user consent LISTENING_SUCCESS")  }
            .addOnFailureListener { Log.d("lanvavex","SMS by user consent LISTENING_FAILURE") }
    }

    @JavascriptInterface
    fun requestCameraPermission() {
        val perms = arrayOf(Manifest.permission.CAMERA)
        // Shares request code 122 with the location request, so the Activity cannot tell the two
        // apart by code.
        if (!hasPermissions(perms)) ActivityCompat.requestPermissions(context as Activity, perms, 122)
    }

    @JavascriptInterface
    fun hasCameraPermission(): Boolean = hasPermissions(arrayOf(Manifest.permission.CAMERA))

    /**
     * Same rule as the two-argument overload, but uses the context field.
     */
    private fun hasPermissions(permissions: Array<String>?): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context != null && permissions != null) {
                for (permission in permissions) {
                    if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        return false
                    }
                }
            }
        }
        return true
    }

    /**
     * Returns true if the package is installed. Otherwise it opens the store page for it and
     * returns false, so callers stop without opening the link.
     */
    private fun installTheAppIfNeed(packageName: String): Boolean {
        val pm = context.packageManager
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            val launchIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            )
            ContextCompat.startActivity(context, launchIntent, null)
            return false
        }
    }

    @JavascriptInterface
    fun requestStoragePermission() {
        val perms = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        // The result arrives in the Activity with request code 124.
        if (!hasPermissions(perms)) ActivityCompat.requestPermissions(context as Activity, perms, 124)
    }

    @JavascriptInterface
    fun hasStoragePermission(): Boolean = hasPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))

    @JavascriptInterface
    @Suppress("DEPRECATION")
    fun openBrowser(url: String) {
        var intent: Intent
        try {
            // Branches are tested in order by prefix. Any exception thrown in them, except in the
            // else branch, falls to the outer catch and its generic retry.
            when {
                url.startsWith("mailto:") -> {
                    val s = url.replace("mailto:", "")
                    intent = Intent(Intent.ACTION_SENDTO)
                    // The bare mailto: data limits handlers to email apps; the address goes into
                    // EXTRA_EMAIL instead.
                    intent.data = Uri.parse("mailto:")
                    val emails = arrayOf(s)
                    intent.putExtra(Intent.EXTRA_EMAIL, emails)
                    intent.putExtra(Intent.EXTRA_SUBJECT, "")
                    ContextCompat.startActivity(context, intent, null)
                }
                url.startsWith("https://wa.me/") -> {
                    // Send intent to whatsapp
                    if (!installTheAppIfNeed("com.whatsapp")) return
                    val s = "https://api.whatsapp.com/send?phone=" + url.replace("https://wa.me/", "")
                    val pm = context.packageManager
                    // Throws NameNotFoundException if the package vanished after the check, which
                    // sends control to the fallback.
                    pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES)
                    intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(s)
                    context.startActivity(intent)
                }
                url.startsWith("viber:") -> {
                    // Send to viber
                    if (!installTheAppIfNeed("com.viber.voip")) return
                    intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    ContextCompat.startActivity(context, intent, null)
                }
                url.startsWith("tel:") -> {
                    intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse(url)
                    ContextCompat.startActivity(context, intent, null)
                }
                (url.startsWith("https://telegram.me") || url.startsWith("https://t.me")) -> {
                    if (!installTheAppIfNeed("org.telegram.messenger")) return
                    intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    ContextCompat.startActivity(context, intent, null)
                }
                else -> {
                    // Failures here are ignored and do not trigger the fallback below
                    try {
                        intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        ContextCompat.startActivity(context, intent, null)
                    } catch (ex: Exception) {
                    }
                }
            }
        } catch (e: Exception) {
            // The fallback retries the unchanged URL as a plain browsable view and only logs if
            // that fails too.
            errorlog(e.toString())
            try {
                intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                context.startActivity(intent)
            } catch (ex: Exception) {
                errorlog(ex.toString())
            }
        }
    }

    @JavascriptInterface
    fun showDirections(lat: String, lon: String): Boolean {
        // lat and lon are inserted as given, so "55.75" and "37.61" become daddr=55.75,37.61.
        val geoLocationAndroid = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("http://maps.google.com/maps?daddr=$lat,$lon")
        )
        // Package-bound intents fail to resolve when their app is missing, and are then left out
        // of the chooser.
        val yandexNavi = Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP")
        yandexNavi.setPackage("ru.yandex.yandexnavi")
        yandexNavi.putExtra("lat_to", lat)
        yandexNavi.putExtra("lon_to", lon)
        val yandexMaps = Intent("ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP")
        yandexMaps.setPackage("ru.yandex.yandexmaps")
        yandexMaps.putExtra("lat_to", lat)
        yandexMaps.putExtra("lon_to", lon)
        // The chooser lists handlers for the maps URL, with the two package intents added as extra
        // entries; the method always returns true once it is started.
        val intent = Intent.createChooser(geoLocationAndroid, "")
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(yandexNavi, yandexMaps))
        (context as Activity).startActivity(intent)
        return true
    }

    @JavascriptInterface
    fun getBundleId(): String = context.packageName
}
