/*
 * Checks rules that need no server: how a page's HTML becomes a UserData, which addresses
 * facebookUrl reroutes, which string plural picks for a count, and how ImageVariables sizes the
 * image.
 */
package li.ues.topfriends

import android.content.Intent

import li.ues.topfriends.system.ConfiguredImageMeta
import li.ues.topfriends.system.ImageVariables
import li.ues.topfriends.utils.UserData

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun signedInPageNeedsIdAndToken() {
        // Both patterns match here, yet USER_ID "0" fails isOk(). Without the token, isUserOnHtml
        // gives null, and an Intent with no extras also fails isOk().
        assertFalse(Utils.isUserOnHtml("""{"USER_ID":"0"}<input name="fb_dtsg" value="AQH">""")!!.isOk())
        assertNull(Utils.isUserOnHtml("""{"USER_ID":"100001"}"""))
        assertFalse(UserData(Intent()).isOk())
    }

    @Test
    fun onlyFacebookAddressesGoToTheStandIn() {
        // This test sets the property itself, so the finally block clears it to keep it from
        // reaching other tests.
        System.setProperty("facebook.url", "http://127.0.0.1:8099/")
        try {
            assertEquals("http://127.0.0.1:8099/login/", Utils.facebookUrl("https://web.facebook.com/login/"))
            assertEquals("https://graph.facebook.com/1/picture", Utils.facebookUrl("https://graph.facebook.com/1/picture"))
        } finally {
            System.clearProperty("facebook.url")
        }
    }

    @Test
    fun countTextFollowsTheCount() {
        val context = RuntimeEnvironment.getApplication()
        // The counts 1, 2 and 0 reach the singular, plural and none strings in turn.
        assertEquals(listOf("1 mensagem", "2 mensagens", "Nenhuma mensagem"), listOf(1L, 2L, 0L).map {
            Utils.plural(context, it, R.string.sing_messages, R.string.plur_messages, R.string.none_messages)
        })
    }

    @Test
    fun imageSizeFollowsTheChoices() {
        val variables = ImageVariables.fromMeta(ConfiguredImageMeta(10, 3, true, arrayListOf()))
        // 10 friends in 3 columns need 4 lines, which is 10/3 rounded up.
        assertEquals(4L, variables.lines)
        // Scaling by 2.0 must double targetWidth, within 0.001.
        assertEquals(2 * variables.targetWidth, variables.scale(2.0).targetWidth, 0.001)
    }
}
