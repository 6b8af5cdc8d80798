/*
 * Holds one immutable latestVersion number as a data class.
 */
package li.ues.topfriends

data class ApplicationMeta(val latestVersion: Long)
