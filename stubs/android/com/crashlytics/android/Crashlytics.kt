// Stand-in for Crashlytics, which no registry here serves: caught exceptions go to the log under
// the tag "Crashlytics".
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    @JvmStatic
    fun logException(throwable: Throwable) {
        Log.e("Crashlytics", "caught", throwable)
    }
}
