package online.lanvavex.app

import android.os.Looper
import android.webkit.WebView
import online.lanvavex.app.app.App
import online.lanvavex.app.flows.nextapp.NextAppActivity
import online.lanvavex.app.flows.nextapp.NextAppJavaScriptInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startShowsTheWebAppWithTheBridge() {
        val activity = Robolectric.setupActivity(NextAppActivity::class.java)
        val webView = shadowOf(activity).contentView as WebView
        println("init before idle: " + App.di.intiialized + " url " + shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("NextApp") is NextAppJavaScriptInterface)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.nextAppUrl), shadowOf(webView).lastLoadedUrl)
    }
}
