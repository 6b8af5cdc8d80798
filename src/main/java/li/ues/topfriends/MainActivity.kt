/*
 * Drives the start screen through two routes into crawl: the background check started in onCreate,
 * and the login screen's result delivered to onActivityResult. crawl rejects a session that is not
 * isOk() at once, and otherwise fetches the profile with CrawUserInfo, whose answer picks showUser
 * or showSignedOut. The profile that is found is kept in the shared companion userData, which the
 * tests set before they build PreImageActivity. A subscription to Global.current.meta runs
 * alongside these routes and is held until onDestroy.
 */
package li.ues.topfriends

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.pm.PackageInfoCompat

import com.bumptech.glide.Glide
import com.crashlytics.android.Crashlytics

import io.reactivex.disposables.Disposable

import li.ues.topfriends.utils.CrawUserInfo
import li.ues.topfriends.utils.UserData

/**
 * Launcher: checks whether someone is signed in to Facebook with the stored cookies, and offers
 * either the start of the image or the sign-in.
 */
class MainActivity : GenericFragmentActivity() {
    companion object {
        /**
         * Static, so it outlives this activity, and other screens can read the profile that
         * showUser stored here.
         */
        var userData: UserData? = null
        /**
         * The request code passed when LoginActivity is opened for a result.
         */
        private const val LOGIN = 1
    }

    /**
     * Kept so that onDestroy can dispose of it, because the callback touches this activity's
     * views.
     */
    private var metaSubscription: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<Button>(R.id.login).setOnClickListener {
            logAction("Entrar clicado")
            startActivityForResult(Intent(this, LoginActivity::class.java), LOGIN)
        }
        findViewById<Button>(R.id.start).setOnClickListener {
            logAction("Começar clicado")
            startActivity(Intent(this, PreImageActivity::class.java))
        }

        // Read as a Long so it compares directly with meta.latestVersion: a latestVersion of 2
        // over a versionCode of 1 shows the update view.
        val versionCode = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
        metaSubscription = Global.current.meta.subscribe({ meta ->
            if (meta.latestVersion > versionCode) findViewById<View>(R.id.update).visibility = View.VISIBLE
        }, { e -> Crashlytics.logException(e) })

        object : AsyncVerificationOfUserLoggedInOnFacebook() {
            // A values[0] of 1 picks main_status1; any other value, null included, picks
            // main_status2.
            override fun onProgressUpdate(vararg values: Int?) {
                setStatus(getString(if (values[0] == 1) R.string.main_status1 else R.string.main_status2))
            }

            // The check's result takes the same path as a result from LoginActivity.
            override fun onPostExecute(result: UserData?) = crawl(result)
        }.execute()
    }

    override fun onDestroy() {
        metaSubscription?.dispose()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A resultCode other than RESULT_OK, such as the user backing out of LoginActivity, or a
        // missing Intent, passes null and so ends in showSignedOut.
        crawl(if (resultCode == RESULT_OK && data != null) UserData(data) else null)
    }

    private fun setStatus(str: String) {
        findViewById<TextView>(R.id.status).text = str
    }

    /**
     * A session that isOk() is crawled for the user's profile; anything else shows the sign-in.
     */
    private fun crawl(data: UserData?) {
        // Returning the Unit of showSignedOut ends the method before any network work starts.
        if (data == null || !data.isOk()) return showSignedOut()
        object : CrawUserInfo() {
            override fun onPostExecute(result: UserData?) {
                // exists() decides here, so a crawl that returns a UserData without a profile
                // still shows the sign-in.
                if (result != null && result.exists()) showUser(result) else showSignedOut()
            }
        }.execute(data)
    }

    private fun showUser(user: UserData) {
        userData = user
        setStatus("")
        findViewById<TextView>(R.id.name).text = user.name
        Glide.with(this).load(user.profilePicture).placeholder(R.drawable.logo).into(findViewById<ImageView>(R.id.picture))
        findViewById<View>(R.id.login).visibility = View.GONE
        findViewById<View>(R.id.start).visibility = View.VISIBLE
    }

    private fun showSignedOut() {
        setStatus(getString(R.string.main_signed_out))
        findViewById<View>(R.id.start).visibility = View.GONE
        findViewById<View>(R.id.login).visibility = View.VISIBLE
    }
}
