package id.sch.neswa

import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.provider.Settings
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val portal = "https://portal.example"
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView: WebView = activity.findViewById(R.id.webView)
    private val client = shadowOf(webView).webViewClient
    private val chrome = shadowOf(webView).webChromeClient
    private val overlay: View = activity.findViewById(R.id.overlay)
    private val retry: View = activity.findViewById(R.id.overlayRetry)
    private val text get() = activity.findViewById<TextView>(R.id.overlayText).text.toString()

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun follows(path: String) = client.shouldOverrideUrlLoading(webView, request(portal + path))
    private fun idle(ms: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun back() = activity.onBackPressedDispatcher.onBackPressed()
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun click(button: Int) = latestDialog().getButton(button).performClick().also { idle(0) }
    private fun dialogMessage() = latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun lockTaskState(state: Int) =
        shadowOf(activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setLockTaskModeState(state)
    private fun flags() = activity.window.attributes.flags
    private fun barsHidden() =
        activity.window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.systemBars() == 0

    @Test
    fun startsFromLauncherAndLoadsPortal() {
        val launch = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("id.sch.neswa")
        assertEquals(MainActivity::class.java.name, launch!!.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals("https://portal.example", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.overlay).visibility)
        assertEquals("Memuat...", activity.findViewById<TextView>(R.id.overlayText).text.toString())
        assertTrue(webView.settings.userAgentString.endsWith(" NESWA"))
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertFalse(webView.settings.allowFileAccess)
    }

    @Test
    fun examLockDialogOpensPinSettings() {
        client.onPageFinished(webView, "$portal/student/ujian")
        click(DialogInterface.BUTTON_POSITIVE)
        lockTaskState(ActivityManager.LOCK_TASK_MODE_NONE) // the device did not pin the app
        idle(800)
        assertTrue(dialogMessage().contains("Sematkan layar"))
        assertFalse(shadowOf(latestDialog()).isCancelable)
        click(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
