package me.oblario.dango.music

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import javax.net.SocketFactory
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * The QQ Music app's push channel for QR logins: an MQTT v5 session over TLS that subscribes to
 * the QR's topic `qrlogin/<qrId>/#` and hands over the phone's events, named by the last topic
 * level (`scanned`, `cookies`, `canceled`, `timeout`, `loginFailed`), with their payloads.
 */
class QqAppChannel(
    private val host: String = "mqtt.y.qq.com",
    private val port: Int = 8883,
    private val sockets: SocketFactory = SSLSocketFactory.getDefault(),
) {
    class Event(val type: String, val payload: ByteArray)

    private val lock = Any()
    @Volatile private var socket: Socket? = null
    @Volatile private var closed = false
    @Volatile private var ready = false
    private var input: InputStream = InputStream.nullInputStream()
    private var prefix = ""
    private var lastSent = 0L

    /** Connects and subscribes to the QR's events; blocks until the broker has answered both. */
    fun connect(qrId: String) {
        val s = sockets.createSocket()
        // The broker's certificate must match its host name.
        if (s is SSLSocket) s.sslParameters = s.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        synchronized(lock) {
            if (closed) { s.close(); throw IOException("channel closed") }
            socket = s
        }
        s.connect(InetSocketAddress(host, port), 8_000)
        s.soTimeout = 15_000
        input = BufferedInputStream(s.getInputStream())
        prefix = "qrlogin/$qrId/"
        val id = ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        send(0x10, ByteArrayOutputStream().apply {
            utf8("MQTT"); write(5); write(0x02); u16(KEEP_ALIVE_S)
            val properties = ByteArrayOutputStream().apply { user("qrcodeID", qrId) }
            variable(properties.size()); properties.writeTo(this)
            utf8("dango-$id")
        })
        val (connack, ack) = read()
        if (connack shr 4 != 2 || ack.size < 2 || ack[1].toInt() != 0) {
            throw IOException("QQ Music push channel refused the connection (${ack.getOrNull(1)})")
        }
        send(0x82, ByteArrayOutputStream().apply { u16(1); variable(0); utf8("$prefix#"); write(0) })
        val (suback, granted) = read()
        val body = ByteArrayInputStream(granted)
        if (suback shr 4 != 9) throw IOException("QQ Music push channel: no subscription")
        body.u16(); body.skip(body.variable().toLong())
        if (body.byte() >= 0x80) throw IOException("QQ Music push channel refused the subscription")
        ready = true
    }

    /** The next event for this QR, or null at [deadline] or when the channel ends. */
    fun next(deadline: Long): Event? {
        val s = socket ?: return null
        while (!closed) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) return null
            val (header, body) = try {
                s.soTimeout = left.coerceIn(1L, PING_MS).toInt()
                read()
            } catch (e: SocketTimeoutException) {
                if (System.currentTimeMillis() - lastSent >= PING_MS) send(0xC0, ByteArrayOutputStream())
                continue
            } catch (e: IOException) {
                if (closed || e is EOFException) return null
                throw e
            }
            when (header shr 4) {
                3 -> {
                    val data = ByteArrayInputStream(body)
                    val topic = data.utf8()
                    val qos = (header shr 1) and 3
                    if (qos > 0) {
                        val packet = data.u16()
                        // Acknowledged at QoS 1; the subscription asks for QoS 0 only.
                        if (qos == 1) send(0x40, ByteArrayOutputStream().apply { u16(packet) })
                    }
                    data.skip(data.variable().toLong())
                    if (topic.startsWith(prefix)) return Event(topic.removePrefix(prefix), data.readAllBytes())
                }
                14 -> return null
            }
        }
        return null
    }

    /** Ends the session; safe to call any number of times and from any thread. */
    fun close() {
        val s = synchronized(lock) {
            if (closed) return
            closed = true
            socket
        } ?: return
        if (ready) try { send(0xE0, ByteArrayOutputStream().apply { write(0) }) } catch (e: IOException) {}
        try { s.close() } catch (e: IOException) {}
    }

    private fun send(header: Int, body: ByteArrayOutputStream) {
        val packet = ByteArrayOutputStream().apply { write(header); variable(body.size()); body.writeTo(this) }
        val s = socket ?: throw IOException("channel closed")
        synchronized(s) { s.getOutputStream().apply { write(packet.toByteArray()); flush() } }
        lastSent = System.currentTimeMillis()
    }

    /** One packet: its first header byte and its body. */
    private fun read(): Pair<Int, ByteArray> {
        val header = input.byte()
        val length = input.variable()
        val body = input.readNBytes(length)
        if (body.size < length) throw EOFException()
        return header to body
    }

    private companion object {
        const val KEEP_ALIVE_S = 60
        /** Quiet time after which a PINGREQ keeps the session alive (half the keep-alive). */
        const val PING_MS = 30_000L
    }
}

// --- QQ app channel encoding helpers ------------------------------------

private fun InputStream.byte(): Int {
    val b = read()
    // End of stream becomes EOFException, so callers never see -1 as data.
    if (b < 0) throw EOFException()
    return b
}

private fun ByteArrayOutputStream.u16(v: Int) { write(v ushr 8); write(v and 0xFF) }

private fun ByteArrayOutputStream.utf8(s: String) {
    val b = s.toByteArray(Charsets.UTF_8)
    // The u16 prefix counts UTF-8 bytes, not chars.
    require(b.size <= 0xFFFF)
    u16(b.size); write(b)
}

private fun ByteArrayOutputStream.user(k: String, v: String) { write(0x26); utf8(k); utf8(v) }

// Variable-length integer: 7 bits per byte, high bit marks continuation.
private fun ByteArrayOutputStream.variable(value: Int) {
    // The limit is 2^28, at most four bytes. Lowest group first, e.g. 300 encodes as 0xAC 0x02.
    require(value in 0 until 268435456)
    var v = value
    do {
        var b = v % 128; v /= 128
        if (v > 0) b = b or 0x80
        write(b)
    } while (v > 0)
}

private fun InputStream.u16(): Int = (byte() shl 8) or byte()

private fun InputStream.utf8(): String = String(readNBytes(u16()), Charsets.UTF_8)

private fun InputStream.variable(): Int {
    var value = 0
    var shift = 0
    do {
        val b = byte()
        value = value or ((b and 0x7F) shl shift)
        shift += 7
    } while (b and 0x80 != 0 && shift < 28)
    return value
}
