package li.ues.topfriends

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import java.io.File

import li.ues.topfriends.system.ConfiguredImageMeta
import li.ues.topfriends.system.ImageMeta
import li.ues.topfriends.utils.UserData

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The screens from the inbox fetch to the finished image, as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class ChainTest : WithFacebookStandIn() {
    /**
     * The application context, used to build Intents outside an activity.
     */
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Shared by both failure cases: PreImageActivity finishes by itself, shows the
     * retries-exceeded status and starts no further screen.
     */
    private fun assertPreImageGivesUp() {
        val activity = Robolectric.buildActivity(PreImageActivity::class.java).setup().get()
        waitFor { activity.isFinishing }

        assertEquals(activity.getString(R.string.pre_image_retries_exceeded), activity.findViewById<TextView>(R.id.status).text.toString())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun preImageFetchesOneToOneThreads() {
        signIn(standIn)
        MainActivity.userData = Utils.isUserOnHtml(Utils.getUrl("https://web.facebook.com/")!!)
        val activity = Robolectric.buildActivity(PreImageActivity::class.java).setup().get()
        waitFor { activity.isFinishing }

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ConfigurarImagemActivity::class.java.name, next.component!!.className)
        val meta = next.getSerializableExtra("data") as ImageMeta
        assertEquals(listOf("Bruno Lima", "Carla Dias", "Fábio Reis", "Gabi Nunes"), meta.threads.map { it.otherUser.name })
        // Names and counts are paired index by index, from Bruno Lima with 120 down to Gabi Nunes
        // with 1.
        assertEquals(listOf(120L, 45L, 7L, 1L), meta.threads.map { it.messageCount })
    }

    @Test
    fun preImageGivesUpPastRetryLimit() {
        MainActivity.userData = UserData("100001", "AQH7token:42")
        // The session is well formed but the server is stopped, so every request fails until the
        // retry limit is reached.
        standIn.stop()
        assertPreImageGivesUp()
    }

    @Test
    fun preImageWithoutSessionCloses() {
        // Having no session at all ends the same way as an unreachable server.
        MainActivity.userData = null
        assertPreImageGivesUp()
    }

    @Test
    fun configurarMovesFriendsAndPassesChoices() {
        val intent = Intent(context, ConfigurarImagemActivity::class.java)
                .putExtra("data", ImageMeta(listOf(thread("Gabi", 1), thread("Bruno", 120), thread("Carla", 45))))
        val activity = Robolectric.buildActivity(ConfigurarImagemActivity::class.java, intent).setup().get()
        // The pager opens on its middle page, the kept friends, which is index 1 of removed, kept
        // and options.
        assertEquals(1, activity.findViewById<ViewPager>(R.id.pager).currentItem)
        val kept = activity.findViewById<GridView>(R.id.thread_list)
        val removed = activity.findViewById<GridView>(R.id.thread_list_removed)
        fun names(grid: GridView) = (0 until grid.adapter.count).map { grid.adapter.getView(it, null, grid).findViewById<TextView>(R.id.thread_name).text.toString() }
        // Clicks a fresh row from getView, which relies on the adapter attaching its click
        // listener to every view it builds.
        fun click(grid: GridView, position: Int) = grid.adapter.getView(position, null, grid).performClick()

        // The kept grid is ordered by count, so Bruno with 120 comes first, and his counter uses
        // the plural form that RulesTest checks.
        val row = kept.adapter.getView(0, null, kept)
        assertEquals("Bruno", row.findViewById<TextView>(R.id.thread_name).text.toString())
        assertEquals("120 mensagens", row.findViewById<TextView>(R.id.thread_counter).text.toString())

        // Trace: kept starts as Bruno, Carla, Gabi. Clicking index 2 moves Gabi, and clicking
        // index 0 then moves Bruno, leaving Carla. Removed lists Bruno before Gabi, so it is
        // ordered by count rather than by click order.
        click(kept, 2)
        click(kept, 0)
        assertEquals(listOf("Carla"), names(kept))
        assertEquals(listOf("Bruno", "Gabi"), names(removed))
        // Index 0 of removed is Bruno, who goes back ahead of Carla because he has the higher
        // count.
        click(removed, 0)
        assertEquals(listOf("Bruno", "Carla"), names(kept))
        assertEquals(listOf("Gabi"), names(removed))

        // Three columns, five friends and no ranking, which arrive below as columns 3, maxFriends
        // 5 and showRanking false.
        for (id in listOf(R.id.tres_colunas, R.id.cinco_amigos, R.id.mostrar_ranking_nao)) {
            activity.findViewById<View>(id).performClick()
        }
        activity.findViewById<View>(R.id.finalizar).performClick()

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(FinalizarActivity::class.java.name, next.component!!.className)
        val meta = next.getSerializableExtra("data") as ConfiguredImageMeta
        assertEquals(listOf(5L, 3L, false), listOf(meta.maxFriends, meta.columns, meta.showRanking))
        assertEquals(listOf("Bruno", "Carla"), meta.threads.map { it.otherUser.name })
        // The screen finishes itself once it has passed the choices on.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun configurarWithoutDataCloses() {
        val activity = Robolectric.buildActivity(ConfigurarImagemActivity::class.java).setup().get()

        assertTrue(activity.isFinishing)
        // Missing data shows the generic error toast and reports an exception, which the
        // Crashlytics stub writes to the log.
        assertEquals(activity.getString(R.string.finalizar_generic_error), ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowLog.getLogsForTag("Crashlytics").isEmpty())
    }

    @Test
    fun finalizarRendersRankingAndFinalizadoShowsIt() {
        // maxFriends is 2 with ranking on, so of the three threads only Bruno (120) and Carla (45)
        // should reach the page, numbered 1 and 2.
        val meta = ConfiguredImageMeta(2, 2, true, arrayListOf(thread("Gabi Nunes", 1), thread("Bruno Lima", 120), thread("Carla Dias", 45)))
        val intent = Intent(context, FinalizarActivity::class.java).putExtra("data", meta)
        val activity = Robolectric.buildActivity(FinalizarActivity::class.java, intent).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
        // The page is loaded as data rather than as a URL, so the test reads it back from
        // lastLoadData.
        waitFor { webView.lastLoadData != null }

        // The data arrives Base64-encoded, and decoding it gives the page source.
        val page = String(Base64.decode(webView.lastLoadData.data, Base64.DEFAULT))
        val bruno = page.indexOf("Bruno Lima")
        // The range check fails if Bruno is missing, if Carla is missing (an indexOf of -1 leaves
        // the range empty), or if Bruno comes after Carla.
        assertTrue(bruno in 0 until page.indexOf("Carla Dias"))
        assertFalse(page.contains("Gabi"))
        assertTrue(page.contains("120 mensagens") && page.contains("45 mensagens"))
        assertTrue(page.contains(">1</text>") && page.contains(">2</text>"))
        // No ${ sequence may be left in the page.
        assertFalse(page.contains("\${"))

        var drawnOn: java.lang.Thread? = null
        // Replacing the background records which thread draws the WebView when the page is
        // captured.
        activity.findViewById<WebView>(R.id.webView).background = object : ColorDrawable(Color.WHITE) {
            override fun draw(canvas: Canvas) {
                drawnOn = java.lang.Thread.currentThread()
                super.draw(canvas)
            }
        }
        // The page script calls R.done on the WebView's bridge thread; the drawing must still run on the main thread.
        java.lang.Thread { (webView.getJavascriptInterface("R") as RenderJavaScriptInterface).done("100", "100", "{}") }.apply { start(); join() }
        // Finishing comes after the capture has been written and the next screen started.
        waitFor { activity.isFinishing }
        assertEquals(Looper.getMainLooper().thread, drawnOn)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(FinalizadoActivity::class.java.name, next.component!!.className)
        // The image goes to bitmap.jpg in the cache folder, and that file must not be empty.
        assertEquals(File(activity.cacheDir, "bitmap.jpg").absolutePath, next.getStringExtra("bitmap"))
        assertTrue(File(next.getStringExtra("bitmap")!!).length() > 0)

        val done = Robolectric.buildActivity(FinalizadoActivity::class.java, next).setup().get()
        // FinalizadoActivity decodes that file; if the decode gave nothing, the cast to
        // BitmapDrawable would fail.
        assertNotNull((done.findViewById<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap)
    }
}
