/*
 * Shows a list of Thread objects as rows with the other user's short name, a pluralized message
 * count and a round avatar loaded by Glide. A newly inflated row caches its child views as tags,
 * so a recycled row skips the lookups. The click listener is read at click time, so it can be set
 * before or after rows are built.
 */
package li.ues.topfriends

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import li.ues.topfriends.system.Thread

class ArrayAdapterItem(var mContext: Context, var layoutResourceId: Int, data: List<Thread>) :
        ArrayAdapter<Thread>(mContext, layoutResourceId, data) {

    var listener: OnItemClickListener<Thread>? = null
    /**
     * Rows are read from this list, so reassigning it does not change the count that ArrayAdapter
     * keeps from the constructor list.
     */
    var items: List<Thread> = data

    //Method used to set the click event
    fun setOnItemClickListener(listener: OnItemClickListener<Thread>) {
        this.listener = listener
    }

    override fun getView(position: Int, originalView: View?, parent: ViewGroup): View {
        val row: View
        //check to see if the reused view is null or not, if is not null then reuse it
        if (originalView == null) {
            // mContext must be an Activity, or this cast throws.
            row = (mContext as Activity).layoutInflater.inflate(layoutResourceId, parent, false)
            // Each child is tagged under its own id, and getView reads these tags later. A
            // recycled row must therefore come from this same layout.
            row.setTag(R.id.thread_picture, row.findViewById(R.id.thread_picture))
            row.setTag(R.id.thread_counter, row.findViewById(R.id.thread_counter))
            row.setTag(R.id.thread_name, row.findViewById(R.id.thread_name))

        } else {
            //if not null, we already have the findViewById, directly reuse it.
            row = originalView
        }

        //get the current Thread object
        val objectItem: Thread = items[position]
        val pictureView : ImageView = row.getTag(R.id.thread_picture) as ImageView
        val messageCounterView : TextView = row.getTag(R.id.thread_counter) as TextView
        val messageTitleView : TextView = row.getTag(R.id.thread_name) as TextView

        messageTitleView.text = objectItem.otherUser.shortName
        // Utils.plural picks the singular, plural or none string from messageCount.
        messageCounterView.text = Utils.plural(mContext, objectItem.messageCount,
                R.string.sing_messages, R.string.plur_messages, R.string.none_messages)

        Glide.with(mContext)
                .load(objectItem.otherUser.imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.logo)
                .into(pictureView)

        // The listener is replaced on every bind, so a recycled row reports the Thread it shows
        // now.
        row.setOnClickListener {
            if (listener != null) {
                listener!!.onClick(it, objectItem)
            }
        }
        return row
    }
}
