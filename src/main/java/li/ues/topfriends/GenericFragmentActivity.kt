/*
 * The same analytics base as GenericActivity, for FragmentActivity subclasses: onCreate takes the
 * application's tracker and sends a screen view named "Loaded~" plus the subclass name. logAction
 * and logError then send Action or Error category events, so they must run after onCreate.
 */
package li.ues.topfriends

import android.annotation.SuppressLint
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

@SuppressLint("Registered")
open class GenericFragmentActivity : FragmentActivity()
{
    protected var mTracker: Tracker? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // The cast throws ClassCastException if the application object is not a TheApplication.
        mTracker = (application as TheApplication).getDefaultTracker()
        mTracker!!.setScreenName("Loaded~${this.javaClass.name}")
        mTracker!!.send(HitBuilders.ScreenViewBuilder().build())
    }

    fun logAction(action: String)
    {
        mTracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction(action).build())
    }

    fun logError(type: String)
    {
        mTracker!!.send(HitBuilders.EventBuilder().setCategory("Error").setAction(type).build())
    }
}
