package li.ues.topfriends.system

import java.io.Serializable

data class Thread(
    var OtherUserId: String,
    var Participants: List<User>,
    var MessageCount: Long,
    var OtherUser: User
) : Serializable {

    override fun toString(): String {
        // super is Any's toString, so output starts with class name and hash; a null Name prints
        // as "null".
        return super.toString() + " " + String.format("%s - %s - %d", OtherUser.Name, OtherUserId, MessageCount)
    }

}
