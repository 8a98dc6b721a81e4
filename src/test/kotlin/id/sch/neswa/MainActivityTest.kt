package id.sch.neswa

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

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
    }
}
