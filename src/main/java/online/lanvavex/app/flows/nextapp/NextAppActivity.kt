/*
 * Shows the web app in a WebView with JavaScript on and gives its pages a bridge object named
 * NextApp, whose BLE permission, connect and command requests go straight to the wireless service.
 * The page URL loads only once the dependency container reports its init complete.
 */
package online.lanvavex.app.flows.nextapp

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import online.lanvavex.app.R
import online.lanvavex.app.app.App

class NextAppActivity : Activity() {
    private lateinit var webView: WebView
    private val onInitComplete: (Boolean) -> Unit = { webView.loadUrl(getString(R.string.nextAppUrl)) }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.di.mainActivityLaunched = true

        val bridge = NextAppJavaScriptInterface(this)
        val wireless = App.di.wirelessService(this)
        bridge.onBleStatusRequested = wireless::hasPermission
        bridge.onConnectBleRequested = wireless::connect
        bridge.onSendBleCommandRequested = wireless::sendCommand

        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(bridge, "NextApp")
        setContentView(webView)
        // Comes last: a listener added after init is done still gets called, and it needs webView
        // already set.
        App.di.addOnInitCompleteListener(onInitComplete)
    }

    override fun onDestroy() {
        App.di.removeOnInitCompleteListener(onInitComplete)
        super.onDestroy()
    }
}
