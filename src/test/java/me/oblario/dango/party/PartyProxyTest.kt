package me.oblario.dango.party

import java.net.ServerSocket
import java.net.URL
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PartyProxyTest {
    @Test
    fun parsesManualAddresses() {
        assertEquals("127.0.0.1:7890", PartyProxy.parseAddress(" 127.0.0.1:7890 ")?.label)
        assertEquals("proxy.lan:8080", PartyProxy.parseAddress("http://proxy.lan:8080/")?.label)
        for (bad in listOf("", "127.0.0.1", "host:0", "host:65536", "a b:80", "socks5://h:1080", "user@h:80")) {
            assertNull(PartyProxy.parseAddress(bad), bad)
        }
    }

    @Test
    fun unreachableManualProxyIsReportedAsSuch() {
        // A port that was free a moment ago: nothing listens there.
        val port = ServerSocket(0).use { it.localPort }
        PartyProxy.set(PartyProxy.Mode.MANUAL, "127.0.0.1:$port")
        try {
            assertThrows(PartyProxy.ProxyUnavailable::class.java) {
                PartyProxy.connect(URL("http://rooms.example.invalid/db.json")) {}
            }
            assertTrue(PartyProxy.manualError.isNotEmpty())
        } finally {
            // The mode lives on the shared PartyProxy object, so direct mode is restored even when
            // an assertion fails, which keeps later tests off the dead port.
            PartyProxy.set(PartyProxy.Mode.DIRECT)
        }
    }
}
