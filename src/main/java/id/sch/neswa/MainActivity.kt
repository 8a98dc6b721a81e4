/*
 * Hosts one full-screen WebView that shows the school portal, with a loading overlay, a retry
 * button and logcat logging around each page load, and locks the device down while an exam page is
 * open. WebViewClient callbacks drive the shared state: onPageStarted shows the overlay and arms a
 * 15-second timeout, error callbacks mark the load as failed, onPageCommitVisible hides the
 * overlay and runs logout cleanup, and onPageFinished turns exam mode on or off from the URL path.
 * Exam mode sets the secure and keep-screen-on window flags, hides the system bars and requests
 * lock task (screen pinning), then checks the lock again after 800 ms. Logout is recorded as a
 * pending flag on any /logout navigation and is acted on only once a login page is reached. All
 * callbacks and posted runnables run on the main thread and share the activity's fields without
 * locking.
 */
package id.sch.neswa

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

class MainActivity : AppCompatActivity() {

    private val TAG = "NESWA"

    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar
    private lateinit var overlay: View
    private lateinit var overlayText: TextView
    private lateinit var overlayRetry: Button

    /**
     * Incremented on every onPageStarted. Each 15-second timeout captures the value it saw and
     * acts only if no newer page start has happened since.
     */
    private var loadToken: Int = 0
    /**
     * Set by main-frame network, HTTP or SSL errors and cleared at each page start. While it is
     * true, the overlay stays up with its error text, and neither progress updates nor the timeout
     * overwrite that text.
     */
    private var mainLoadFailed: Boolean = false

    /**
     * Compared by plain string prefix in isLoginUrl and onPageCommitVisible, so a URL counts as
     * the portal only if it starts with exactly this scheme and host.
     */
    private val baseUrl = "https://portal.example"
    private val guruHome = "$baseUrl/guru"
    private val studentHome = "$baseUrl/student"

    /**
     * Matched as a path prefix in onPageFinished, so "/student/ujian" and anything below it, such
     * as "/student/ujian/12", turn exam mode on.
     */
    private val examPath = "/student/ujian"

    /**
     * Main-thread handler for the startup watchdog, the per-load timeouts and the delayed lock
     * check, so their UI changes need no thread switch.
     */
    private val ui = Handler(Looper.getMainLooper())

    /**
     * True between enterExamMode and exitExamMode. It blocks Back and external links, and it gates
     * the lock check dialog.
     */
    private var isInExamMode: Boolean = false

    /**
     * Updated at page start, commit and finish. Back reads it before falling back to webView.url,
     * and the SSL handler compares error URLs against it.
     */
    private var currentUrl: String = ""

    /**
     * Set when a /logout navigation is seen. performLogoutCleanupIfNeeded consumes it only once a
     * login URL is reached, so cleanup runs once per detected logout.
     */
    private var pendingLogoutCleanup: Boolean = false

    /**
     * Only the first exam entry in this activity instance shows the explanatory dialog; later
     * entries go straight to locking.
     */
    private var askedPinOnce: Boolean = false

    /**
     * Keeps the startup watchdog from switching the layer type more than once.
     */
    private var switchedToSoftware: Boolean = false

