package li.ues.topfriends

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

import li.ues.topfriends.utils.UserData

/**
 * Shows Facebook's login page; every loaded page's HTML is checked for a signed-in user, who goes
 * back to MainActivity as the extras "id" and "fbDtsg".
 */
class LoginActivity : GenericActivity() {
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(this, "HtmlViewer")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                view.loadUrl("javascript:window.HtmlViewer.showHtml(document.documentElement.outerHTML);")
            }
        }
        webView.loadUrl(Utils.facebookUrl("https://web.facebook.com/login/"))
    }

    /**
     * Called by the page's script on the WebView's own thread.
     */
    @JavascriptInterface
    fun showHtml(html: String) {
        runOnUiThread {
            object : AsyncCheckHtml() {
                override fun onPostExecute(result: UserData?) {
                    if (result != null && result.isOk()) {
                        logAction("Login concluído")
                        setResult(RESULT_OK, Intent().putExtra("id", result.id).putExtra("fbDtsg", result.fbDtsg))
                        finish()
                    }
                }
            }.execute(html)
        }
    }
}
