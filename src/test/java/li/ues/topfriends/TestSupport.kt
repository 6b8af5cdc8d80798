package li.ues.topfriends

import android.os.AsyncTask
import android.os.Looper

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.FutureTask

import li.ues.topfriends.system.Thread
import li.ues.topfriends.system.User

import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf

import stubs.facebook.FacebookStandIn

/** Starts the Facebook stand-in for each test and points the app at it. */
abstract class WithFacebookStandIn {
    protected val standIn = FacebookStandIn()

    @Before
    fun pointAtStandIn() {
        System.setProperty("facebook.url", standIn.url)
    }

    @After
    fun stopStandIn() {
        standIn.stop()
        System.clearProperty("facebook.url")
        Global.current.cookies.removeAllCookies(null)
    }
}

/** Runs the main looper until the condition holds, as the app's background tasks post to it. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        java.lang.Thread.sleep(10)
    }
}

/** Lets every AsyncTask started so far finish and deliver its result. */
fun settle() {
    FutureTask<Unit> {}.also { AsyncTask.SERIAL_EXECUTOR.execute(it) }.get()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Signs in to the stand-in as the login WebView would, keeping its cookies where the app reads them. */
fun signIn(standIn: FacebookStandIn) {
    val connection = URL(standIn.url + "login/").openConnection() as HttpURLConnection
    connection.instanceFollowRedirects = false
    connection.doOutput = true
    connection.outputStream.use { it.write("email=ana%40example.com&pass=segredo".toByteArray()) }
    connection.headerFields.filterKeys { "Set-Cookie".equals(it, true) }.values.flatten().forEach { Global.current.cookies.setCookie(standIn.url, it) }
}

fun thread(name: String, messageCount: Long): Thread {
    val user = User().apply {
        id = name
        this.name = name
        shortName = name.substringBefore(' ')
        imageUrl = "http://127.0.0.1:1/$id.png"
    }
    return Thread(name, listOf(user), messageCount, user)
}
