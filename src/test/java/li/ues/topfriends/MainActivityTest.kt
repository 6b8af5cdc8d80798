package li.ues.topfriends

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : WithFacebookStandIn() {
    /**
     * Only VISIBLE counts, so GONE and INVISIBLE both read as hidden.
     */
    private fun visible(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun signedInUserIsShownAndStartOpensPreImage() {
        signIn(standIn)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The start button appears only after the check and the profile crawl have both finished.
        waitFor { visible(activity, R.id.start) }

        assertEquals("Ana Souza", activity.findViewById<TextView>(R.id.name).text.toString())
        assertEquals("AQH7token:42", MainActivity.userData!!.fbDtsg)
        assertFalse(visible(activity, R.id.login))
        // meta.json in the storage folder names version 2, above the app's 1
        assertTrue(visible(activity, R.id.update))
        // The Analytics stub logs every hit, and MainActivity must have sent one that names its
        // class.
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.contains("Loaded~li.ues.topfriends.MainActivity") })

        activity.findViewById<View>(R.id.start).performClick()
        assertEquals(PreImageActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun signInThroughLoginActivity() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { visible(main, R.id.login) }
        assertEquals(main.getString(R.string.main_signed_out), main.findViewById<TextView>(R.id.status).text.toString())

        main.findViewById<View>(R.id.login).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        val login = Robolectric.buildActivity(LoginActivity::class.java, request.intent).setup().get()
        val webView = shadowOf(login.findViewById<WebView>(R.id.webView))
        assertEquals(standIn.url + "login/", webView.lastLoadedUrl)
        val page = webView.getJavascriptInterface("HtmlViewer") as LoginActivity

        // Signed out, the home page carries USER_ID "0"; settle lets that check finish so the test
        // can show that LoginActivity stays open.
        page.showHtml(Utils.getUrl("https://web.facebook.com/")!!)
        settle()
        assertFalse(login.isFinishing)

        // Signing in only now makes the same fetch return the signed-in page, with the id and
        // token.
        signIn(standIn)
        page.showHtml(Utils.getUrl("https://web.facebook.com/")!!)
        waitFor { login.isFinishing }
        val result = shadowOf(login).resultIntent
        assertEquals("100001", result.getStringExtra("id"))
        assertEquals("AQH7token:42", result.getStringExtra("fbDtsg"))

        // Delivers the login result as the platform would, which takes MainActivity through
        // onActivityResult into crawl.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result)
        waitFor { visible(main, R.id.start) }
        assertEquals("Ana Souza", main.findViewById<TextView>(R.id.name).text.toString())
    }
}
