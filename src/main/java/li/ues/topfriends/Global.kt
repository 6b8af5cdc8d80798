/*
 * Process-wide holder, created lazily on first access to Global.current, that turns on cookie
 * acceptance in the WebView cookie store and exposes remote application metadata. The metadata
 * subject starts with a placeholder and receives the parsed meta.json from Firebase Storage once
 * the download succeeds.
 */
package li.ues.topfriends

import android.webkit.CookieManager

import com.google.firebase.storage.FirebaseStorage
import com.google.gson.Gson

import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.atomic.AtomicReference

class Global
{
    companion object
    {
        val current: Global by lazy {
            Global()
        }
    }

    val cookies: CookieManager = CookieManager.getInstance()
    val storage: FirebaseStorage = FirebaseStorage.getInstance("gs://your-project-id.appspot.com")

    val check: AtomicReference<Boolean> = AtomicReference()

    var meta: BehaviorSubject<ApplicationMeta>

    init {
        cookies.setAcceptCookie(true)

        // Until the download arrives, subscribers get ApplicationMeta(-1) at once.
        this.meta = BehaviorSubject.createDefault(ApplicationMeta(-1))

        // Publish the remote metadata once it has been downloaded
        storage.getReference("meta.json").getBytes(Long.MAX_VALUE).addOnSuccessListener {
            try
            {
                this.meta.onNext(Gson().fromJson(String(it), ApplicationMeta::class.java))
            }
            catch (e: Exception)
            {
                // Per RxJava rules, this ends the subject, so no later value can be published.
                this.meta.onError(e)
            }
        }
    }
}
