package li.ues.topfriends.system

import java.io.Serializable

/**
 * Keeps a sorted copy; threads with equal message counts stay in their given order.
 */
class ImageMeta(threads: List<Thread>) : Serializable{
    var threads: MutableList<Thread> = ArrayList()
    var removedThreads: MutableList<Thread> = ArrayList()

    init {
        // Threads with the most messages come first
        this.threads.addAll(threads.sortedBy { -it.messageCount })
    }
}
