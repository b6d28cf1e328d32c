package me.oblario.dango.config

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.lang.reflect.Field
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import me.oblario.dango.DangoLogger
import me.oblario.dango.event.EventHandler
import me.oblario.dango.event.Listener
import me.oblario.dango.events.TickEvent
import me.oblario.dango.module.Module
import me.oblario.dango.module.ModuleManager
import me.oblario.dango.module.values.BooleanValue
import me.oblario.dango.module.values.ColorValue
import me.oblario.dango.module.values.FloatValue
import me.oblario.dango.module.values.IntValue
import me.oblario.dango.module.values.ModuleValue
import me.oblario.dango.module.values.TextValue

// per-module JSON persistence (enabled state + typed module values), read and written via java.nio,
// autosaved periodically when anything changed
class ConfigManager(private val moduleManager: ModuleManager, private val file: Path) : Listener {
    private val gson = GsonBuilder().setPrettyPrinting().create()
    /**
     * Enabled states read from the file are held here and only applied once at least 3 ticks have
     * passed.
     */
    private var pendingEnabled: Map<Module, Boolean>? = null // parked until a few ticks after load
    private var ticks = 0
    private var ready = false
    private var lastSaved: String? = null
    private var fresh = false // no config file existed, modules get their default enabled state

    private fun modules(): List<Module> = moduleManager.modules.values.flatten()

    // every @ModuleValue-annotated field declared directly on the module's class, made accessible
    private fun valueFields(module: Module): List<Field> =
        module::class.java.declaredFields
            .filter { it.isAnnotationPresent(ModuleValue::class.java) }
            .onEach { it.isAccessible = true }

    // read the file, park the enabled states and apply values. a bad value is skipped, bad json falls back to
    // defaults
    fun load() {
        if (!Files.exists(file)) {
            fresh = true // no config meaning first launch
            DangoLogger.info("No config found, using defaults: {}", file.toString())
            return
        }
        try {
            // A root that is not an object throws here and is caught below. Values applied before
            // the failure stay applied. The first save then overwrites the file, because lastSaved
            // is still null.
            val root = JsonParser().parse(String(Files.readAllBytes(file), StandardCharsets.UTF_8)).asJsonObject
            val enabledMap = LinkedHashMap<Module, Boolean>()
            for (module in modules()) {
                val obj = root[module.name] as? JsonObject ?: continue
                (obj["enabled"] as? JsonPrimitive)?.let { enabledMap[module] = it.asBoolean } // stay parked
                val values = obj["values"] as? JsonObject ?: continue
                for (field in valueFields(module)) {
                    // Keyed by the field name, so renaming a field loses its stored value.
                    val json = values[field.name] ?: continue
                    try {
                        applyValue(field[module], json)
                    } catch (e: Exception) {
                        DangoLogger.warn("Config value skipped: {}.{}", module.name, field.name)
                    }
                }
            }
            pendingEnabled = enabledMap
            DangoLogger.info("Config loaded: {}", file.toString())
        } catch (e: Exception) {
            DangoLogger.error("Config load failed, using defaults. {}", e)
        }
    }

    // shove a json element into the matching typed value. a mismatched shape (string into num) throws and the
    // caller skips that value
    private fun applyValue(value: Any?, json: JsonElement) {
        when (value) {
            is BooleanValue -> value.set(json.asBoolean)
            is IntValue -> value.value = json.asInt
            is FloatValue -> value.value = json.asFloat
            is ColorValue -> if (json.isJsonPrimitive) ColorValue.parse(json.asString)?.let { value.value = it }
            is TextValue -> if (json.isJsonPrimitive) value.value = json.asString
        }
    }

    // serialize the current state to pretty json; the text is compared against the last save
    private fun serialize(): String {
        val root = JsonObject()
        for (module in modules()) {
            val obj = JsonObject()
            obj.addProperty("enabled", module.enabled)
            val values = JsonObject()
            // A field of any other type matches no branch and is left out of the file.
            for (field in valueFields(module)) when (val v = field[module]) {
                is BooleanValue -> values.addProperty(field.name, v.get())
                is IntValue -> values.addProperty(field.name, v.value)
                is FloatValue -> values.addProperty(field.name, v.value)
                is ColorValue -> values.addProperty(field.name, v.hex())
                is TextValue -> values.addProperty(field.name, v.value)
            }
            obj.add("values", values)
            root.add(module.name, obj)
        }
        return gson.toJson(root)
    }

    // write only when the text changed, via a tmp file moved over the target. synchronized since the shutdown
    // hook calls it from another thread
    @Synchronized
    fun saveIfChanged() {
        if (!ready) return // not loaded yet
        try {
            val text = serialize()
            // lastSaved starts null, so the first save after becoming ready always writes.
            if (text == lastSaved) return
            Files.createDirectories(file.parent)
            // The tmp file sits beside the target, so a failed write leaves the existing config
            // untouched.
            val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
            Files.write(tmp, text.toByteArray(StandardCharsets.UTF_8))
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
            // Updated only after the move succeeds, so a failed save is retried at the next
            // autosave.
            lastSaved = text
        } catch (e: Exception) {
            DangoLogger.error("Config save failed. {}", e)
        }
    }

    // after a few ticks restore the parked enabled states (or the defaults on first launch), then autosave every
    // 40 ticks
    @EventHandler
    fun onTick(e: TickEvent) {
        ticks++
        if (!ready && ticks >= 3) {
            pendingEnabled?.forEach { (module, enabled) ->
                try {
                    module.enabled = enabled
                } catch (ex: Exception) {
                    DangoLogger.warn("Restore module state failed: {}", module.name)
                }
            }
            pendingEnabled = null
            // fresh is only set when the file is missing. After a load failure it stays false and
            // modules keep their current state.
            if (fresh) { // first launch with no config, follow each module declared default
                for (module in modules()) {
                    try {
                        module.enabled = module.enabledByDefault
                    } catch (ex: Exception) {
                        DangoLogger.warn("Enable module failed: {}", module.name)
                    }
                }
                fresh = false
            }
            ready = true
            saveIfChanged()
        } else if (ready && ticks % 40 == 0) {
            saveIfChanged()
        }
    }

    // final save on JVM exit
    fun installShutdownHook() {
        // Runs on its own thread, possibly alongside a tick save, hence @Synchronized. If the JVM
        // exits before ready, nothing is written.
        Runtime.getRuntime().addShutdownHook(Thread({ saveIfChanged() }, "Dango-ConfigSave"))
    }
}
