/*
 * Handles a Flutter restart request. It stores a new active hwid, config and name built from the
 * link, and only if the service is Started does it reset when required, close the service by
 * broadcast, wait, and start it again. A launch id is checked twice so that a newer request can
 * abandon this one.
 */
package plugin

import android.content.Intent
import android.util.Log
import config.ConfigBuilder
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.delay
import resolver.HwidResolver
import status.ServiceStatus

internal class RestartCoroutine(
    private val callback: MethodChannel.Result,
    private val methodCall: MethodCall,
    private val plugin: V2rayBoxPlugin
) {
    suspend fun run() {
        try {
            // Each later request increments the counter again, so the isCurrentLaunch checks can
            // tell when this request has been overtaken.
            val launchId = plugin.launchCounter.incrementAndGet()
            val context = V2rayBoxPlugin.appContext ?: run {
                callback.error("no_context", "Application context not available", null)
                return
            }
            val args = methodCall.arguments as Map<*, *>
            val url = (args["link"] as String?).orEmpty()
            // The hwid is stored before the config is built from it, so the two match; a missing
            // link becomes an empty string.
            val hwid = HwidResolver.resolve(Settings.currentHwid(), url)
            Settings.setActiveHwid(hwid)
            Settings.setActiveConfig(ConfigBuilder.fromLink(context, url, hwid))
            Settings.setActiveName((args["name"] as String?).orEmpty())
            // A newer start request supersedes this one.
            if (!V2rayBoxPlugin.isCurrentLaunch(plugin, launchId)) {
                Log.d("V2rayBoxPlugin", "restart cancelled before service check")
                callback.success(true)
                return
            }
            // Only a running service is restarted.
            if (plugin.status.current() != ServiceStatus.Started) {
                callback.success(true)
                return
            }
            if (Settings.isResetRequired()) {
                plugin.controller?.reset()
            }
            context.sendBroadcast(
                Intent("com.example.v2ray_box.SERVICE_CLOSE").setPackage(context.packageName)
            )
            // waitForStop is given 6000 ms, then a fixed 400 ms delay follows before the restart.
            plugin.waitForStop(6_000L)
            delay(400L)
            // Checked again because the stop and wait suspend, and another start may begin
            // meanwhile.
            if (!V2rayBoxPlugin.isCurrentLaunch(plugin, launchId)) {
                Log.d("V2rayBoxPlugin", "restart cancelled after stop/wait")
                callback.success(true)
                return
            }
            plugin.startService()
            callback.success(true)
        } catch (e: Throwable) {
            // Any throwable, such as non-map arguments, is reported as restart_failed.
            callback.error("restart_failed", e.message, null)
        }
    }
}
