package li.ues.topfriends.system

import java.io.Serializable

/**
 * Every field starts null, so readers must handle unset values.
 */
class User : Serializable {

    var Id: String? = null
    var FbId: String? = null

    var Name: String? = null
    var ShortName: String? = null

    var ImageUrl: String? = null

}
