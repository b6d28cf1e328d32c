package me.oblario.dango.music

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream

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
