/*
 * Lets a test drive the plug-in: send passes it a call with an Answer as its result, and call then
 * repeats runUntil's pass until the Answer is done. A pass delivers main-looper work, turns each
 * start request into a created and started VPNService, and destroys those that called stopSelf.
 * The plug-in answers from coroutine threads, so the pass polls a volatile flag, and appContext is
 * global, so only one host should be live at a time.
 */
package plugin

import android.app.Application
import android.os.Looper
import com.example.v2ray_box.bg.VPNService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays the Flutter engine's part: it attaches the plug-in and sends it method calls. It also
 * plays Android's: it runs the main looper, where broadcasts are delivered, starts the services
 * that the plug-in asks for and destroys those that stop themselves.
 */
class EngineHost {
    val app: Application = RuntimeEnvironment.getApplication()
    val plugin = V2rayBoxPlugin()
    val services = mutableListOf<ServiceController<VPNService>>()
    /**
     * Counts starts and is also given as each start's startId.
     */
    var startedServices = 0

    init {
        V2rayBoxPlugin.appContext = app
    }

    /** Sends a call without waiting for its answer. */
    fun send(method: String, args: Map<String, String?>): Answer {
        val answer = Answer()
        plugin.onMethodCall(MethodCall(method, args), answer)
        return answer
    }

    fun call(method: String, args: Map<String, String?>): Answer {
        val answer = send(method, args)
        runUntil { answer.done }
        return answer
    }

    /** Runs once more after [done], for the start that came just before the answer. */
    fun runUntil(done: () -> Boolean) {
        // check throws IllegalStateException after 15 seconds.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            val finished = done()
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                // nextStartedService removes and returns the oldest queued start request, and
                // gives null once none remain.
                val intent = shadowOf(app).nextStartedService ?: break
                // Unlike Android, each request builds a new VPNService, so an old and a new one
                // can run at once.
                startedServices++
                services += Robolectric.buildService(VPNService::class.java, intent).create().startCommand(0, startedServices)
            }
            // filter makes a new list, so services is not changed while it is iterated.
            services.filter { shadowOf(it.get()).isStoppedBySelf }.forEach {
                it.destroy()
                services.remove(it)
            }
            if (finished) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    /** Destroys what still runs, so that the next test starts with the service stopped. */
    fun close() {
        services.forEach { it.destroy() }
        V2rayBoxPlugin.appContext = null
    }

    fun prefs() = app.getSharedPreferences("FlutterSharedPreferences", 0)

    class Answer : MethodChannel.Result {
        // Written from coroutine threads, and the value and error fields are set before done, so a
        // reader that sees done also sees them.
        @Volatile
        var done = false
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
            this.errorMessage = errorMessage
            done = true
        }

        override fun success(result: Any?) {
            value = result
            done = true
        }

        override fun toString() =
            if (errorCode != null) "error $errorCode: $errorMessage" else "success $value"
    }
}
