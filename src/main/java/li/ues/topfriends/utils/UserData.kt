/*
 * Holds a user id and fbDtsg token, built from an Intent or directly, plus profile fields that
 * CrawUserInfo fills in.
 */
package li.ues.topfriends.utils

import android.content.Intent

class UserData {

    var id: String? = null
    var fbDtsg: String? = null

    var name: String? = null
    var profilePicture: String? = null
    var alias: String? = null

    constructor(data: Intent) {

        // Missing extras become empty strings, so isOk later returns false instead of throwing on
        // null.
        this.id = data.getStringExtra("id") ?: ""
        this.fbDtsg = data.getStringExtra("fbDtsg") ?: ""
    }

    constructor(id: String, fbDtsg: String) {
        this.id = id
        this.fbDtsg = fbDtsg
    }

    fun isOk(): Boolean {
        return (this.id!!.length > 2 && this.fbDtsg!!.length > 0)
    }

    fun exists(): Boolean {
        return (this.name != null && this.name!!.length > 0)
    }
}
