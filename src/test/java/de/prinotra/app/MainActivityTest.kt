/*
 * Checks under Robolectric that MainActivity shows, as its content view, a WebView that loaded the
 * bundled public/index.html, with the title_activity_main string as its title.
 */
package de.prinotra.app

import android.webkit.WebView
import de.zalrolin.app4104758.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnTheBundledWebPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The cast fails the test if the content view is not a WebView.
        val webView = shadowOf(activity).contentView as WebView
        assertEquals("file:///android_asset/public/index.html", shadowOf(webView).lastLoadedUrl)
        assertEquals(activity.getString(R.string.title_activity_main), activity.title.toString())
    }
}
