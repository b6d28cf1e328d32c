package me.oblario.dango.music

import me.oblario.dango.DangoLogger
import me.oblario.dango.DangoMusic
import java.io.File

/**
 * User-added fonts for lyrics, kept in the fonts folder.
 *
 * <p>Supported: .ttf, .otf, .ttc
 */
object LyricFonts {

    /** The fonts folder. */
    val folder: File
        get() = DangoMusic.instance.clientDir.resolve("fonts").toFile()

    private var cached: List<String> = emptyList()
    private var scannedAt = 0L

    /** Font file names in the fonts folder, sorted case-insensitively. Rescanned at most every 2s. */
    fun list(): List<String> {
        val now = System.currentTimeMillis()
        // scannedAt is set before scanning, so a failing scan is not retried within 2s either.
        if (now - scannedAt > 2000) {
            scannedAt = now
            val dir = folder
            if (!dir.exists()) ensureFolder()
            cached = try {
                // A listFiles() null or a thrown error gives an empty list.
                dir.listFiles()?.filter {
                    it.isFile && it.name.lowercase().let { n ->
                        n.endsWith(".ttf") || n.endsWith(".otf") || n.endsWith(".ttc")
                    }
                }?.map { it.name }?.sortedBy { it.lowercase() }.orEmpty()
            } catch (_: Exception) { emptyList() }
        }
        return cached
    }

    /**
     * Only names in the current listing resolve, so an empty name or any other path gives null.
     */
    fun file(name: String): File? = name.takeIf { it.isNotEmpty() }
        ?.let { if (it in list()) File(folder, it) else null }

    /** Display label: the file name without its extension. */
    fun label(name: String): String = name.substringBeforeLast('.')

    /** Creates the fonts folder if missing. */
    fun ensureFolder() {
        try {
            // Failure is ignored; list() then returns an empty list.
            folder.mkdirs()
        } catch (_: Exception) {
        }
    }

    /** Opens the fonts folder in the system file manager. True on success. */
    fun openFolder(): Boolean {
        ensureFolder()
        val dir = folder
        val os = (System.getProperty("os.name") ?: "").lowercase()
        val cmd = when {
            "win" in os -> listOf("explorer.exe", dir.absolutePath)
            "mac" in os -> listOf("open", dir.absolutePath)
            else -> listOf("xdg-open", dir.absolutePath)
        }
        return try {
            // start() does not wait, so true means the command launched, not that a window opened.
            ProcessBuilder(cmd).start()
            true
        } catch (e: Exception) {
            DangoLogger.warn("Could not open the fonts folder {}: {}", dir, e.toString())
            false
        }
    }
}
