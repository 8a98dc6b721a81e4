/*
 * Drives MainActivity under Robolectric by calling its WebView client and chrome client callbacks
 * directly, then checking the overlay, dialogs, toasts, window flags, lock-task state and the
 * calls recorded by the WebView shadow. The field initializers build and set up a fresh activity,
 * so `client` and `chrome` are the objects the activity installed on its WebView. Delayed work
 * posted by the activity, such as lock checks and watchdogs, runs only when a test advances
 * main-looper time with `idle`. Dialog buttons are pressed on whichever dialog was shown most
 * recently.
 */
package id.sch.neswa

import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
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

/**
 * JUnit creates a new instance for every test method, so the field initializers below rerun and
 * each test gets its own activity.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The launch test compares the loaded URL against this same literal, and in-portal URLs are
     * built by appending paths to it.
     */
    private val portal = "https://portal.example"
    /**
     * setup() moves the activity through create, start and resume, so the WebView and its clients
     * exist before the fields below read them. Field order matters because they all depend on this
     * one.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView: WebView = activity.findViewById(R.id.webView)
    /**
     * The shadow records the clients the activity set on the WebView, so calling them here
     * simulates WebView events without any network.
     */
    private val client = shadowOf(webView).webViewClient
    private val chrome = shadowOf(webView).webChromeClient
    private val overlay: View = activity.findViewById(R.id.overlay)
    private val retry: View = activity.findViewById(R.id.overlayRetry)
    /**
     * This is a getter rather than a stored value, so each read returns the overlay text as it is
     * at that moment.
     */
    private val text get() = activity.findViewById<TextView>(R.id.overlayText).text.toString()

    /**
     * A minimal request stub in which only the URL and the main-frame flag vary. The error test
     * relies on the flag to check that subframe failures are ignored.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A false result means the WebView loads the portal path itself, and true means the activity
     * handled it.
     */
    private fun follows(path: String) = client.shouldOverrideUrlLoading(webView, request(portal + path))
    /**
     * Advances the paused main looper by the given time, running posted runnables that come due.
     * idle(0) runs only what is already due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun back() = activity.onBackPressedDispatcher.onBackPressed()
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * After the click, idle(0) runs the button handler's posted work so the test sees its effects
     * right away.
     */
    private fun click(button: Int) = latestDialog().getButton(button).performClick().also { idle(0) }
    private fun dialogMessage() = latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * Sets what ActivityManager reports, so the activity's delayed lock check sees the device as
     * pinned or not.
     */
    private fun lockTaskState(state: Int) =
        shadowOf(activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setLockTaskModeState(state)
    private fun flags() = activity.window.attributes.flags
    /**
     * True when none of the status or navigation bar types is requested visible. Other inset types
     * are masked out.
     */
    private fun barsHidden() =
        activity.window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.systemBars() == 0

    @Test
    fun startsFromLauncherAndLoadsPortal() {
        // This fails early if the manifest's launcher entry stops resolving to MainActivity, and
        // the activity is then started through that same intent.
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
        // The exam intro dialog's positive button starts the lock attempt. With the state reported
        // as NONE, the check that runs after 800 ms is expected to show a non-cancelable dialog,
        // and its neutral button opens security settings.
        client.onPageFinished(webView, "$portal/student/ujian")
        click(DialogInterface.BUTTON_POSITIVE)
        lockTaskState(ActivityManager.LOCK_TASK_MODE_NONE) // the device did not pin the app
        idle(800)
        assertTrue(dialogMessage().contains("Sematkan layar"))
        assertFalse(shadowOf(latestDialog()).isCancelable)
        click(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun progressFeedbackFollowsThresholdsAndCommitHidesOverlay() {
        val progressBar: View = activity.findViewById(R.id.progress)
        // Each pair sits on one side of the 15, 60 and 90 thresholds, so an off-by-one in the
        // activity's comparisons changes the text. For example, 14 shows no percentage and 15
        // does.
        for ((value, expected) in listOf(
            14 to "Memuat...", 15 to "Memuat... (15%)", 59 to "Memuat... (59%)",
            60 to "Hampir selesai... (60%)", 89 to "Hampir selesai... (89%)", 90 to "Menyiapkan halaman...",
        )) {
            chrome.onProgressChanged(webView, value)
            assertEquals(expected, text)
        }
        // The bar shows only strictly between 0 and 100, so both ends hide it.
        for ((value, shown) in listOf(0 to false, 1 to true, 99 to true, 100 to false)) {
            chrome.onProgressChanged(webView, value)
            assertEquals(shown, progressBar.visibility == View.VISIBLE)
        }
        // A commit for a foreign host leaves the overlay up, and only a portal page hides it.
        client.onPageCommitVisible(webView, "https://elsewhere.example/")
        assertEquals(View.VISIBLE, overlay.visibility)
        client.onPageCommitVisible(webView, "$portal/student")
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun loadErrorsShowMessageWithRetry() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        var cancelled = false
        val handler = object : SslErrorHandler() { override fun cancel() { cancelled = true } }
        val certificate = SslCertificate("portal.example", "issuer", "", "")
        // A subframe error and an SSL error on another URL must not change the overlay or show
        // retry. The SSL handler is still cancelled, so that resource is refused either way.
        client.onReceivedError(webView, request("$portal/img.png", mainFrame = false), error)
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, certificate, "https://cdn.example/a.js"))
        assertTrue(cancelled)
        assertEquals("Memuat...", text)
        assertEquals(View.GONE, retry.visibility)

        client.onReceivedError(webView, request(portal), error)
        assertEquals("Gagal memuat (-2): net::ERR_NAME_NOT_RESOLVED", text)
        assertEquals(View.VISIBLE, retry.visibility)
        // Progress and commit events that follow an error must not overwrite the message or hide
        // the overlay. The error stays until retry.
        chrome.onProgressChanged(webView, 50)
        client.onPageCommitVisible(webView, portal)
        assertEquals("Gagal memuat (-2): net::ERR_NAME_NOT_RESOLVED", text)
        assertEquals(View.VISIBLE, overlay.visibility)

        // Retry reloads exactly once and resets the overlay to its initial text with the button
        // hidden.
        retry.performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertEquals("Memuat...", text)
        assertEquals(View.GONE, retry.visibility)

        client.onReceivedHttpError(webView, request(portal),
            WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", null, null))
        assertEquals("HTTP 503: Service Unavailable", text)

        // An SSL error on the portal URL itself counts as a page failure and offers retry.
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, certificate, portal))
        assertTrue(text.startsWith("Masalah SSL/sertifikat"))
        assertEquals(View.VISIBLE, retry.visibility)
    }

    @Test
    fun watchdogsSwitchLayerAndPromptRetryForLatestLoadOnly() {
        // Six seconds after a page starts with no finish, the activity is expected to switch the
        // WebView to a software layer and reload once.
        client.onPageStarted(webView, portal, null)
        idle(6000)
        assertEquals(View.LAYER_TYPE_SOFTWARE, webView.layerType)
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // The timeline runs as follows. The second load starts at 6 s. At 15 s the first load's 15
        // s watchdog comes due and must do nothing. At 21 s the second load's own watchdog shows
        // the still-loading text with retry. The reload count stays at 1 throughout.
        client.onPageStarted(webView, "$portal/login", null)
        idle(9000) // the first load's 15 s watchdog is stale now
        assertEquals("Memuat...", text)
        assertEquals(View.GONE, retry.visibility)
        idle(6000)
        assertEquals("Masih memuat... cek koneksi internet", text)
        assertEquals(View.VISIBLE, retry.visibility)
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun linksRouteByHostAndAdminPath() {
        // Portal pages return false so the WebView loads them, and /administrator must not match
        // the /admin prefix. The admin authentication pages also pass through.
        assertFalse(follows("/student"))
        assertFalse(follows("/administrator"))
        for (auth in listOf("/admin/login", "/admin/password", "/admin/forgot", "/admin/reset")) assertFalse(follows(auth))
        // Any other /admin path is intercepted and the portal's /guru page is loaded instead.
        assertTrue(follows("/admin/users"))
        assertEquals("$portal/guru", shadowOf(webView).lastLoadedUrl)

        // Any host other than the exact portal host, subdomains included, opens externally through
        // ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://sub.portal.example/a")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://sub.portal.example/a", opened.dataString)

        // checkActivities(true) makes startActivity throw when nothing resolves the intent. The
        // client must still return true, so that failure has to be caught.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true) // no app handles it
        assertTrue(client.shouldOverrideUrlLoading(webView, request("market://details?id=x")))
    }

    @Test
    fun logoutThenLoginPageClearsSessionOnce() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie(portal, "session=1")
        // Only a preceding logout arms the session clear, so a login page on its own keeps the
        // cookies.
        client.onPageCommitVisible(webView, "$portal/login") // no logout before it
        assertEquals("session=1", cookies.getCookie(portal))

        // A non-login commit keeps the clear armed and the cookies intact. The next login-page
        // commit clears cookies, history, cache and form data and shows the login toast.
        follows("/logout")
        client.onPageCommitVisible(webView, "$portal/student")
        assertEquals("session=1", cookies.getCookie(portal))
        client.onPageCommitVisible(webView, "$portal/guru/login")
        assertNull(cookies.getCookie(portal))
        assertTrue(shadowOf(webView).wasClearHistoryCalled())
        assertTrue(shadowOf(webView).wasClearCacheCalled() && shadowOf(webView).wasClearFormDataCalled())
        assertEquals("Anda harus login", ShadowToast.getTextOfLatestToast())

        cookies.setCookie(portal, "session=2")
        // Here logout is armed through onPageStarted, and the following commit of the portal root
        // already clears the session. The later login commit leaves the toast count at two across
        // both logouts.
        client.onPageStarted(webView, "$portal/logout", null)
        client.onPageCommitVisible(webView, "$portal/")
        assertNull(cookies.getCookie(portal))
        client.onPageCommitVisible(webView, "$portal/login")
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun backGoesBackClosesOrStaysOnLogin() {
        // Back with history calls goBack. On an admin login page it clears history, shows the
        // toast and stays. With no history it finishes the activity.
        client.onPageStarted(webView, "$portal/student", null)
        shadowOf(webView).setCanGoBack(true)
        back()
        assertEquals(1, shadowOf(webView).goBackInvocations)

        client.onPageStarted(webView, "$portal/admin/login", null)
        back()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(shadowOf(webView).wasClearHistoryCalled())
        assertEquals("Anda harus login", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        client.onPageStarted(webView, "$portal/student", null)
        shadowOf(webView).setCanGoBack(false)
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun examModeLocksScreenAndEndsWhenLeavingExam() {
        // Entering an exam path sets secure and keep-screen-on and hides the system bars before
        // the intro dialog is answered. Even the negative button is expected to start lock task.
        client.onPageFinished(webView, "$portal/student/ujian/12")
        assertEquals(FLAG_SECURE or FLAG_KEEP_SCREEN_ON, flags() and (FLAG_SECURE or FLAG_KEEP_SCREEN_ON))
        assertTrue(barsHidden())
        val intro = latestDialog()
        assertTrue(dialogMessage().startsWith("Mode ujian akan mengunci"))
        click(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(shadowOf(activity).isLockTask)
        idle(800)
        assertEquals("Mode ujian aktif", ShadowToast.getTextOfLatestToast())

        // During an exam, back does nothing and external links are swallowed without starting an
        // activity.
        back()
        assertFalse(activity.isFinishing)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("Mode ujian: link luar diblokir", ShadowToast.getTextOfLatestToast())

        // If the bars are shown and the window then regains focus, the activity must hide them
        // again.
        activity.window.insetsController!!.show(WindowInsets.Type.systemBars())
        activity.onWindowFocusChanged(true)
        assertTrue(barsHidden())

        // Finishing a page outside the exam path undoes every exam setting.
        client.onPageFinished(webView, "$portal/student")
        assertEquals(0, flags() and (FLAG_SECURE or FLAG_KEEP_SCREEN_ON))
        assertFalse(barsHidden())
        assertFalse(shadowOf(activity).isLockTask)

        // Entering an exam a second time skips the intro dialog and locks immediately.
        client.onPageFinished(webView, "$portal/student/ujian/13")
        assertSame(intro, ShadowDialog.getLatestDialog()) // the intro dialog shows once
        assertTrue(shadowOf(activity).isLockTask)
    }

    @Test
    fun examLockDialogRetriesOrLeavesExam() {
        client.onPageFinished(webView, "$portal/student/ujian")
        click(DialogInterface.BUTTON_POSITIVE)
        lockTaskState(ActivityManager.LOCK_TASK_MODE_NONE)
        idle(800)
        val firstCheck = latestDialog()
        // Retry repeats the 800 ms check and must show a new dialog rather than reuse the old one.
        // The negative button then leaves the exam and undoes the secure flag and lock.
        click(DialogInterface.BUTTON_POSITIVE) // "Coba lagi" checks again
        lockTaskState(ActivityManager.LOCK_TASK_MODE_NONE)
        idle(800)
        assertTrue(latestDialog() !== firstCheck && latestDialog().isShowing)
        click(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("$portal/student", shadowOf(webView).lastLoadedUrl)
        assertEquals(0, flags() and FLAG_SECURE)
        assertFalse(shadowOf(activity).isLockTask)
    }

    @Test
    fun splitScreenEndsExamAndClosesTask() {
        client.onPageFinished(webView, "$portal/student/ujian")
        // Entering multi-window during an exam ends exam mode, loads /student and finishes the
        // activity.
        activity.onMultiWindowModeChanged(true, activity.resources.configuration)
        assertEquals("Mode layar terbagi tidak diizinkan saat ujian.", ShadowToast.getTextOfLatestToast())
        assertEquals("$portal/student", shadowOf(webView).lastLoadedUrl)
        assertEquals(0, flags() and FLAG_SECURE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun consoleMessagesAreLogged() {
        // Console messages are expected in the NESWA log tag, formatted as the message followed by
        // the source and line number.
        chrome.onConsoleMessage(ConsoleMessage("hello", "app.js", 7, ConsoleMessage.MessageLevel.LOG))
        assertTrue(ShadowLog.getLogsForTag("NESWA").any { it.msg == "JS: hello @app.js:7" })
    }
}
