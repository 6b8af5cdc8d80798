// Stand-in for Facebook's web pages, which can't be had here: a small HTTP server on the JDK's
// com.sun.net.httpserver that answers the app's requests (login, the signed-in home page, user
// info and the inbox batch query) from the account and inbox in facebook.json beside it.
// Tests start it in-process on a free loopback port; README.md tells how to start it by hand.
package stubs.facebook

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class FacebookStandIn(port: Int = 0, dataFile: String = "stubs/facebook/facebook.json") {
    private val data = JsonParser.parseString(File(dataFile).readText()).asJsonObject
    private val account = data.getAsJsonObject("account")
    private val sessions = ConcurrentHashMap.newKeySet<String>()
    private val gson = GsonBuilder().serializeNulls().create()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /**
     * Always plain HTTP on the loopback address, unlike Facebook's pages, which are served over
     * HTTPS.
     */
    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                try {
                    handle(it)
                } catch (e: Exception) {
                    reply(it, 500, e.toString())
                }
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun account(field: String) = account[field].asString

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = params(exchange.requestURI.rawQuery)
        val form = if (exchange.requestMethod == "POST") params(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) else emptyMap()
        val cookies = params(exchange.requestHeaders.getFirst("Cookie")?.replace("; ", "&"))
        val signedIn = cookies["c_user"] == account("id") && cookies["xs"] in sessions
        val id = account("id")
        when {
            path == "/login/" && form["email"] == account("email") && form["pass"] == account("password") -> {
                val session = UUID.randomUUID().toString()
                sessions.add(session)
                exchange.responseHeaders.add("Set-Cookie", "c_user=$id; Path=/")
                exchange.responseHeaders.add("Set-Cookie", "xs=$session; Path=/")
                exchange.responseHeaders.add("Location", "/")
                reply(exchange, 302, "")
            }
            path == "/login/" -> reply(exchange, 200, """<html><body><form method="post" action="/login/">
<input name="email"><input type="password" name="pass"><button type="submit">Entrar</button></form></body></html>""")
            path == "/" && signedIn -> reply(exchange, 200, """<html><head><script>{"USER_ID":"$id"}</script></head>
<body><form><input type="hidden" name="fb_dtsg" value="${account("fb_dtsg")}"></form></body></html>""")
            path == "/" -> reply(exchange, 200, """<html><head><script>{"USER_ID":"0"}</script></head><body><a href="/login/">Entrar</a></body></html>""")
            path == "/chat/user_info/" && signedIn && query["ids[0]"] == id -> reply(exchange, 200, "for (;;);" + gson.toJson(
                    mapOf("payload" to mapOf("payload" to mapOf("profiles" to mapOf(id to mapOf("name" to account("name"), "vanity" to account("vanity"))))))))
            path == "/chat/user_info/" -> reply(exchange, 200, """for (;;);{"error":1357001,"errorSummary":"Not signed in or unknown user"}""")
            path == "/api/graphqlbatch/" && signedIn && form["fb_dtsg"] == account("fb_dtsg") -> {
                val limit = JsonParser.parseString(form["queries"]).asJsonObject.getAsJsonObject("aaaa").getAsJsonObject("query_params")["limit"].asInt
                val host = exchange.requestHeaders.getFirst("Host")
                val me = JsonObject().apply {
                    addProperty("id", id)
                    addProperty("name", account("name"))
                    addProperty("short_name", account("name").substringBefore(' '))
                }
                // Every request gets the same threads from facebook.json in file order, cut to the
                // query's limit; any other query parameter is ignored.
                val nodes = data.getAsJsonArray("threads").take(limit).map { it.asJsonObject }.map { thread ->
                    val others = thread.getAsJsonArray("participants").map { it.asJsonObject }
                    mapOf("thread_key" to mapOf("other_user_id" to if (others.size == 1) others[0]["id"].asString else null),
                            "messages_count" to thread["messages_count"].asLong,
                            "all_participants" to mapOf("edges" to (listOf(me) + others).map { user ->
                                mapOf("node" to mapOf("messaging_actor" to mapOf("id" to user["id"].asString, "name" to user["name"].asString,
                                        "short_name" to user["short_name"].asString,
                                        "big_image_src" to mapOf("uri" to "http://$host/picture/${user["id"].asString}.png"))))
                            }))
                }
                reply(exchange, 200, gson.toJson(mapOf("aaaa" to mapOf("data" to mapOf("viewer" to mapOf("message_threads" to mapOf("nodes" to nodes)))))) +
                        "\r\n" + """{"successful_results":1,"error_results":0,"skipped_results":0}""")
            }
            path == "/api/graphqlbatch/" -> reply(exchange, 200, """{"error":1357004,"errorSummary":"Sorry, something went wrong"}""")
            else -> reply(exchange, 404, "")
        }
    }

    private fun params(encoded: String?): Map<String, String> = encoded.orEmpty().split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", if (body.startsWith("<")) "text/html; charset=utf-8" else "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val standIn = FacebookStandIn(args.getOrNull(0)?.toInt() ?: 8080)
    println("Facebook stand-in at ${standIn.url}: run the app with -Dfacebook.url=${standIn.url}")
}
