/*
 * A callback type that receives the clicked view and its item of type T.
 */
package li.ues.topfriends

import android.view.View

interface OnItemClickListener<T> {
    fun onClick(v: View, o: T)
}
