// Stand-in for the maker's servers, which can't be had here: the WordPress store's REST API
// (https wpstore.example, store.example, joiplayer.example), the log endpoint (https logs.example)
// and the downloads host (http downloads.example). It serves the posts and tags it holds on
// loopback ports 443 and 80; the JVM reaches it through stubs/host/hosts (jdk.net.hosts.file) and
// trusts its self-signed certificate through target/store-stub/trust.p12 (made by
// build/storecert.groovy), both given to the test JVM in the pom, so the app's URLs stay as written.
package me.brararix.joiplayer.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves fixed store, log and download replies: start binds an HTTPS server on loopback port 443
 * and a plain one on port 80, and both route every request to answer, which picks a reply by Host
 * header and path from the fixed tags and posts. start returns early if the servers are already
 * running or port 443 is taken, and stop releases both.
 */
object StoreStub {

    class Post(val id: Int, val title: String, val tags: List<Int>, val text: String, val sizeMb: Int)

    val tags = linkedMapOf(1 to "rpg", 2 to "visual novel", 3 to "puzzle", 4 to "space")
    val posts = (1..12).map { n ->
        Post(100 + n, if (n == 12) "Star Sailor" else "Game $n", listOf(1 + n % 3) + if (n % 4 == 0) listOf(4) else listOf(),
                when (n) { 3 -> "A puzzle about a space station."; 8 -> "Lost in space."; else -> "The story of game $n." }, 10 * n)
    }
    var latestVersion = 10436
    val logDir = File("target/store-stub/logs")

    private var servers: List<HttpServer> = listOf()

    @Synchronized
    fun start() {
        if (servers.isNotEmpty()) return
        val https = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        } catch (alreadyUp: java.net.BindException) {
            return
        }
        https.httpsConfigurator = HttpsConfigurator(sslContext())
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 80), 0)
        listOf(https, http).forEach { it.createContext("/") { ex -> answer(ex) }; it.start() }
        servers = listOf(https, http)
    }

    @Synchronized
    fun stop() {
        servers.forEach { it.stop(0) }
        servers = listOf()
    }

    private fun sslContext(): SSLContext {
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream("target/store-stub/store.p12").use { store.load(it, "changeit".toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, "changeit".toCharArray())
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    private fun answer(ex: HttpExchange) {
        val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
        val path = ex.requestURI.path.trimEnd('/')
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val (status, type, body) = when {
            host == "logs.example" && path == "/joiplayer/log.php" && ex is HttpsExchange -> {
                logDir.mkdirs()
                File(logDir, File(query["key"] ?: "unknown").name).appendText(query["data"] ?: "")
                Triple(200, "text/plain", "ok".toByteArray())
            }
            host == "downloads.example" && path == "/version" -> Triple(200, "text/plain", latestVersion.toString().toByteArray())
            host == "downloads.example" -> Triple(200, "text/html", "<html><body>JoiPlayer downloads</body></html>".toByteArray())
            path == "/wp-json/wp/v2/tags" ->
                Triple(200, "application/json", JSONArray(tags.map { (id, name) -> JSONObject().put("id", id).put("name", name) }).toString().toByteArray())
            path == "/wp-json/wp/v2/posts" -> page(query)?.let { Triple(200, "application/json", JSONArray(it.map { post -> summary(post) }).toString().toByteArray()) }
                    ?: Triple(400, "application/json", "{\"code\":\"rest_invalid_param\"}".toByteArray())
            path.startsWith("/wp-json/wp/v2/posts/") -> posts.find { it.id.toString() == path.substringAfterLast('/') }
                    ?.let { Triple(200, "application/json", details(it).toString().toByteArray()) }
                    ?: Triple(404, "application/json", "{}".toByteArray())
            path.startsWith("/images/") -> Triple(200, "image/png", png())
            else -> Triple(404, "text/plain", "not found".toByteArray())
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    /** search= matches title or text, tags= tag ids (a name is refused); empty ones filter nothing; 10 a page. */
    private fun page(query: Map<String, String>): List<Post>? {
        val word = query["search"].orEmpty().lowercase()
        val tag = query["tags"].orEmpty()
        val tagIds = tag.split(',').filter { it.isNotEmpty() }.map { it.toIntOrNull() ?: return null }
        val found = posts.filter { word.isEmpty() || it.title.lowercase().contains(word) || it.text.lowercase().contains(word) }
                .filter { tagIds.isEmpty() || it.tags.any { id -> id in tagIds } }
        // Unlike WordPress, which honours per_page and answers 400 for a page past the last, this
        // always gives ten posts a page and an empty list for such a page, and sends no X-WP-Total
        // or X-WP-TotalPages headers.
        val page = query["page"]?.toIntOrNull() ?: 1
        return found.drop((page - 1) * 10).take(10)
    }

    private fun summary(post: Post) = JSONObject().put("id", post.id)
            .put("title", JSONObject().put("rendered", post.title))
            .put("link", "https://wpstore.example/${post.id}/")
            .put("jetpack_featured_media_url", "https://wpstore.example/images/${post.id}.png")

    private fun details(post: Post) = summary(post).put("tags", JSONArray(post.tags)).put("content", JSONObject().put("rendered",
            "<p>${post.text}</p>" + (1..3).joinToString("") { "<img src=\"https://wpstore.example/images/${post.id}-$it.png\"/>" } +
                    "<p><a href=\"https://downloads.example/${post.id}.rga\">Download (${post.sizeMb} MB)</a></p><p>Join Discord Server</p>"))

    private fun png(): ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
}
