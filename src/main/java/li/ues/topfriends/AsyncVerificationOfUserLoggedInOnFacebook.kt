/*
 * Fetches the Facebook web home page off the main thread and extracts UserData from it. Progress 1
 * is published before the fetch and 2 once HTML arrives.
 */
package li.ues.topfriends

import android.os.AsyncTask

import li.ues.topfriends.utils.UserData

internal open class AsyncVerificationOfUserLoggedInOnFacebook : AsyncTask<String, Int, UserData>() {

    override fun doInBackground(vararg params: String): UserData? {

        publishProgress(1)
        var userInfos: UserData? = null
        var html = Utils.getUrl("https://web.facebook.com/", 10)

        if (html != null) {
            publishProgress(2)
            userInfos = Utils.isUserOnHtml(html)
        }

        // This is null when the fetch returns nothing or no user is found.
        return userInfos
    }


}
