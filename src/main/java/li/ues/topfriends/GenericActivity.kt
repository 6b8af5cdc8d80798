/*
 * Base activity that reports analytics: onCreate takes the application's shared tracker and sends
 * a screen view named after the concrete subclass, and the two log methods send Action or Error
 * events through the same tracker.
 */
package li.ues.topfriends

import android.app.Activity
import android.os.Bundle

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

open class GenericActivity : Activity()
{
    protected var mTracker: Tracker? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        mTracker = (application as TheApplication).getDefaultTracker()
        mTracker!!.setScreenName("Loaded~${this.javaClass.name}")
        mTracker!!.send(HitBuilders.ScreenViewBuilder().build())
    }

    /**
     * Call only after onCreate; mTracker is null before then and the !! would throw.
     */
    fun logAction(action: String)
    {
        mTracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction(action).build())
    }

    fun logError(type: String)
    {
        mTracker!!.send(HitBuilders.EventBuilder().setCategory("Error").setAction(type).build())
    }
}
