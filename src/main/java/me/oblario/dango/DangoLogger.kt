/*
 * static info, warn and error calls that forward a message with {} placeholders and its params
 * straight to one log4j logger named DangoMusic
 */
package me.oblario.dango

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

// the shared logger
class DangoLogger {
    companion object {
        /**
         * looked up once when the companion loads, so every caller shares it
         */
        private val logger: Logger = LogManager.getLogger("DangoMusic")

        @JvmStatic
        fun info(msg: String, vararg params: Any) = logger.info(msg, *params)

        @JvmStatic
        fun warn(msg: String, vararg params: Any) = logger.warn(msg, *params)

        @JvmStatic
        fun error(msg: String, vararg params: Any) = logger.error(msg, *params)
    }
}
