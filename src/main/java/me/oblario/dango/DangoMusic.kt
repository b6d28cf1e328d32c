package me.oblario.dango

import java.nio.file.Path
import me.oblario.dango.config.ConfigManager
import me.oblario.dango.event.Event
import me.oblario.dango.event.EventManager
import me.oblario.dango.module.Module
import me.oblario.dango.module.ModuleManager
import me.oblario.dango.platform.Platform

// the client itself, everything gets reached from here
class DangoMusic private constructor(val platform: Platform) {
    val clientDir: Path = platform.configDir
    val eventManager = EventManager()
    val moduleManager = ModuleManager(eventManager)
    /**
     * Initializers run top to bottom, so clientDir is already set when the config path is resolved
     * from it.
     */
    val configManager = ConfigManager(moduleManager, clientDir.resolve("config.json"))

    private fun init(modules: List<Module>) {
        clientDir.toFile().mkdirs() // doesnt wrap in try and it doesnt matter if its already there
        // Every module must be registered and loaded before configManager.load(), since load only
        // applies values to modules it can see.
        modules.forEach(moduleManager::register)
        moduleManager.load()
        configManager.load()
        // Ticks drive both the delayed enabled-state restore and the autosave.
        eventManager.addListener(configManager) // autosaves
        configManager.installShutdownHook() // saves again on JVM exit
    }

    companion object {
        const val NAME = "Dango Music"
        const val MOD_ID = "dangomusic"

        lateinit var instance: DangoMusic
            private set

        @JvmStatic
        fun start(platform: Platform, modules: List<Module>) {
            // instance is assigned before init, so callEvent already dispatches while modules
            // load.
            instance = DangoMusic(platform)
            instance.init(modules)
        }

        // dispatches an event into the client event pool once the client is started
        @JvmStatic
        fun callEvent(event: Event) {
            // Before start() events are dropped instead of throwing.
            if (::instance.isInitialized) instance.eventManager.callEvent(event)
        }
    }
}
