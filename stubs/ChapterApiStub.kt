// Stand-in for the reader site's chapter API, which cannot be reached here. It serves
// GET /api/library/chapter/{storyId}/{chapterIdx} from chapters/{storyId}/{chapterIdx}.json
// under its folder, and 404 for a chapter it lacks. Tests route the site's host to it.
package org.pelbevo.truyencuacent.reader.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class ChapterApiStub(private val chapters: File = File("stubs/chapters")) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Paths asked for, in order. */
    val requests = mutableListOf<String>()

    val port: Int get() = server.address.port

    init {
        server.createContext(PREFIX) { exchange ->
            val path = exchange.requestURI.rawPath
            synchronized(requests) { requests += path }
            val parts = path.removePrefix(PREFIX).split("/")
            val file = if (exchange.requestMethod == "GET" && parts.size == 2) {
                File(File(chapters, URLDecoder.decode(parts[0], "UTF-8")), "${parts[1]}.json")
            } else {
                null
            }
            val body = file?.takeIf { it.isFile }?.readBytes()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private companion object {
        const val PREFIX = "/api/library/chapter/"
    }
}
