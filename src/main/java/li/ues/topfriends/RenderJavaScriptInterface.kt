package li.ues.topfriends

/**
 * Registered on the WebView as "R": the page's script calls R.done(width, height, extra) once it
 * has measured the rendered page.
 */
abstract class RenderJavaScriptInterface {
    abstract fun done(width: String, height: String, extra: String)
}
