package li.ues.topfriends

import android.app.Activity
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

/**
 * Pages over the views that the layout already holds inside the pager: removed friends, kept
 * friends and the options.
 */
class WizardPagerAdapter(activity: Activity) : PagerAdapter() {
    private val pages = intArrayOf(R.id.page_removed, R.id.page_kept, R.id.page_options).map { activity.findViewById<View>(it) }

    override fun instantiateItem(container: ViewGroup, position: Int): Any = pages[position]

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
    }

    override fun getCount(): Int = pages.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`
}
