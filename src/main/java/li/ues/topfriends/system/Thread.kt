package li.ues.topfriends.system

import java.io.Serializable

data class Thread(
    var otherUserId: String,
    var participants: List<User>,
    var messageCount: Long,
    var otherUser: User
) : Serializable {

    override fun toString(): String {
        // super is Any's toString, so output starts with class name and hash; a null name prints
        // as "null".
        return super.toString() + " " + String.format("%s - %s - %d", otherUser.name, otherUserId, messageCount)
    }

}
