/*
 * Runs a CoreController on the stored config for as long as the service lives, and publishes it
 * through the companion's status and controller, which the plug-in reads. Each start command stops
 * this instance's earlier core before starting a new one and marking Started, and a close
 * broadcast or onDestroy goes through stopCore. The receiver is registered in onCreate and
 * unregistered in onDestroy, so it lives exactly as long as the service.
 */
package com.example.v2ray_box.bg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import core.CoreController
import plugin.Settings
import status.ServiceStatus
import status.StatusHolder

/** Runs the core with the stored config. The TUN device belongs to the host and is not opened. */
class VPNService : VpnService() {
    private var core: CoreController? = null

    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            stopCore()
            stopSelf()
        }
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter("com.example.v2ray_box.SERVICE_CLOSE")
        // The close broadcast is sent with the app's package, so no other app's receiver is needed.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(closeReceiver, filter)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A second start replaces the running core.
        stopCore()
        val started = CoreController()
        started.start(Settings.activeConfig(this))
        core = started
        // Claiming controller makes an older instance's late stopCore leave this core and the
        // Started status alone.
        controller = started
        status.set(ServiceStatus.Started)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(closeReceiver)
        stopCore()
        super.onDestroy()
    }

    /** A service destroyed late leaves alone the core of the one that replaced it. */
    private fun stopCore() {
        // After a close broadcast has stopped the core, onDestroy's call finds core null and
        // returns.
        val running = core ?: return
        running.stop()
        core = null
        if (controller === running) {
            controller = null
            status.set(ServiceStatus.Stopped)
        }
    }

    companion object {
        /** Shared with the plug-in, which reads and awaits it. */
        val status = StatusHolder()

        /** The running service's core, null when none runs. */
        @Volatile
        var controller: CoreController? = null
    }
}
