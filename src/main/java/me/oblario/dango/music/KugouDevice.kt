package me.oblario.dango.music

import me.oblario.dango.DangoLogger
import me.oblario.dango.DangoMusic
import java.nio.file.Files
import java.util.UUID

/**
 * The Kugou device identity (`mid`/`uuid` of signed requests), made once and kept in
 * `kugou_device.txt` in the client directory so logins stay on the same device.
 */
class KugouDevice private constructor(val guid: String) {
    companion object {
        @Volatile private var current: KugouDevice? = null

        fun get(): KugouDevice = current ?: synchronized(this) { current ?: load().also { current = it } }

        private fun load(): KugouDevice {
            val file = runCatching { DangoMusic.instance.clientDir.resolve("kugou_device.txt") }.getOrNull()
            val saved = runCatching { file?.let { String(Files.readAllBytes(it)).trim() } }.getOrNull()
            if (saved != null && saved.matches(Regex("[0-9A-F]{32}"))) return KugouDevice(saved)
            val guid = UUID.randomUUID().toString().replace("-", "").uppercase()
            try {
                file?.let { Files.write(it, guid.toByteArray()) }
            } catch (e: Exception) {
                DangoLogger.warn("Kugou: could not save the device id: {}", e.toString())
            }
            return KugouDevice(guid)
        }
    }
}
