/*
 * Runs as an AsyncTask that fetches chat user info for the id in the given UserData and fills in
 * its name, alias and a 256-pixel picture URL. It returns the same object after a parsed reply, or
 * null when the fetch gives nothing, the reply lacks the id or parsing fails.
 */
package li.ues.topfriends.utils

import android.os.AsyncTask
import li.ues.topfriends.Utils
import org.json.JSONException
import org.json.JSONObject

open class CrawUserInfo : AsyncTask<UserData, Int, UserData>() {

    override fun doInBackground(vararg params: UserData): UserData? {
        val data = params[0]

        val urlInfo = "https://web.facebook.com/chat/user_info/?ids[0]=" + data.id!!

        val json = Utils.getUrl(urlInfo)

        // The contains check is a cheap guard that the reply mentions this id before any parsing.
        if (json != null && json.contains(data.id!!)) {
            try {

                // strip the infinite-loop prefix that guards the JSON response
                val response = json.replace("for (;;);", "").replace("for(;;);", "")

                // The profile sits under two nested payload objects, then under profiles keyed by
                // the id.
                val users = JSONObject(response)
                        .getJSONObject("payload")
                        .getJSONObject("payload")

                val profiles = users.getJSONObject("profiles")

                val user = profiles.getJSONObject(data.id!!)

                val name = user.getString("name")
                val alias = user.getString("vanity")
                val picture = "https://graph.facebook.com/" + data.id + "/picture?width=256"


                if (name != null && alias != null) {
                    data.name = name
                    data.profilePicture = picture
                    data.alias = alias
                }

                return data

            } catch (e: JSONException) {
                println(e.message)
            }

        }
        // Also reached after a JSONException, which is only printed.
        return null
    }

}
