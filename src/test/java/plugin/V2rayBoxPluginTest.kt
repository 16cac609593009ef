/*
 * Checks the plug-in's three calls end to end through EngineHost: what each stores in the Flutter
 * preferences, which config the running core holds, how many services start and how many close
 * broadcasts go out. JUnit makes a new instance, and so a new host, for each test, and tearDown
 * destroys the services left running so the shared status and controller begin each test stopped.
 */
package plugin

import com.example.v2ray_box.bg.VPNService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import status.ServiceStatus

@RunWith(RobolectricTestRunner::class)
class V2rayBoxPluginTest {
    private val host = EngineHost()
    /**
     * The hwid query differs from any stored hwid, so tests can tell which one wins.
     */
    private val link = "vless://user-1@example.org:443?security=tls&hwid=dev-7#Home"
    private val json = """{"outbounds":[{"protocol":"freedom"}]}"""

    @After
    fun tearDown() = host.close()

    private fun stored(key: String) = host.prefs().getString("flutter.$key", null)

    private fun closeBroadcasts() =
        shadowOf(host.app).broadcastIntents.count { it.action == "com.example.v2ray_box.SERVICE_CLOSE" }

    private fun awaitCloseBroadcasts(count: Int) {
        // Polls because the plug-in's coroutines broadcast from another thread.
        val end = System.currentTimeMillis() + 15_000
        while (closeBroadcasts() < count) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    @Test
    fun startRunsTheLinkWithItsHwidAndName() {
        // The link traces to hwid dev-7 from its query and to an outbound of vless, example.org,
        // 443 and user-1, with the hwid beside the outbounds.
        val answer = host.call("start", mapOf("link" to link, "name" to "Home"))

        assertEquals(true, answer.value)
        assertEquals("dev-7", stored("active_hwid"))
        assertEquals("Home", stored("active_name"))
        val config = JSONObject(stored("active_config")!!)
        val outbound = config.getJSONArray("outbounds").getJSONObject(0)
        assertEquals("vless", outbound.getString("protocol"))
        assertEquals("example.org", outbound.getString("address"))
        assertEquals(443, outbound.getInt("port"))
        assertEquals("user-1", outbound.getString("id"))
        assertEquals("dev-7", config.getString("hwid"))
        // The core holds the very text that was stored, so the service read its config from
        // Settings.
        assertEquals(stored("active_config"), VPNService.controller!!.config)
        assertEquals(ServiceStatus.Started, host.plugin.status.current())
    }

    @Test
    fun startWithoutHwidKeepsTheStoredOneAndAnEmptyLinkStillStarts() {
        // commit writes before the call, unlike apply.
        host.prefs().edit().putString("flutter.active_hwid", "kept").commit()

        // The trojan link has no hwid query, so the stored hwid is kept.
        assertEquals(true, host.call("start", mapOf("link" to "trojan://pw@h.example:8443")).value)
        assertEquals("kept", stored("active_hwid"))

        // Even with no link argument the call succeeds, and the config carries the stored hwid.
        assertEquals(true, host.call("start", mapOf()).value)
        assertEquals("kept", JSONObject(VPNService.controller!!.config!!).getString("hwid"))
    }

    @Test
    fun startWithJsonRunsTheConfigAndKeepsTheHwid() {
        host.prefs().edit().putString("flutter.active_hwid", "kept").commit()

        val answer = host.call("start_with_json", mapOf("config" to json, "name" to "Direct"))

        assertEquals(true, answer.value)
        assertEquals(json, stored("active_config"))
        assertEquals("Direct", stored("active_name"))
        assertEquals("kept", stored("active_hwid"))
        assertEquals(json, VPNService.controller!!.config)
    }

    @Test
    fun startWithMalformedJsonIsRejectedBeforeAnythingIsStored() {
        // The error must come before anything is stored or started.
        val answer = host.call("start_with_json", mapOf("config" to "{not json", "name" to "Bad"))

        assertEquals("INVALID_CONFIG", answer.errorCode)
        assertNull(stored("active_config"))
        assertNull(stored("active_name"))
        assertEquals(0, host.startedServices)
    }

    @Test
    fun restartWhileStoppedStoresTheSettingsButStartsNothing() {
        // A fresh host reads Stopped, so restart only stores: there is no close broadcast and no
        // start.
        val answer = host.call("restart", mapOf("link" to link, "name" to "Home"))

        assertEquals(true, answer.value)
        assertEquals("Home", stored("active_name"))
        assertEquals("dev-7", stored("active_hwid"))
        assertEquals(0, host.startedServices)
        assertEquals(0, closeBroadcasts())
    }

    @Test
    fun restartWhileStartedResetsClosesAndStartsTheNewConfig() {
        host.call("start_with_json", mapOf("config" to json))
        val old = VPNService.controller!!
        // Sets the flag that Settings.isResetRequired reads.
        host.prefs().edit().putBoolean("flutter.reset_required", true).commit()

        val answer = host.call("restart", mapOf("link" to link, "name" to "Home"))

        assertEquals(true, answer.value)
        // With the flag set, the old core loses its config as well as stopping.
        assertNull(old.config)
        assertFalse(old.running)
        assertEquals(1, closeBroadcasts())
        // One start for the first call and one for the restart.
        assertEquals(2, host.startedServices)
        assertEquals(stored("active_config"), VPNService.controller!!.config)
        assertEquals(ServiceStatus.Started, host.plugin.status.current())
    }

    @Test
    fun startWhileRunningClosesAndAwaitsTheServiceFirst() {
        host.call("start_with_json", mapOf("config" to json))
        val old = VPNService.controller!!

        assertEquals(true, host.call("start", mapOf("link" to link)).value)

        assertFalse(old.running)
        // Without a reset flag the old core keeps its config.
        assertEquals(json, old.config)
        // One close broadcast: the plug-in tells the running service to close before starting the
        // new one.
        assertEquals(1, closeBroadcasts())
        assertEquals(2, host.startedServices)
        assertEquals(stored("active_config"), VPNService.controller!!.config)
    }

    @Test
    fun aNewerCallDuringTheStopWaitSupersedesTheOlder() {
        host.call("start_with_json", mapOf("config" to json))

        // The main looper is not run between the two sends, so the close broadcast stays
        // undelivered and the first call is still waiting when the second one arrives.
        val older = host.send("start", mapOf("link" to link))
        // Both calls are then waiting for the stop at the same time.
        awaitCloseBroadcasts(1)
        val newer = host.send("start", mapOf("link" to "vmess://other@b.example:80"))
        awaitCloseBroadcasts(2)
        // Only now does a pass deliver the broadcasts and let both calls finish.
        host.runUntil { older.done && newer.done }

        assertEquals(true, older.value)
        assertEquals(true, newer.value)
        // Two starts, the first call's and the newer one's, so the older call answered true
        // without starting.
        assertEquals(2, host.startedServices)
        assertEquals("b.example", JSONObject(VPNService.controller!!.config!!)
            .getJSONArray("outbounds").getJSONObject(0).getString("address"))
    }

    @Test
    fun failuresAreAnsweredWithErrors() {
        // A missing config gives start_with_json_failed, not INVALID_CONFIG.
        assertEquals("start_with_json_failed", host.call("start_with_json", mapOf("name" to "x")).errorCode)
        // A link without "//" has no query to read the hwid from.
        assertEquals("start_failed", host.call("start", mapOf("link" to "vless:user-1@example.org")).errorCode)
        assertEquals("restart_failed", host.call("restart", mapOf("link" to "vless:user-1@example.org")).errorCode)
        assertEquals("unknown_method", host.call("stop_all", mapOf()).errorCode)

        // Clearing appContext makes every method answer no_context and start nothing.
        V2rayBoxPlugin.appContext = null
        for (method in listOf("start", "start_with_json", "restart")) {
            assertEquals("no_context", host.call(method, mapOf("link" to link, "config" to json)).errorCode)
        }
        assertEquals(0, host.startedServices)
    }
}
