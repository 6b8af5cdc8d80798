/*
 * Builds an HTML page listing the top conversation threads, renders it in the WebView, draws the
 * WebView into a bitmap, saves it as a JPEG in the cache directory and opens FinalizadoActivity
 * with the file path. onCreate installs a WebViewClient whose onPageFinished calls the page's
 * window.__gather script, then starts a background task that calls getBitmap. getBitmap loads the
 * page and blocks on a latch until the script calls back through the "R" bridge, whose handler
 * draws the view. That hook must already be installed when getBitmap loads the page, or the
 * callback never fires and the wait runs to its timeout.
 */
package li.ues.topfriends

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.Base64
import android.view.animation.AnimationUtils
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import li.ues.topfriends.system.ConfiguredImageMeta
import li.ues.topfriends.system.ImageVariables

class FinalizarActivity : GenericActivity() {

    /**
     * Posts to the main thread so the background task can call it; the string is parsed as HTML,
     * with the legacy mode flag on API 24 and up and the older one-argument form below that.
     */
    protected fun setStatus(str: String) {
        runOnUiThread {
            val view = findViewById<TextView>(R.id.status)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.text = Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY)
            } else {
                view.text = Html.fromHtml(str)
            }
        }
    }

    /**
     * Same as setStatus, but writes to the status2 view.
     */
    protected fun setStatus2(str: String) {
        runOnUiThread {
            val view = findViewById<TextView>(R.id.status2)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.text = Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY)
            } else {
                view.text = Html.fromHtml(str)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finalizar)
        val webView = findViewById<WebView>(R.id.webView)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // After the page from getBitmap finishes loading, this starts the script that
                // waits 500 ms and then calls R.done.
                webView.loadUrl("javascript:window.__gather();")
            }
        }
        webView.settings.apply {
            userAgentString = Utils.USER_AGENT
        }
        val adView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        val animation = AnimationUtils.loadAnimation(applicationContext, R.anim.newanim)
        findViewById<ImageView>(R.id.logo).setAnimation(animation)
        val status = getString(R.string.finalizar_status1)
        setStatus(status)

        // The work runs off the main thread because getBitmap blocks on a latch while the drawing
        // is posted to the main thread; waiting on the main thread would stall until the
        // five-minute timeout.
        object: AsyncTask<Void, Void, Void>() {
            private var retries = 0

            override fun doInBackground(vararg params: Void?): Void? {
                // A missing extra, or one of another type, shows the error toast and closes the
                // screen.
                val data = intent.getSerializableExtra("data") as? ConfiguredImageMeta
                if (data == null) {
                    runOnUiThread {
                        Toast.makeText(applicationContext, getString(R.string.finalizar_generic_error), Toast.LENGTH_SHORT).show()
                        this@FinalizarActivity.finish()
                    }
                    return null
                }

                setStatus(getString(R.string.finalizar_status2))
                // Null when drawing threw, when R.done never ran before the timeout, or when the
                // wait was interrupted.
                val bitmap = getBitmap(webView, data)
                if (bitmap == null) {
                    runOnUiThread {
                        Toast.makeText(applicationContext, getString(R.string.finalizar_generic_error), Toast.LENGTH_SHORT).show()
                        this@FinalizarActivity.finish()
                    }
                    return null
                }

                val jpegStream = ByteArrayOutputStream()
                // Quality 100; the whole JPEG is held in memory before it is written.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpegStream)
                val bytes = jpegStream.toByteArray()
                // The name is fixed, so each run overwrites the file from the previous run.
                val file = File(cacheDir, "bitmap.jpg")
                val os = contentResolver.openOutputStream(Uri.fromFile(file))
                if (os == null) {
                    runOnUiThread {
                        Toast.makeText(applicationContext, getString(R.string.finalizar_generic_error), Toast.LENGTH_SHORT).show()
                        this@FinalizarActivity.finish()
                    }
                    return null
                }
                os.write(bytes)
                os.flush()
                os.close()

                logAction("Imagem gerada")
                val i = Intent(this@FinalizarActivity,
                        FinalizadoActivity::class.java)
                // Only the absolute path goes in the extra, not the image bytes.
                i.putExtra("bitmap", file.absolutePath)
                startActivity(i)

                this@FinalizarActivity.finish()
                return null

            }

        }.execute()
    }

    /**
     * Blocks the calling thread, so it must not run on the main thread. It returns the drawn
     * bitmap, or null if none was stored within five minutes.
     */
    fun getBitmap(w: WebView, meta: ConfiguredImageMeta): Bitmap? {
        val latch = CountDownLatch(1)
        val bitmap = AtomicReference<Bitmap>()
        val variables = ImageVariables.fromMeta(meta).scale(1.5)
        // With more threads than the limit, it keeps the limit threads with the highest
        // messageCount; for example, a limit of 10 and 25 threads gives the top 10. Otherwise the
        // list keeps its given order unsorted, so the ranking numbers follow that order.
        val threads = if (meta.threads.size > variables.limit) {
            meta.threads.sortedByDescending {
                it.messageCount
            }.slice(0 until variables.limit.toInt())
        } else {
            meta.threads
        }

        val messagesTitleSingular = getString(R.string.image_messages_singular)
        val messagesTitlePlural = getString(R.string.image_messages_plural)
        val messagesTitleNone = getString(R.string.image_messages_none)
        // A count of 1 uses the singular format, more than 1 the plural one, and 0 or less the
        // "none" format.
        fun messageCountLabel(count: Long): String =
                if (count == 1L) String.format(messagesTitleSingular, count)
                else if (count > 1L) String.format(messagesTitlePlural, count)
                else String.format(messagesTitleNone, count)

        // Each thread becomes one box; the rank i + 1 appears only when showRanking is set, and
        // the name and picture URL are HTML-encoded before they go into the markup.
        val threadTemplate = threads.mapIndexed { i, it ->
            """
<div class="thread">
    <div class="box-padding">
        <div class="box">
            ${if (meta.showRanking) """
                    <svg xmlns="http://www.w3.org/2000/svg" class="box-number">
                        <text x="100%" y="50%" dy=".3em" text-anchor="end" xml:space="preserve">${i + 1}</text>
                    </svg>
                """ else ""}
            <div class="inner-box">
                <div class="box-picture" style="background-image: url(${TextUtils.htmlEncode(it.otherUser.imageUrl ?: "")})"></div>
                <div class="box-user-info">
                    <div class="box-name">${TextUtils.htmlEncode(it.otherUser.name)}</div>
                    <div class="box-count">${messageCountLabel(it.messageCount)}</div>
                </div>
            </div>
        </div>
    </div>
</div>
            """
        }.joinToString("\n")

        // The stylesheet is read from the class loader's resources and inlined into the style
        // block; use closes the stream after reading.
        val cssResource = this.classLoader.getResource("style.css").openStream()

        // The measure script passes offsetWidth and offsetHeight to R.done, but the done handler
        // ignores them and draws at targetWidth by targetHeight.
        val html = """<html>

<head>
    <meta name="viewport" content="width=device-width, initial-scale=1">
    <link href="https://fonts.googleapis.com/css?family=Roboto&display=swap" rel="stylesheet">
    <style>
        ${cssResource.use { it.readBytes() }.toString(Charsets.UTF_8)}
    </style>
</head>

<body>
<div id="measure">
    <div class="main">
        <div class="container">
            <div class="inner-container">
                <div class="header">
                    <div>
                        ${getString(R.string.image_header)}
                    </div>
                </div>
                <div class="thread-list">
                    $threadTemplate
                </div>
                <div class="footer">
                    <div>
                        ${String.format(getString(R.string.image_footer), """<a href="javascript:;">example-app.example</a>""", """<a href="javascript:;">example-mirror.example</a>""")}
                    </div>
                </div>
            </div>
        </div>
    </div>
</div>
<script>
    window.__gather = function() {
      setTimeout(function() {
        var el = document.getElementById("measure");
        console.log(JSON.stringify({
          bw: document.body.clientWidth,
          bh: document.body.clientHeight,
          bw2: document.body.offsetWidth,
          bh2: document.body.offsetHeight,
          w: el.clientWidth,
          h: el.clientHeight,
          w2: el.offsetWidth,
          h2: el.offsetHeight,
          rect: el.getClientRects()[0],
          rect2: el.getBoundingClientRect()
        }, null, '\t'))
        R.done(
          el.offsetWidth,
          el.offsetHeight,
          JSON.stringify({
          })
        );
      }, 500)
    }

</script>
</body>

</html>
        """
        // Replaces each literal ${key} left in the page, such as in the inlined CSS, with its
        // value; a key k with value 2.0 turns "${k}" into "2.0".
        val processed = variables.toMap().entries.fold(html, { acc, obj -> acc.replace("\${${obj.key}}", obj.value.toString()) })

        // Base64 keeps characters such as # and % in the page from being read as URL syntax by
        // loadData.
        val htmlBase64 = Base64.encodeToString(processed.toByteArray(Charsets.UTF_8), Base64.DEFAULT)

        // WebView setup and loading must run on the main thread.
        runOnUiThread {
            w.setInitialScale(1)
            // Giving the view a size here sets the area it lays out and draws into.
            w.layout(0, 0, variables.targetWidth.toInt(), variables.targetHeight.toInt())
            w.settings.loadWithOverviewMode = true
            w.settings.useWideViewPort = true
            w.settings.javaScriptEnabled = true
            // The bridge name "R" matches the R.done call in the script; it is added before
            // loadData, with JavaScript enabled, so the page can reach it.
            w.addJavascriptInterface(object : RenderJavaScriptInterface() {
                @JavascriptInterface
                override fun done(width: String, height: String, extra: String) {
                    // The script calls this on the WebView's bridge thread, so the drawing is
                    // handed to the main thread, which owns the view.
                    // Both branches count the latch down, so the waiting thread always wakes
                    // whether or not drawing worked. A second call after the count hits zero only
                    // replaces the stored bitmap.
                    runOnUiThread {
                        try {
                            // ARGB_8888 takes 4 bytes per pixel, so a 1080 by 1920 target needs
                            // about 8.3 MB.
                            val rendered = Bitmap.createBitmap(variables.targetWidth.toInt(), variables.targetHeight.toInt(), Bitmap.Config.ARGB_8888)
                            val canvas = Canvas(rendered)
                            w.draw(canvas)
                            bitmap.set(rendered)
                            latch.countDown()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            latch.countDown()
                        }
                    }
                }
            }, "R")
            w.loadData(htmlBase64, "text/html; charset=utf-8", "base64")
        }
        try {
            // If the wait times out, await returns false without throwing, and get returns
            // whatever was stored, which is null if done never ran.
            latch.await(5, TimeUnit.MINUTES)
            return bitmap.get()
        } catch (e: Exception) {
            return null
        }
    }
}
