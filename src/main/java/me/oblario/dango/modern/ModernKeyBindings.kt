/*
 * Backs each PlayerAction with its own KeyMapping and keeps it in step with the mod's
 * PlayerKeyBinding list. register must run first: it hands every mapping to the game's
 * registration consumer. Until then, sync does nothing. The first sync after the game has loaded
 * builds one KeyBindingLink per binding, seeded from the key saved in options.txt. Each later sync
 * lets every link reconcile the two sides. When any key changed, the game's key lookup is rebuilt
 * and options are saved.
 */
package me.oblario.dango.modern

import com.mojang.blaze3d.platform.InputConstants
import java.util.function.Consumer
import me.oblario.dango.platform.KeyBindingLink
import me.oblario.dango.platform.PlayerAction
import me.oblario.dango.platform.PlayerKeyBinding
import me.oblario.dango.platform.savedPlayerKeys
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft

/**
 * Modern [PlayerKeyBinding] host. Backs each [PlayerAction] with a real [KeyMapping] and keeps the
 * two in sync through a [KeyBindingLink].
 */
object ModernKeyBindings {

    /**
     * Lazy, so the KeyMappings are created on first use by register or sync.
     */
    private val mappings: Map<PlayerAction, KeyMapping> by lazy {
        PlayerAction.values().associateWith { McCompat.createPlayerKey(it) }
    }
    private var registered = false
    private var links: List<KeyBindingLink>? = null

    @JvmStatic
    fun register(register: Consumer<KeyMapping>) {
        // Repeat calls are ignored, so each mapping reaches the consumer at most once.
        if (registered) return
        mappings.values.forEach { register.accept(it) }
        registered = true
    }

    fun sync(bindings: List<PlayerKeyBinding>) {
        if (!registered) return
        val mc = Minecraft.getInstance()
        val options = mc.options ?: return
        // Returning here leaves links null, so seeding waits until McCompat.gameLoaded reports
        // true.
        if (!McCompat.gameLoaded(mc)) return

        var dirty = false
        if (links == null) {
            // Seed each link with the key saved for it in options.txt, if any.
            val saved = savedPlayerKeys(mc.gameDirectory.toPath().resolve("options.txt"))
            links = bindings.map { binding ->
                val mapping = mappings.getValue(binding.action)
                // Compared after the link is built, to detect whether building it rewrote the
                // mapping through the setter lambda.
                val before = mapping.saveString()
                val initial = saved[binding.action.translationKey]?.let {
                    // Only the text before the first colon is parsed as the key name; a value that
                    // throws while parsing gives a null initial key.
                    runCatching { McCompat.commonBindingKey(InputConstants.getKey(it.substringBefore(':'))) }.getOrNull()
                }
                KeyBindingLink(
                    binding,
                    { McCompat.commonBindingKey(InputConstants.getKey(mapping.saveString())) },
                    { mapping.setKey(McCompat.gameBindingKey(it)) },
                    initial,
                ).also { if (mapping.saveString() != before) dirty = true }
            }
        }
        links!!.forEach { if (it.sync()) dirty = true }
        if (dirty) {
            // Rebuilds the game's key-to-mapping lookup after keys changed, then persists them to
            // options.txt.
            KeyMapping.resetMapping()
            options.save()
        }
    }
}
