/*
 * Serializable holder for a user's ids, display names and image URL.
 */
package li.ues.topfriends.system

import java.io.Serializable

class User : Serializable {

    var id: String? = null
    var fbId: String? = null

    var name: String? = null
    var shortName: String? = null

    var imageUrl: String? = null

}
