/*
 * Plays an MQTT v5 broker on a local socket to drive the QR push channel through one session:
 * connect, subscribe, three publishes and a disconnect. The broker thread reads each client
 * packet, answers with CONNACK and SUBACK, and records the subscribed filter and the PUBACK body.
 * The test thread reads events from the channel, then joins the broker and checks what it
 * recorded.
 */
package me.oblario.dango.music

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.ServerSocket
import javax.net.SocketFactory
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** The MQTT v5 session of the QR push channel, against a broker played by the test over plain TCP. */
class QqAppChannelTest {
    /**
     * Remaining length is seven bits per byte, lowest group first, for as long as the top bit is
     * set; bytes 0x81 0x01 give 1 + 128 = 129.
     */
    private fun DataInputStream.packet(): Pair<Int, ByteArray> {
        val header = readUnsignedByte()
        var length = 0; var shift = 0
        do { val b = readUnsignedByte(); length = length or ((b and 0x7F) shl shift); shift += 7 } while (b and 0x80 != 0)
        return header to ByteArray(length).also(::readFully)
    }

    /**
     * The length goes in one byte, so the body must stay under 128 bytes. QoS 1 adds packet id 7,
     * and the zero byte is an empty v5 property length.
     */
    private fun publish(topic: String, qos: Int, payload: ByteArray): ByteArray {
        val t = topic.toByteArray()
        val id = if (qos > 0) byteArrayOf(0, 7) else byteArrayOf()
        val body = byteArrayOf((t.size shr 8).toByte(), t.size.toByte()) + t + id + byteArrayOf(0) + payload
        return byteArrayOf((0x30 or (qos shl 1)).toByte(), body.size.toByte()) + body
    }

    @Test
    fun deliversThePhoneEventsOfTheQrTopic() {
        val cookies = """{"cookies":{"qqmusic_uin":{"value":"2000001"}}}""".toByteArray()
        ServerSocket(0).use { server ->
            var subscribed = ""
            var puback = byteArrayOf()
            val broker = thread {
                server.accept().use { s ->
                    val input = DataInputStream(s.getInputStream())
                    val out = DataOutputStream(s.getOutputStream())
                    assertEquals(0x10, input.packet().first)
                    out.write(byteArrayOf(0x20, 3, 0, 0, 0))
                    val (header, sub) = input.packet()
                    assertEquals(0x82, header)
                    // SUBSCRIBE body: a two-byte packet id, a zero property length, then the
                    // filter's two-byte length, so the filter text starts at offset 5.
                    subscribed = String(sub, 5, ((sub[3].toInt() and 0xFF) shl 8) or (sub[4].toInt() and 0xFF))
                    out.write(byteArrayOf(0x90.toByte(), 4, 0, 1, 0, 0))
                    // A topic for another code: only the two QR1 events may reach next().
                    out.write(publish("qrlogin/other/scanned", 0, byteArrayOf()))
                    out.write(publish("qrlogin/QR1/scanned", 0, byteArrayOf()))
                    out.write(publish("qrlogin/QR1/cookies", 1, cookies))
                    // The QoS 1 publish must be acknowledged with its packet id, 0 7.
                    puback = input.packet().second
                    // DISCONNECT, after which next() returns null.
                    out.write(byteArrayOf(0xE0.toByte(), 0))
                    input.read()
                }
            }
            val channel = QqAppChannel("127.0.0.1", server.localPort, SocketFactory.getDefault())
            channel.connect("QR1")
            val deadline = System.currentTimeMillis() + 10_000
            assertEquals("scanned", channel.next(deadline)?.type)
            val event = channel.next(deadline)!!
            assertEquals("cookies", event.type)
            assertEquals(String(cookies), String(event.payload))
            assertNull(channel.next(deadline))
            channel.close()
            broker.join(5_000)
            assertEquals("qrlogin/QR1/#", subscribed)
            assertEquals(listOf<Byte>(0, 7), puback.toList())
        }
    }
}
