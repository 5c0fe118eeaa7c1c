package station

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

/**
 * Stand-in for the station's servers, which cannot be reached from here: one HTTP server that
 * plays a playlist in turn and answers the addresses the app calls (names pointed at this machine
 * by a hosts file): the track playing now, the tracks played so far, the top ranked by votes, the
 * "for" and "against" votes, a plain cover per track and an endless MP3 stream of silence.
 */
class StationServer(
    private val tracks: List<Track>,
    private val trackMillis: Long,
    port: Int = 80,
    private val clock: () -> Long = System::currentTimeMillis
) {

    class Track(val artist: String, val title: String, val colour: String)

    private val startedAt = clock()
    private val scores = IntArray(tracks.size)
    private val voters = HashMap<Int, MutableSet<String>>()
    private val server = HttpServer.create(InetSocketAddress(port), 0)

    /** How many times a player has connected to the stream. */
    val streamRequests = AtomicInteger()

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            try {
                val path = exchange.requestURI.path
                when {
                    path == "/appli_android" -> sendJson(exchange, json(slot(), withTime = false))
                    path == "/ctkoi/histo.php" -> sendJson(exchange, history())
                    path == "/vote/vote3/top5radio" -> sendJson(exchange, top())
                    path == "/vote/appli_plus.php" -> vote(exchange, 1)
                    path == "/vote/appli_moins.php" -> vote(exchange, -1)
                    path.startsWith("/cover/") -> cover(exchange, path.removePrefix("/cover/").removeSuffix(".png"))
                    path == "/" -> stream(exchange)
                    else -> send(exchange, 404, "text/plain", "not found".toByteArray())
                }
            } catch (e: IOException) {
                // the client went away
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): StationServer {
        server.start()
        log("listening on port ${server.address.port}, a new track every ${trackMillis / 1000} s")
        return this
    }

    fun stop() {
        server.stop(0)
    }

    /** The number of tracks begun since the start; the one playing now is the last. */
    private fun slot(): Int = ((clock() - startedAt) / trackMillis).toInt()

    private fun trackOf(slot: Int) = tracks[slot % tracks.size]

    private fun json(slot: Int, withTime: Boolean, position: Int? = null): String {
        val track = trackOf(slot)
        val fields = ArrayList<Pair<String, String>>()
        if (position != null) fields.add("Position" to position.toString())
        fields.add("Chanteur" to track.artist)
        fields.add("Music Title" to track.title)
        fields.add("Cover" to "http://radio-one.example/cover/${slot % tracks.size}.png")
        if (withTime) fields.add("time" to SimpleDateFormat("HH:mm").format(Date(startedAt + slot * trackMillis)))
        return fields.joinToString(",", "{", "}") { (key, value) -> "\"$key\":\"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\"" }
    }

    /** The last ten tracks played, newest first. */
    private fun history(): String {
        val now = slot()
        return (now downTo Math.max(0, now - 9)).joinToString(",", "[", "]") { json(it, withTime = true) }
    }

    /** The five tracks with the best score (votes for less votes against). */
    private fun top(): String = synchronized(this) {
        tracks.indices.sortedByDescending { scores[it] }.take(5)
            .mapIndexed { rank, index -> json(index, withTime = false, position = rank + 1) }
            .joinToString(",", "[", "]")
    }

    /** One vote per listener (client address) for the track playing now. */
    private fun vote(exchange: HttpExchange, value: Int) {
        val index = slot() % tracks.size
        val listener = exchange.remoteAddress.address.hostAddress
        val first = synchronized(this) {
            voters.getOrPut(index) { HashSet() }.add(listener).also { if (it) scores[index] += value }
        }
        log("vote ${if (value > 0) "for" else "against"} ${trackOf(index).title} from $listener: ${if (first) "counted" else "repeat"}")
        val text = if (first) "Merci pour votre vote" else "Vous avez déjà voté pour ce titre"
        send(exchange, 200, "text/html; charset=UTF-8", "<html><body>$text</body></html>".toByteArray(Charsets.UTF_8))
    }

    private fun cover(exchange: HttpExchange, index: String) {
        val track = tracks.getOrNull(index.toIntOrNull() ?: -1) ?: return send(exchange, 404, "text/plain", ByteArray(0))
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, 64, 64)
            color = Color.decode(track.colour)
            fillOval(4, 4, 56, 56)
            dispose()
        }
        val png = ByteArrayOutputStream()
        ImageIO.write(image, "png", png)
        send(exchange, 200, "image/png", png.toByteArray())
    }

    /** Silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono) at the pace they play. */
    private fun stream(exchange: HttpExchange) {
        streamRequests.incrementAndGet()
        log("player connected to the stream from ${exchange.remoteAddress.address.hostAddress}")
        val frame = ByteArray(417)
        frame[0] = 0xFF.toByte(); frame[1] = 0xFB.toByte(); frame[2] = 0x90.toByte(); frame[3] = 0xC4.toByte()
        exchange.responseHeaders.add("Content-Type", "audio/mpeg")
        exchange.sendResponseHeaders(200, 0)
        val body = exchange.responseBody
        while (true) {
            // 38 frames of 1152 samples last about one second
            repeat(38) { body.write(frame) }
            body.flush()
            Thread.sleep(1000)
        }
    }

    private fun sendJson(exchange: HttpExchange, text: String) {
        send(exchange, 200, "application/json; charset=ISO-8859-1", text.toByteArray(Charsets.ISO_8859_1))
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun log(text: String) {
        println("[station] $text")
    }

    companion object {
        fun readPlaylist(file: File): List<Track> = file.readLines(Charsets.UTF_8).filter { it.isNotBlank() }
            .map { line -> line.split("\t").let { Track(it[0], it[1], it[2]) } }
    }
}

/**
 * Runs the stand-in until the process is stopped: `StationServerKt [playlist] [seconds per track]`.
 */
fun main(args: Array<String>) {
    val playlist = File(args.getOrElse(0) { "stubs/station/playlist.tsv" })
    val seconds = args.getOrElse(1) { "10" }.toLong()
    StationServer(StationServer.readPlaylist(playlist), seconds * 1000).start()
    Thread.currentThread().join()
}
