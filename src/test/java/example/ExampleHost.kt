/*
 * Runs one plug-in call in a Robolectric test, with the method and arguments read from system
 * properties, and prints the answer, the service state and every stored preference.
 */
package example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import plugin.EngineHost

/**
 * The Flutter engine's part, for one call from the command line:
 * `mvn -B test -Dtest=ExampleHost -Dmethod=start -Dlink=… -Dname=…`, or `-Dmethod=start_with_json
 * -Dconfig=…`, or `-Dmethod=restart`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val host = EngineHost()
        // An unset property goes in as a null argument.
        val args = listOf("link", "name", "config").associateWith { System.getProperty(it) }
        val answer = host.call(System.getProperty("method", "start"), args)
        println("answer: $answer")
        println("service: ${host.plugin.status.current()}")
        // Sorted so the keys print in a stable order.
        host.prefs().all.toSortedMap().forEach { (key, value) -> println("stored $key = $value") }
        host.close()
    }
}
