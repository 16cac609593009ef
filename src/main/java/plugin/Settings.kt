/*
 * Stores the active hwid, config and name in the Flutter side's SharedPreferences file, under its
 * flutter. prefix, and reads them and the reset flag back. Every accessor but activeConfig takes
 * V2rayBoxPlugin.appContext, so it throws while no host has attached the plug-in.
 */
package plugin

import android.content.Context
import android.content.SharedPreferences

/** The plug-in's settings, kept where the Flutter side reads and writes its own. */
object Settings {
    private const val HWID = "flutter.active_hwid"
    private const val CONFIG = "flutter.active_config"
    private const val NAME = "flutter.active_name"
    private const val RESET_REQUIRED = "flutter.reset_required"

    private fun prefs(context: Context = V2rayBoxPlugin.appContext!!): SharedPreferences =
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    private fun put(key: String, value: String) {
        // apply updates the in-memory values at once and writes them to disk later.
        prefs().edit().putString(key, value).apply()
    }

    fun currentHwid(): String = prefs().getString(HWID, "")!!

    fun setActiveHwid(hwid: String) = put(HWID, hwid)

    fun setActiveConfig(config: String) = put(CONFIG, config)

    fun setActiveName(name: String) = put(NAME, name)

    fun isResetRequired(): Boolean = prefs().getBoolean(RESET_REQUIRED, false)

    /** Read by the service, which may run before the plug-in is attached. */
    fun activeConfig(context: Context): String = prefs(context).getString(CONFIG, "")!!
}
