/*
 * Starts the service from either a raw JSON config or a link, chosen by mode. Both paths take a
 * launch id from the plugin counter and store the active config, name and hwid. They then stop any
 * active service by broadcast and wait, and start it unless a newer request has taken a newer id.
 * A superseded request still replies success(true), so the Flutter caller sees no error. Failures
 * come back as path-specific error codes.
 */
package plugin

import android.content.Intent
import android.util.Log
import config.ConfigBuilder
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.delay
import resolver.HwidResolver

internal class StartCoroutine(
    private val mode: Int,
    private val callback: MethodChannel.Result,
    private val methodCall: MethodCall,
    private val plugin: V2rayBoxPlugin
) {
    suspend fun run() {
        // Mode 0 selects the JSON path; every other value, such as 1, takes the link path.
        if (mode == 0) {
            runWithJson()
        } else {
            runStart()
        }
    }

    private suspend fun runWithJson() {
        try {
            val launchId = plugin.launchCounter.incrementAndGet()
            val context = V2rayBoxPlugin.appContext ?: run {
                callback.error("no_context", "Application context not available", null)
                return
            }
            val args = methodCall.arguments as Map<*, *>
            // A missing or non-string config throws here and is reported by the outer catch as
            // start_with_json_failed, not INVALID_CONFIG.
            val configJson = args["config"] as String
            val configName = (args["name"] as String?).orEmpty()
            try {
                // The parsed value is only checked, not kept. Malformed JSON, or JSON whose top
                // level is not an object such as an array, fails the Map cast and gives
                // INVALID_CONFIG before any setting changes.
                V2rayBoxPlugin.configParser.parse(configJson) as Map<*, *>
            } catch (e: Exception) {
                callback.error("INVALID_CONFIG", "Config validation failed: ${e.message}", null)
                return
            }
            Settings.setActiveConfig(ConfigBuilder.fromJson(context, configJson))
            Settings.setActiveName(configName)
            // The JSON path keeps the stored hwid rather than resolving one from a link.
            Settings.setActiveHwid(Settings.currentHwid())
            // A newer start request supersedes this one.
            if (!V2rayBoxPlugin.isCurrentLaunch(plugin, launchId)) {
                Log.d("V2rayBoxPlugin", "start_with_json cancelled before service launch")
                callback.success(true)
                return
            }
            // A start while active becomes a restart: close by broadcast, waitForStop with 6000
            // ms, then a fixed 400 ms delay.
            if (V2rayBoxPlugin.isServiceActive(plugin)) {
                Log.w("V2rayBoxPlugin", "start_with_json requested while service is active, restarting service")
                context.sendBroadcast(
                    Intent("com.example.v2ray_box.SERVICE_CLOSE").setPackage(context.packageName)
                )
                plugin.waitForStop(6_000L)
                delay(400L)
            }
            // Rechecked after the possible wait, which suspends long enough for a newer request to
            // arrive.
            if (!V2rayBoxPlugin.isCurrentLaunch(plugin, launchId)) {
                Log.d("V2rayBoxPlugin", "start_with_json cancelled after stop/wait")
                callback.success(true)
                return
            }
            plugin.startService()
            callback.success(true)
        } catch (e: Throwable) {
            callback.error("start_with_json_failed", e.message, null)
        }
    }

    /**
     * Same sequence as the JSON path, but the config is built from the link and a resolved hwid,
     * with no parse validation step.
     */
    private suspend fun runStart() {
        try {
            val launchId = plugin.launchCounter.incrementAndGet()
            val context = V2rayBoxPlugin.appContext ?: run {
                callback.error("no_context", "Application context not available", null)
                return
            }
            val args = methodCall.arguments as Map<*, *>
            val url = (args["link"] as String?).orEmpty()
            // The hwid is resolved from the stored one and the link, then stored before
            // ConfigBuilder uses it, so the active config and the active hwid agree.
            val hwid = HwidResolver.resolve(Settings.currentHwid(), url)
            Settings.setActiveHwid(hwid)
            Settings.setActiveConfig(ConfigBuilder.fromLink(context, url, hwid))
            Settings.setActiveName((args["name"] as String?).orEmpty())
            // A newer start request supersedes this one.
            if (!V2rayBoxPlugin.isCurrentLaunch(plugin, launchId)) {
                Log.d("V2rayBoxPlugin", "start cancelled before service launch")
                callback.success(true)
                return
            }
            if (V2rayBoxPlugin.isServiceActive(plugin)) {
                Log.w("V2rayBoxPlugin", "start requested while service is active, restarting service")
                context.sendBroadcast(
                    Intent("com.example.v2ray_box.SERVICE_CLOSE").setPackage(context.packageName)
                )
                plugin.waitForStop(6_000L)
                delay(400L)
            }
            if (!V2rayBoxPlugin.isCurrentLaunch(plugin, launchId)) {
                Log.d("V2rayBoxPlugin", "start cancelled after stop/wait")
                callback.success(true)
                return
            }
            plugin.startService()
            callback.success(true)
        } catch (e: Throwable) {
            // Covers cast failures of the arguments and any error from building the config or
            // starting the service.
            callback.error("start_failed", e.message, null)
        }
    }
}