    /**
     * Entering split-screen always ends the task. If an exam is running, exam mode is undone and
     * the student home is requested before finishing.
     */
    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        if (isInMultiWindowMode) {
            Toast.makeText(this, "Mode layar terbagi tidak diizinkan saat ujian.", Toast.LENGTH_LONG).show()
            // auto-close to prevent split-screen usage
            if (isInExamMode) {
                exitExamMode()
                webView.loadUrl(studentHome)
            }
            finishAndRemoveTask()
        }
    }

    /**
     * installSplashScreen is called before super.onCreate, as the splash library requires. After
     * that the layout is inflated, the WebView is configured, the base URL is loaded with the
     * overlay visible, and the 6-second watchdog and the Back handler are registered.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Splash screen
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)

        // Animate splash exit to avoid abrupt transition
        splash.setOnExitAnimationListener { provider ->
            val icon = provider.iconView
            // The icon fades out while growing by 5% over 240 ms. The splash is removed when the
            // fade ends or is cancelled, so it never stays on screen after the animation.
            val alpha = ObjectAnimator.ofFloat(icon, View.ALPHA, 1f, 0f).setDuration(240)
            val scaleX = ObjectAnimator.ofFloat(icon, View.SCALE_X, 1f, 1.05f).setDuration(240)
            val scaleY = ObjectAnimator.ofFloat(icon, View.SCALE_Y, 1f, 1.05f).setDuration(240)
            alpha.start(); scaleX.start(); scaleY.start()
            alpha.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) { provider.remove() }
                override fun onAnimationCancel(animation: Animator) { provider.remove() }
                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        progress = findViewById(R.id.progress)
        overlay = findViewById(R.id.overlay)
        overlayText = findViewById(R.id.overlayText)
        overlayRetry = findViewById(R.id.overlayRetry)

        // Force a solid white background.
        webView.setBackgroundColor(Color.WHITE)

        // Start with a hardware layer; the watchdog below falls back to software if progress gets stuck.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Retry hides itself and reloads. The reload fires onPageStarted, which resets
        // mainLoadFailed and arms a fresh timeout.
        overlayRetry.setOnClickListener {
            overlayRetry.visibility = View.GONE
            overlayText.text = "Memuat..."
            webView.reload()
        }

        Log.i(TAG, "MainActivity started; loading $baseUrl")

        // Log WebView provider
        try {
            // getCurrentWebViewPackage exists only from API 26. Any failure here is swallowed
            // because the block only logs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val pkg = WebView.getCurrentWebViewPackage()
                Log.i(TAG, "WebView package: ${pkg?.packageName} ${pkg?.versionName}")
            }
        } catch (_: Throwable) {}

        setupWebView()

        // Show the loading overlay during first startup.
        overlay.visibility = View.VISIBLE
        overlayText.text = "Memuat..."
        webView.loadUrl(baseUrl)

        // Watchdog: if progress stays near 0 for a while, WebView layer might be blank on this device.
        ui.postDelayed({
            // Runs once, 6 s after start, and acts only if the overlay is still up and progress is
            // below 10. For example, progress 5 switches to a software layer and reloads, while
            // progress 40 keeps the hardware layer.
            if (!switchedToSoftware && overlay.visibility == View.VISIBLE && webView.progress < 10) {
                switchedToSoftware = true
                Log.w(TAG, "WebView progress stuck; switching to SOFTWARE layer")
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                webView.reload()
            }
        }, 6000)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val url = currentUrl.ifBlank { webView.url ?: "" }
                // The order matters. Exam mode blocks Back entirely. On a login page, Back never
                // navigates and history is cleared, so protected pages can't be reached. Only
                // after both checks does Back use the normal history or finish the activity.
                if (isInExamMode) {
                    Toast.makeText(this@MainActivity, "Mode ujian aktif", Toast.LENGTH_SHORT).show()
                    return
                }
                if (isLoginUrl(url)) {
                    performLogoutCleanupIfNeeded(url)
                    webView.clearHistory()
                    Toast.makeText(this@MainActivity, "Anda harus login", Toast.LENGTH_SHORT).show()
                    return
                }
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })
    }

    /**
     * Sets up cookies, settings and both clients. It runs before the first loadUrl in onCreate, so
     * the user agent and the callbacks apply to that first load.
     */
    private fun setupWebView() {
        // Allow cookies
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // Remote debugging of page content is turned on only for debuggable builds.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            mediaPlaybackRequiresUserGesture = true

            // Allow mixed HTTP/HTTPS content.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            // Chrome-like user agent with an app suffix.
            val base = "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL}) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
            // The portal receives a mobile browser string followed by " NESWA", for example "...
            // Mobile Safari/537.36 NESWA".
            userAgentString = "$base NESWA"

            allowFileAccess = false
            allowContentAccess = false
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // The bar shows only for values 1..99, so it is hidden both before a load begins
                // (0) and when it completes (100).
                progress.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
                progress.progress = newProgress

                // Update overlay text while loading
                if (overlay.visibility == View.VISIBLE && !mainLoadFailed) {
                    // Text buckets by progress: 10 gives the plain loading text, 45 adds the
                    // percentage, 75 shows the almost-done text with the percentage, and 95 shows
                    // the preparing text. The whole block is skipped after a main-frame error, so
                    // the error message stays.
                    when {
                        newProgress < 15 -> overlayText.text = "Memuat..."
                        newProgress < 60 -> overlayText.text = "Memuat... (${newProgress}%)"
                        newProgress < 90 -> overlayText.text = "Hampir selesai... (${newProgress}%)"
                    else -> overlayText.text = "Menyiapkan halaman..."
                    }
                }
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // Useful for production debugging (filter in logcat with tag NESWA)
                consoleMessage?.let {
                    Log.d(TAG, "JS: ${it.message()} @${it.sourceId()}:${it.lineNumber()}")
                }
                return super.onConsoleMessage(consoleMessage)
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                currentUrl = url
                mainLoadFailed = false
                Log.i(TAG, "onPageStarted: $url")

                // Detect logout navigation early (before redirect to login completes)
                runCatching {
                    // runCatching keeps a malformed URL from crashing the callback. The check
                    // matches "/logout" anywhere in the path on any host, for example
                    // "/guru/logout".
                    val p = Uri.parse(url).encodedPath ?: ""
                    if (p.contains("/logout")) {
                        pendingLogoutCleanup = true
                        Log.i(TAG, "Logout detected (pageStarted): $p")
                    }
                }

                // Bring back overlay so user doesn't see a white/blank screen.
                overlay.visibility = View.VISIBLE
                overlayRetry.visibility = View.GONE
                overlayText.text = "Memuat..."

                // If loading takes too long, show retry prompt.
                // Token prevents older watchdogs from triggering after a redirect/new navigation.
                val token = ++loadToken
                // Example: a redirect from A to B starts two loads with tokens 1 and 2. When A's
                // timeout fires 15 s later it sees 1 != 2 and returns, so only B's timeout can
                // show retry.
                ui.postDelayed({
                    // Only act if this watchdog corresponds to the latest load, and overlay still visible.
                    if (token != loadToken) return@postDelayed
                    // The slow-load prompt appears only if the page hasn't committed (the overlay
                    // is still up) and no error text has already replaced the loading text.
                    if (overlay.visibility == View.VISIBLE && !mainLoadFailed) {
                        overlayText.text = "Masih memuat... cek koneksi internet"
                        overlayRetry.visibility = View.VISIBLE
                    }
                }, 15000)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                // Only show friendly error for main frame
                if (request.isForMainFrame) {
                    // Subresource failures, such as images or scripts, are only passed to super. A
                    // main-frame failure keeps the overlay up, because onPageCommitVisible won't
                    // hide it while mainLoadFailed is true.
                    mainLoadFailed = true
                    Log.e(TAG, "onReceivedError(${error.errorCode}): ${error.description}")
                    overlayText.text = "Gagal memuat (${error.errorCode}): ${error.description}"
                    overlayRetry.visibility = View.VISIBLE
                }
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                // Follows the same main-frame rule as onReceivedError: a 404 or 500 for the page
                // itself shows the status code and reason with retry, while one for an image does
                // nothing here.
                if (request.isForMainFrame) {
                    mainLoadFailed = true
                    Log.e(TAG, "onReceivedHttpError: HTTP ${errorResponse.statusCode} ${errorResponse.reasonPhrase}")
                    overlayText.text = "HTTP ${errorResponse.statusCode}: ${errorResponse.reasonPhrase}"
                    overlayRetry.visibility = View.VISIBLE
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Keep strict: if certificate invalid, cancel. Only an error for the page itself
                // shows the message; a failed subresource leaves the page as it is.
                handler.cancel()
                // The error URL is compared with both the tracked URL and the WebView's URL. The
                // request is cancelled above in either case.
                if (error.url != currentUrl && error.url != view.url) return
                mainLoadFailed = true
                Log.e(TAG, "onReceivedSslError: $error")
                overlayText.text = "Masalah SSL/sertifikat. Coba ganti jaringan atau buka via browser."
                overlayRetry.visibility = View.VISIBLE
            }

            // Returning false lets the WebView load the URL itself. Returning true means this
            // method handled it by loading another URL, blocking it, or handing it to another app.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                // A URL without a host is left to the WebView.
                val host = url.host ?: return false

                val path = url.encodedPath ?: ""

                // Mark logout navigation (then when redirect lands to /login, we hard-clear)
                if (host == "portal.example" && path.contains("/logout")) {
                    pendingLogoutCleanup = true
                    Log.i(TAG, "Logout detected: $path")
                }
                // "/admin" and "/admin/x" count as admin paths, but "/administrator" does not,
                // because it neither equals "/admin" nor starts with "/admin/".
                val isAdminPath = (path == "/admin") || path.startsWith("/admin/")

                // Allow these paths to proceed normally (login/reset/forgot), but redirect other /admin pages to /guru.
                val isAllowedAdminAuthPath = path.startsWith("/admin/login") ||
                        path.startsWith("/admin/password") ||
                        path.startsWith("/admin/forgot") ||
                        path.startsWith("/admin/reset")

                // Example: "/admin/users" on the portal host loads the guru home instead, while
                // "/admin/login/form" proceeds because it starts with an allowed prefix.
                if (host == "portal.example" && isAdminPath && !isAllowedAdminAuthPath) {
                    Log.i(TAG, "Redirect /admin -> /guru (android only): $path")
                    view.loadUrl(guruHome)
                    return true
                }

                // Every remaining portal-host URL loads in place, so only other hosts reach the
                // exam block and the external intent below.
                if (host == "portal.example") return false

                if (isInExamMode) {
                    // block external navigation in exam mode
                    Toast.makeText(this@MainActivity, "Mode ujian: link luar diblokir", Toast.LENGTH_SHORT).show()
                    return true
                }

                // Open external links in browser; a link that no installed app handles opens nothing.
                try {
                    // Hands the URL to whatever app handles ACTION_VIEW for it.
                    startActivity(Intent(Intent.ACTION_VIEW, url))
                } catch (e: ActivityNotFoundException) {
                    Log.w(TAG, "No app for $url: ${e.message}")
                }
                return true
            }

            override fun onPageCommitVisible(view: WebView, url: String) {
                super.onPageCommitVisible(view, url)
                currentUrl = url

                Log.i(TAG, "onPageCommitVisible: $url")
                // Hard-clear after logout completed and user lands at login page
                performLogoutCleanupIfNeeded(url)

                // The overlay is hidden only here. It therefore stays over error pages and over
                // any committed URL that doesn't start with baseUrl.
                if (!mainLoadFailed) {
                    // Once the visible commit occurs and we're on our domain, we can hide overlay.
                    if (url.startsWith(baseUrl)) overlay.visibility = View.GONE
                }
            }

            // Exam mode follows the final URL of each finished load: it is entered on an exam path
            // and left on any other. The isInExamMode checks keep consecutive exam pages from
            // re-running the dialog and the lock.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                currentUrl = url
                Log.i(TAG, "onPageFinished: $url (progress=${view.progress})")
                val p = Uri.parse(url).encodedPath ?: ""
                val isExam = p.startsWith(examPath)
                if (isExam && !isInExamMode) enterExamMode()
                if (!isExam && isInExamMode) exitExamMode()
            }
        }
    }
    private fun isLoginUrl(url: String): Boolean {
        if (url.isBlank()) return false
        if (!url.startsWith(baseUrl)) return false
        val p = Uri.parse(url).encodedPath ?: return false
        return p == "/" || p.startsWith("/admin/login") || p == "/login" || p.endsWith("/login")
    }

    /**
     * Both conditions must hold: a logout was seen, and the URL is a login page. The flag is
     * cleared before cleaning, so a failed cleanup step is logged but not retried.
     */
    private fun performLogoutCleanupIfNeeded(url: String) {
        if (!pendingLogoutCleanup) return
        if (!isLoginUrl(url)) return

        pendingLogoutCleanup = false

        Log.i(TAG, "Logout cleanup: clearing history/cookies/cache")

        // Clear cookies.
        runCatching {
            // null means no completion callback. flush then writes the cookie store's current
            // state to storage.
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        }.onFailure { Log.w(TAG, "Cookie clear failed: ${it.message}") }

        // Kept in a separate runCatching from the cookie step, so a failure in one still lets the
        // other run.
        runCatching {
            // Clear back stack so pressing Back can't return to protected pages.
            webView.clearHistory()
            // Clear cache and form data.
            webView.clearCache(true)
            webView.clearFormData()
        }.onFailure { Log.w(TAG, "WebView cleanup failed: ${it.message}") }

        Toast.makeText(this, "Anda harus login", Toast.LENGTH_SHORT).show()
    }

    /**
     * The window flags and immersive mode apply at once. The lock itself is requested through
     * ensureExamLocked, either after the first-time dialog is answered with either button or
     * directly on later entries.
     */
    private fun enterExamMode() {
        isInExamMode = true

        // Hide snapshot in recents, prevent screenshots
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        // Keep screen on during exam
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        applyImmersiveMode(true)

        if (!askedPinOnce) {
            askedPinOnce = true
            AlertDialog.Builder(this)
                .setTitle("Mode Ujian")
                .setMessage("Mode ujian akan mengunci aplikasi agar tidak bisa pindah ke aplikasi lain (Home/Recent).")
                .setPositiveButton("Aktifkan") { _, _ ->
                    ensureExamLocked()
                }
                .setNegativeButton("Nanti") { _, _ ->
                    ensureExamLocked()
                }
                .show()
        } else {
            ensureExamLocked()
        }
    }

    /**
     * Undoes the flags, the hidden bars and the lock from enterExamMode. askedPinOnce stays set.
     */
    private fun exitExamMode() {
        isInExamMode = false
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        applyImmersiveMode(false)
        tryStopLockTask()
    }

    /**
     * Regaining focus, for example after a dialog closes, re-hides the system bars while an exam
     * is running.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && isInExamMode) {
            // Re-apply when the window regains focus
            applyImmersiveMode(true)
        }
    }

    /**
     * Below API 30 it uses the legacy systemUiVisibility flags. From API 30 the insets controller
     * hides the status and navigation bars and lets a swipe show them briefly. If insetsController
     * is null, nothing changes on that path.
     */
    private fun applyImmersiveMode(enabled: Boolean) {
        if (enabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        )
            } else {
                window.insetsController?.apply {
                    hide(WindowInsets.Type.systemBars())
                    systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            } else {
                window.insetsController?.show(WindowInsets.Type.systemBars())
            }
        }
    }

    /**
     * Failures are logged, not thrown, so exam mode continues. ensureExamLocked later checks
     * through isActuallyLocked whether the lock took effect.
     */
    private fun tryStartLockTask() {
        try {
            startLockTask()
        } catch (e: Throwable) {
            Log.w(TAG, "startLockTask failed: ${e.message}")
        }
    }

    /**
     * Called on every exit from exam mode, including when no lock is active; any exception is
     * ignored.
     */
    private fun tryStopLockTask() {
        try {
            stopLockTask()
        } catch (_: Throwable) {
            // ignore
        }
    }

    /**
     * Any lock-task state other than NONE counts as locked, so pinned and locked both pass. An
     * exception counts as unlocked, which makes ensureExamLocked show its dialog.
     */
    private fun isActuallyLocked(): Boolean {
        return try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Falls back to the general settings screen when the security settings screen can't be
     * started.
     */
    private fun openPinSettings() {
        try {
            startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
        } catch (_: Throwable) {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    private fun ensureExamLocked() {
        tryStartLockTask()
        // Lock state is checked 800 ms after startLockTask. If it is still unlocked during an
        // exam, a non-cancelable dialog forces either a retry, which repeats this check, or
        // leaving the exam; it also opens the screen pinning settings.
        ui.postDelayed({
            // isInExamMode is read after the delay, so if the exam was left within those 800 ms,
            // neither the dialog nor the toast appears.
            if (isInExamMode && !isActuallyLocked()) {
                AlertDialog.Builder(this)
                    .setTitle("Mode Ujian wajib")
                    .setMessage(
                        "Untuk mencegah berpindah aplikasi, aktifkan 'Sematkan layar / Screen pinning'.\n\n" +
                            "Langkah umum: Pengaturan → Keamanan → Sematkan layar.\n\n" +
                            "Setelah aktif, kembali ke sini lalu klik 'Coba lagi'."
                    )
                    .setCancelable(false)
                    .setPositiveButton("Coba lagi") { _, _ ->
                        ensureExamLocked()
                    }
                    .setNegativeButton("Keluar Ujian") { _, _ ->
                        webView.loadUrl(studentHome)
                        // The student home load would also end exam mode in onPageFinished,
                        // because that path is not an exam path. This call drops the flags and the
                        // lock right away instead of waiting for that load.
                        exitExamMode()
                    }
                    .setNeutralButton("Buka Pengaturan") { _, _ ->
                        openPinSettings()
                    }
                    .show()
                return@postDelayed
            }
            // Reached only when the lock is confirmed, so the confirmation toast is never shown
            // over the dialog.
            if (isInExamMode) {
                Toast.makeText(this, "Mode ujian aktif", Toast.LENGTH_SHORT).show()
            }
        }, 800)
    }
}
