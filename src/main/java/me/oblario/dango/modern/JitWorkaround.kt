package me.oblario.dango.modern

import java.io.File
import java.lang.management.ManagementFactory
import javax.management.ObjectName
import me.oblario.dango.DangoLogger

/**
 * Works around a crash in HotSpot's C2 compiler threads on Java 25+.
 *
 * Since JVM flags cannot be added after launch, this installs a HotSpot *compiler directive* through
 * the diagnostic command MBean: the mod's classes are excluded from C2, and C2 does not inline them
 * into other methods. Nothing is done on older JVMs.
 *
 * The directive has to be written to a file first, so several candidate folders are tried; if none
 * works, a warning is logged.
 */
object JitWorkaround {

    /** `Exclude` = no C2 compilation of matching methods; `inline: ["-…"]` = never inline them. */
    private const val DIRECTIVES = """[
      { match: ["me/oblario/dango/*.*"], c2: { Exclude: true } },
      { match: ["*.*"], c2: { inline: ["-me/oblario/dango/*.*"] } }
    ]"""

    /**
     * Install the workaround. Returns `true` when it applied (or no action was needed for this JVM),
     * `false` when Java 25+ was detected but every install attempt failed.
     */
    fun install(): Boolean {
        // A failed version lookup yields 0, which is treated as an older JVM.
        val java = runCatching { Runtime.version().feature() }.getOrDefault(0)
        if (java < 25) return true

        val dirs = candidateDirs()
        for (dir in dirs) {
            if (tryInstall(dir)) {
                DangoLogger.info("Dango Music: JIT workaround installed (Java {})", java)
                return true
            }
        }
        DangoLogger.warn(
            "Dango Music: cannot install the Java {} JIT workaround (tried {} folders); the game may crash in a \"C2 CompilerThread\". Using Java 21 where the Minecraft version allows it avoids the crash.",
            java, dirs.size,
        )
        return false
    }

    private fun candidateDirs(): List<File> {
        // Folders are tried in this order, and the first one that installs wins.
        val props = listOf(
            System.getProperty("java.io.tmpdir"), // JVM temp dir
            File(".").absoluteFile.parent, // working dir
            System.getenv("PUBLIC"),
            System.getenv("ProgramData"),
            System.getenv("SystemDrive")?.let { "$it\\Temp" },
            "/tmp",
        )
        // Null entries drop out. distinctBy keeps a folder listed twice, such as tmpdir equal to
        // /tmp, from being tried twice or counted twice in the warning.
        return props.filterNotNull().map(::File).map { it.absoluteFile }
            .filter { it.path.all { c -> c.code in 0x20..0x7e } } // keep the path printable ASCII
            .distinctBy { it.path }
    }

    /** Write the directive file into [dir] and ask the JVM's diagnostic MBean to apply it. */
    private fun tryInstall(dir: File): Boolean {
        // Declared outside try so finally can delete it. It stays null when file creation fails.
        var file: File? = null
        return try {
            // If mkdirs fails, createTempFile throws and this attempt returns false.
            if (!dir.isDirectory) dir.mkdirs()
            // Each call gets a unique name, so runs sharing a folder do not overwrite each other's
            // file.
            file = File.createTempFile("dangomusic-jit", ".json", dir)
            file.writeText(DIRECTIVES)

            val server = ManagementFactory.getPlatformMBeanServer()
            val dcmd = ObjectName("com.sun.management:type=DiagnosticCommand")
            // The operation takes its arguments as one String array, and "[Ljava.lang.String;" is
            // that type's JMX name.
            val result = server.invoke(
                dcmd,
                "compilerDirectivesAdd",
                arrayOf(file.absolutePath),
                arrayOf("[Ljava.lang.String;"),
            )
            // HotSpot reports "N compiler directives added" on success.
            result?.toString()?.contains(Regex("\\d+ compiler directives added")) == true
        } catch (_: Throwable) {
            // Catching Throwable also covers a JVM where the diagnostic command MBean or the
            // operation is unavailable.
            false // try the next folder
        } finally {
            // The directives are applied in-VM already; the file is no longer needed.
            runCatching { file?.delete() }
        }
    }
}
