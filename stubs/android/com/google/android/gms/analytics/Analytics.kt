// Stand-in for Google Analytics, which no registry here serves: every hit goes to the log under
// the tag "Analytics", with the tracker's screen name.
package com.google.android.gms.analytics

import android.content.Context
import android.util.Log

class GoogleAnalytics {
    fun newTracker(trackingId: String) = Tracker(trackingId)

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = GoogleAnalytics()
    }
}

class Tracker(private val trackingId: String) {
    private var screenName: String? = null

    fun setScreenName(name: String?) {
        screenName = name
    }

    fun send(params: Map<String, String>) {
        Log.i("Analytics", "$trackingId $screenName $params")
    }
}

class HitBuilders {
    class ScreenViewBuilder {
        fun build(): Map<String, String> = mapOf("type" to "screenview")
    }

    class EventBuilder {
        private val hit = linkedMapOf("type" to "event")

        fun setCategory(category: String) = apply { hit["category"] = category }

        fun setAction(action: String) = apply { hit["action"] = action }

        fun build(): Map<String, String> = hit
    }
}
