package li.ues.topfriends

import android.app.Application

import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker

class TheApplication : Application() {
    private var tracker: Tracker? = null

    /**
     * The same Tracker for every screen, made on first use.
     */
    @Synchronized
    fun getDefaultTracker(): Tracker {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("UA-TOPFRIENDS")
        }
        return tracker!!
    }
}
