// Small working replacement of the Pusher Channels service, for the tests and the example: one app
// (key, secret), TLS on 127.0.0.1:443, Pusher's WebSocket protocol as its Java client speaks it. Also
// the app's private-channel auth endpoint.
package stubs.pusher

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.random.Random
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.DefaultSSLWebSocketServerFactory
import org.java_websocket.server.WebSocketServer

class PusherService(private val key: String, private val secret: String) : WebSocketServer(InetSocketAddress("127.0.0.1", 443)) {
    private val channels = ConcurrentHashMap<WebSocket, MutableSet<String>>()
    private val started = CountDownLatch(1)

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        setWebSocketFactory(DefaultSSLWebSocketServerFactory(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }))
        isReuseAddr = true
        start()
        started.await(10, TimeUnit.SECONDS)
    }

    /** The auth a private channel's subscription must carry: `<key>:<hex HMAC-SHA256(secret, "<socket_id>:<channel>")>`. */
    fun sign(socketId: String, channel: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        return key + ":" + mac.doFinal("$socketId:$channel".toByteArray()).joinToString("") { "%02x".format(it) }
    }

    fun isSubscribed(channel: String) = channels.values.any { channel in it }

    /** Sends the event to every socket subscribed to [channel]. */
    fun trigger(channel: String, event: String, data: String) =
        channels.forEach { (socket, subscribed) -> if (channel in subscribed) send(socket, event, channel, data) }

    private fun send(socket: WebSocket, event: String, channel: String?, data: Any) =
        socket.send(Gson().toJson(mapOf("event" to event, "channel" to channel, "data" to data)))

    override fun onStart() = started.countDown()

    override fun onOpen(socket: WebSocket, handshake: ClientHandshake) {
        if (handshake.resourceDescriptor.substringBefore('?') != "/app/$key") {
            send(socket, "pusher:error", null, mapOf("message" to "App key not in this cluster", "code" to 4001))
            return socket.close(4001, "App key not in this cluster")
        }
        val socketId = "${Random.nextInt(1, Int.MAX_VALUE)}.${Random.nextInt(1, Int.MAX_VALUE)}"
        socket.setAttachment(socketId)
        channels[socket] = ConcurrentHashMap.newKeySet()
        send(socket, "pusher:connection_established", null, Gson().toJson(mapOf("socket_id" to socketId, "activity_timeout" to 120)))
    }

    override fun onMessage(socket: WebSocket, message: String) {
        val json = JsonParser.parseString(message).asJsonObject
        val data = json.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
        val channel = data?.get("channel")?.asString ?: ""
        when (json.get("event").asString) {
            "pusher:ping" -> send(socket, "pusher:pong", null, "{}")
            "pusher:unsubscribe" -> channels[socket]?.remove(channel)
            "pusher:subscribe" ->
                if (!channel.startsWith("private-") || data?.get("auth")?.asString == sign(socket.getAttachment(), channel)) {
                    // Only private- channels are checked here; Pusher also demands signed auth,
                    // covering channel_data, for presence- channels, which this stub accepts
                    // unsigned.
                    channels[socket]?.add(channel)
                    send(socket, "pusher_internal:subscription_succeeded", channel, "{}")
                } else {
                    send(socket, "pusher:error", null, mapOf("message" to "Invalid signature for $channel", "code" to null))
                }
        }
    }

    override fun onClose(socket: WebSocket, code: Int, reason: String?, remote: Boolean) {
        channels.remove(socket)
    }

    override fun onError(socket: WebSocket?, e: Exception) {}
}

/** The app's auth endpoint: signs a private channel for a form POST (socket_id, channel_name) that carries `Authorization: Bearer <token>`, else answers 403. */
class AuthEndpoint(service: PusherService, token: String) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/auth"

    init {
        server.createContext("/auth") { exchange ->
            val form = exchange.requestBody.readBytes().decodeToString().split('&')
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val allowed = exchange.requestHeaders.getFirst("Authorization") == "Bearer $token"
            val body = (if (allowed) Gson().toJson(mapOf("auth" to service.sign(form["socket_id"]!!, form["channel_name"]!!))) else "{}").toByteArray()
            exchange.sendResponseHeaders(if (allowed) 200 else 403, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
