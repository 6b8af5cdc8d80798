/*
 * Loading screen that, once MainActivity's user data is present, requests the Messenger inbox
 * thread list. It turns each one-to-one conversation into a Thread with its participants and
 * message count, then hands the resulting ImageMeta to ConfigurarImagemActivity. onCreate starts
 * the logo animation and banner ad, then runs an AsyncTask whose doInBackground does the request,
 * parsing and retries on a worker thread. That thread changes the screen only through setStatus
 * and die, which both post to the UI thread. Missing user data or repeated failures show a
 * message, wait five seconds and close the activity.
 */
package li.ues.topfriends

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.Html
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.gson.JsonObject
import com.google.gson.JsonStreamParser

import java.util.concurrent.atomic.AtomicInteger

import li.ues.topfriends.system.ImageMeta
import li.ues.topfriends.system.User

class PreImageActivity : GenericActivity()
{
    private val index = AtomicInteger(0)

    /**
     * The background task can call this because the update is posted to the UI thread; the string
     * is rendered as HTML, with the flag-taking overload on Android N and later.
     */
    protected fun setStatus(str: String)
    {
        runOnUiThread()
        {
            val view = findViewById<TextView>(R.id.status)

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            {
                view.text = Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY)
            }
            else
            {
                @Suppress("DEPRECATION")
                view.text = Html.fromHtml(str)
            }
        }
    }

    /**
     * A missing object or key yields null. A member that is not a primitive throws inside the try,
     * so it also yields null.
     */
    fun getStringMember(jsonObject: JsonObject?, key: String): String?
    {
        return try
        {
            if (jsonObject == null || jsonObject.isJsonNull())
            {
                null
            }
            else
            {
                jsonObject.getAsJsonPrimitive(key)?.asString
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
            null
        }
    }

    /**
     * Posts finish() to the UI thread so the background task can close the screen.
     */
    protected fun die()
    {
        runOnUiThread()
        {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pre_image)

        findViewById<ImageView>(R.id.logo).apply()
        {
            val animation = AnimationUtils.loadAnimation(this@PreImageActivity, R.anim.newanim)
            startAnimation(animation)
        }

        val mAdView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        val animation = AnimationUtils.loadAnimation(applicationContext, R.anim.newanim)
        findViewById<ImageView>(R.id.logo).animation = animation

        setStatus(getString(R.string.pre_image_status2))

        object : AsyncTask<Void, Void, ImageMeta?>()
        {
            // Counts failed attempts; it is a field of the task object, so it survives the
            // recursive retries of doInBackground.
            var retries: Int = 0

            override fun doInBackground(vararg params: Void): ImageMeta?
            {
                // Worked count: each failure increments retries and recurses, so requests run with
                // retries 0, 1, 2 and 3, and the call made after the fourth failure (retries 4)
                // gives up without another request.
                if (retries > 3)
                {
                    setStatus(getString(R.string.pre_image_retries_exceeded))
                    logError("3 erros ao contactar o Facebook")
                    try
                    {
                        // The pause gives the user time to read the message before die() closes
                        // the screen.
                        Thread.sleep(5000)
                    }
                    catch (e: Exception)
                    {
                    }
                    die()
                    return null
                }
                // Without the user data there is no fb_dtsg token to send, so the screen shows an
                // error and closes after five seconds.
                if (MainActivity.userData == null)
                {
                    setStatus(getString(R.string.pre_image_retries_exceeded))
                    logError("MainActivity.userData is null")
                    try
                    {
                        Thread.sleep(5000)
                    }
                    catch (e: Exception)
                    {
                    }
                    die()
                    return null
                }
                else
                {
                    setStatus(getString(R.string.pre_image_status3))
                    // Fetch the inbox thread list through the Messenger GraphQL batch endpoint
                    val str = Utils.newRawPostUrl("https://web.facebook.com/api/graphqlbatch/", Utils.TYPE_FORM, "batch_name=MessengerGraphQLThreadlistFetcher&fb_dtsg=" + MainActivity.userData!!.fbDtsg + "&queries=%7B%22aaaa%22%3A%7B%22doc_id%22%3A%222317390158348586%22%2C%22query_params%22%3A%7B%22limit%22%3A50%2C%22before%22%3Anull%2C%22tags%22%3A%5B%22INBOX%22%5D%2C%22isWorkUser%22%3Afalse%2C%22includeDeliveryReceipts%22%3Atrue%2C%22includeSeqID%22%3Afalse%7D%7D%7D")
                    // A null body counts as a failed request: wait five seconds and try again.
                    if (str == null)
                    {
                        retries++
                        setStatus(String.format(getString(R.string.pre_image_status4), "$retries"))
                        logError("Erro ao contactar o Facebook")
                        try
                        {
                            Thread.sleep(5000)
                        }
                        catch (e: Exception)
                        {
                        }
                        // Retry; the retry counter above stops the recursion
                        return doInBackground(*params)
                    }
                    else
                    {
                        index.set(0)
                        try
                        {
                            val jsonStream = JsonStreamParser(str)
                            var target: JsonObject? = null
                            // The response holds several JSON documents; keep the last one with the query result
                            while (jsonStream.hasNext())
                            {
                                val element = jsonStream.next()
                                if (element.isJsonObject)
                                {
                                    if (element.asJsonObject.has("aaaa"))
                                    {
                                        target = element.asJsonObject
                                    }
                                }
                            }
                            // If no document held the query key, nothing is started and the task
                            // ends with null.
                            if (target != null)
                            {
                                // A missing object along this path throws, and the outer catch
                                // counts it as a retry.
                                val jsonthreads = target.getAsJsonObject("aaaa").getAsJsonObject("data").getAsJsonObject("viewer").getAsJsonObject("message_threads").getAsJsonArray("nodes")
                                val threadslist = ArrayList<li.ues.topfriends.system.Thread>()
                                for (element in jsonthreads)
                                {
                                    // A malformed thread is printed and skipped, so one bad entry
                                    // does not fail the whole list.
                                    try
                                    {
                                        val elem = element.asJsonObject
                                        val users = elem.getAsJsonObject("all_participants").getAsJsonArray("edges")
                                        // If this is null, no participant can match it, so the
                                        // thread is dropped below.
                                        val otherUserId = getStringMember(elem.getAsJsonObject("thread_key"), "other_user_id")
                                        val userslist = ArrayList<User>(users.size())
                                        for (user in users)
                                        {
                                            val messagingActor = user.asJsonObject.getAsJsonObject("node").getAsJsonObject("messaging_actor")
                                            val participant = User()
                                            participant.id = getStringMember(messagingActor, "id")
                                            participant.name = getStringMember(messagingActor, "name")
                                            if (participant.name != null)
                                                participant.name = participant.name!!.trim()
                                            participant.shortName = getStringMember(messagingActor, "short_name")
                                            // When short_name is missing but name is present, the
                                            // trimmed full name is reused; otherwise the short
                                            // name itself is trimmed.
                                            if (participant.shortName == null && participant.name != null)
                                                participant.shortName = participant.name
                                            else
                                                participant.shortName = participant.shortName!!.trim()
                                            // If big_image_src is absent, getStringMember receives
                                            // null and imageUrl stays null.
                                            participant.imageUrl = getStringMember(messagingActor.getAsJsonObject("big_image_src"), "uri")
                                            userslist.add(participant)
                                        }
                                        // Only one-to-one threads whose other participant is known are kept
                                        val otherUser = userslist.firstOrNull { u -> u.id == otherUserId }
                                        // size < 3 admits only threads with at most two
                                        // participants, such as the user and one friend; a group
                                        // of three or more is skipped.
                                        if (otherUser != null && otherUserId != null && userslist.size < 3)
                                        {
                                            // Threads whose other user has no name or an empty
                                            // name are left out.
                                            if (otherUser.name != null && otherUser.name != "")
                                                // A missing messages_count makes asLong throw, so
                                                // the catch below skips the thread.
                                                threadslist.add(li.ues.topfriends.system.Thread(otherUserId, userslist.toList(), elem["messages_count"].asLong, otherUser))
                                        }
                                    }
                                    catch (e: Exception)
                                    {
                                        e.printStackTrace()
                                        continue
                                    }
                                }
                                // The collected threads, possibly an empty list, are wrapped for
                                // the next screen.
                                val data = ImageMeta(threadslist)
                                val intent = Intent(this@PreImageActivity, ConfigurarImagemActivity::class.java)
                                // The list travels under the key "data".
                                intent.putExtra("data", data)
                                startActivity(intent)
                                // Closing this screen means back navigation from the next one
                                // skips the loading step.
                                finish()
                            }
                        }
                        catch (e: Exception)
                        {
                            // Parsing failures use up the same retry budget as network failures.
                            e.printStackTrace()
                            retries++
                            setStatus(String.format(getString(R.string.pre_image_status4), "$retries"))
                            logError("Erro no resultado do Facebook")
                            return doInBackground(*params)
                        }
                    }
                }
                // Every path returns null; the next screen is started directly from the worker
                // thread, not from a task result.
                return null
            }
        }
        .execute()
    }
}
