/*
 * Gathers the app's HTTP calls and its page parsing. getUrl and newRawPostUrl both go through
 * request, which first routes the address through facebookUrl and then attaches the cookies that
 * Global.current.cookies holds for the routed address. Because of that order, a server named by
 * the facebook.url property receives the cookies kept for it. isUserOnHtml pulls the signed-in id
 * and the fb_dtsg token from a page, and plural picks a count string.
 */
package li.ues.topfriends

import android.content.Context

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import li.ues.topfriends.utils.UserData

object Utils {
    const val TYPE_FORM = "application/x-www-form-urlencoded"

    private const val FACEBOOK = "https://web.facebook.com/"
    const val USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3833.0 Safari/537.36"

    /**
     * The address to use for url: the Java system property facebook.url, when set, takes the
     * place of https://web.facebook.com/.
     */
    fun facebookUrl(url: String): String {
        val target = System.getProperty("facebook.url")
        return if (target != null && url.startsWith(FACEBOOK)) target.trimEnd('/') + "/" + url.substring(FACEBOOK.length) else url
    }

    fun getUrl(url: String, timeoutSeconds: Int = 30): String? = request(url, timeoutSeconds, null, null)

    fun newRawPostUrl(url: String, contentType: String, body: String): String? = request(url, 30, contentType, body)

    /**
     * Sends the cookies held for the address; the body comes back on HTTP 200, null otherwise.
     */
    private fun request(url: String, timeoutSeconds: Int, contentType: String?, body: String?): String? {
        val address = facebookUrl(url)
        return try {
            val connection = URL(address).openConnection() as HttpURLConnection
            // Seconds become milliseconds, so 30 gives 30000 for both connecting and reading.
            connection.connectTimeout = timeoutSeconds * 1000
            connection.readTimeout = timeoutSeconds * 1000
            connection.setRequestProperty("User-Agent", USER_AGENT)
            // Looked up with the routed address rather than url, so cookies follow wherever the
            // request actually goes.
            Global.current.cookies.getCookie(address)?.let { connection.setRequestProperty("Cookie", it) }
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Any status other than 200 gives null, as does any IOException below, so callers see
            // a refused connection and an error page the same way.
            if (connection.responseCode == 200) connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) } else null
        } catch (e: IOException) {
            null
        }
    }

    fun isUserOnHtml(html: String): UserData? {
        // Both matches are required, or the result is null. A page with USER_ID "0" still parses,
        // and isOk() on the UserData is what rejects it, as RulesTest shows.
        val id = Regex("\"USER_ID\":\"([^\"]*)\"").find(html) ?: return null
        val fbDtsg = Regex("name=\"fb_dtsg\" value=\"([^\"]*)\"").find(html) ?: return null
        return UserData(id.groupValues[1], fbDtsg.groupValues[1])
    }

    /**
     * A count of 1 picks singular, a count above 1 picks plural, and 0 or a negative count picks
     * none; count is also the format argument.
     */
    fun plural(context: Context, count: Long, singular: Int, plural: Int, none: Int): String =
            context.getString(if (count == 1L) singular else if (count > 1L) plural else none, count)
}
