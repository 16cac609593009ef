/*
 * Turns the Flutter side's method calls into coroutines on a background scope: start and
 * start_with_json share StartCoroutine, told apart by its first argument, and restart uses
 * RestartCoroutine, and each gets the result to answer. The coroutines work back through this
 * class: its status and controller are VPNService's shared ones, waitForStop and startService stop
 * and start the service, and launchCounter with isCurrentLaunch tells a request whether a newer
 * one has come.
 */
package plugin

import android.content.Context
import android.content.Intent
import com.example.v2ray_box.bg.VPNService
import core.CoreController
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import status.ServiceStatus
import status.StatusHolder
import java.util.concurrent.atomic.AtomicInteger

/** Answers the Flutter side's method calls and (re)starts the VPN service. */
class V2rayBoxPlugin {
    /** Each request takes the next value, so only the newest one goes on to start the service. */
    val launchCounter = AtomicInteger()

    val status: StatusHolder
        get() = VPNService.status

    val controller: CoreController?
        get() = VPNService.controller

    /**
     * SupervisorJob keeps one failed call from cancelling the scope and the calls running beside
     * it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Called by the Flutter engine. The work runs off the caller's thread. */
    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start" -> scope.launch { StartCoroutine(1, result, call, this@V2rayBoxPlugin).run() }
            "start_with_json" -> scope.launch { StartCoroutine(0, result, call, this@V2rayBoxPlugin).run() }
            "restart" -> scope.launch { RestartCoroutine(result, call, this@V2rayBoxPlugin).run() }
            else -> result.error("unknown_method", "Unknown method ${call.method}", null)
        }
    }

    /**
     * Returns after ms even if the service never stops, without telling the caller which happened.
     */
    suspend fun waitForStop(ms: Long) = status.await(ServiceStatus.Stopped, ms)

    fun startService() {
        val context = appContext!!
        context.startService(Intent(context, VPNService::class.java))
    }

    /** Turns JSON text into a Map, and throws on malformed text. */
    object ConfigParser {
        /**
         * Only the top level becomes a Map: in {"a":{"b":1}} the value of a stays a JSONObject.
         */
        fun parse(json: String): Any {
            val obj = JSONObject(json)
            return obj.keys().asSequence().associateWith { obj.get(it) }
        }
    }

    companion object {
        /** Set by the host when it attaches the plug-in. */
        @Volatile
        var appContext: Context? = null

        val configParser = ConfigParser

        fun isCurrentLaunch(plugin: V2rayBoxPlugin, launchId: Int): Boolean =
            plugin.launchCounter.get() == launchId

        fun isServiceActive(plugin: V2rayBoxPlugin): Boolean =
            plugin.status.current() != ServiceStatus.Stopped
    }
}
