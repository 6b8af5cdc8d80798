/*
 * Runs Utils.isUserOnHtml on the first argument off the main thread and returns its UserData, or
 * null. At least one argument is required.
 */
package li.ues.topfriends

import android.os.AsyncTask

import li.ues.topfriends.utils.UserData

internal open class AsyncCheckHtml : AsyncTask<String, Int, UserData>() {

    override fun doInBackground(vararg params: String): UserData? {

        return Utils.isUserOnHtml(params[0])
    }
}
